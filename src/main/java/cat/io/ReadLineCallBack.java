package cat.io;

import java.io.IOException;

/**
 * Called by Stdio's read*ByLine for each line read.
 */
public interface ReadLineCallBack {
	/** Returns false to stop reading. */
	boolean onReadLine(String line) throws IOException;
}
