package cat.util;

/**
 * The work a ProcessChecker runs; handed in by its caller.
 */
public interface Processable {
	/**
	 * One unit of work; any exception passes to the caller.
	 */
	boolean process() throws Exception;
}
