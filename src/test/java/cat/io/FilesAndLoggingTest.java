/*
 * Checks the Stdio file and stream helpers, ZipFileWriter and ZipFileReader, Compression, Logger,
 * and the multi-channel stream and writer. Most work happens in a JUnit temporary folder that is
 * removed after each case. A few cases use relative paths in the working directory and delete what
 * they create in finally blocks. The zip case writes an archive, reads it, edits it in place, and
 * then forces a write to fail, showing that the archive keeps its earlier content.
 */
package cat.io;

import static org.junit.Assert.*;

import cat.util.Compression;
import cat.util.ZipFileReader;
import cat.util.ZipFileWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs L7, L8: file, stream and zip I/O; logging and multi-channel output. */
public class FilesAndLoggingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filesAreWrittenReadByLineAndCopied() throws Exception {
        File dir = tmp.newFolder("d");
        File f = new File(dir, "a.txt");
        Stdio.writeTextFile(f, "one\ntwo\n");
        // The extra true argument appends instead of overwriting, so the file holds three lines.
        Stdio.writeTextFile(f, "three\n", true);
        List<String> lines = new ArrayList<>();
        // The callback returns false on "two", which stops reading. Two lines are seen and 2 is
        // returned, so "three" is never passed in.
        assertEquals(2, Stdio.readFileByLine(f, line -> lines.add(line) && !line.equals("two")));
        assertEquals("[one, two]", lines.toString());
        assertEquals("one\ntwo\nthree\n", Stdio.readTextFile(f));

        File copy = new File(dir, "b.dat");
        Stdio.copyFile(f, copy);
        assertArrayEquals(Stdio.readFile(f), Stdio.readFile(copy));
        // A bare relative name has no parent folder, and copyFile must still cope with it. The
        // copy lands in the working directory and is deleted afterwards.
        File bare = new File("stdio-copy-test.txt");
        try {
            Stdio.copyFile(f, bare);
            assertEquals("one\ntwo\nthree\n", Stdio.readTextFile(bare));
        } finally {
            bare.delete();
        }
        // Copying a file onto itself through a "./" path must leave its content intact.
        Stdio.copyFile(f, new File(dir, "./a.txt"));
        assertEquals("one\ntwo\nthree\n", Stdio.readTextFile(f));
        File src = tmp.newFolder("cp", "src"), src2 = new File(src.getParentFile(), "src2");
        Stdio.writeTextFile(new File(src, "x.txt"), "x");
        // Copying a folder onto a new folder places it inside that folder, as src2/src/x.txt.
        Stdio.copyFile(src, src2);
        assertEquals("x", Stdio.readTextFile(new File(src2, "src/x.txt")));
        try {
            // A target inside the source folder itself is refused with an IOException.
            Stdio.copyFile(src, new File(src, "inner"));
            fail("copied a folder into itself");
        } catch (IOException e) {
        }
        // A name that differs only in letter case is not treated as the source itself.
        Stdio.copyFile(src, new File(src.getParentFile(), "SRC"));
        assertEquals("x", Stdio.readTextFile(new File(src.getParentFile(), "SRC/src/x.txt")));
        // Searching a plain file, rather than a folder, finds nothing.
        assertEquals(0, Stdio.searchFiles(f, null).size());
        assertEquals(0, Stdio.searchFilesByName(f, "*", true).size());
        assertEquals("txt", Stdio.getExtName("a.txt").replace(".", ""));
        // The pattern "?.*" matches one-letter names with an extension: a.txt and b.dat.
        assertEquals(2, Stdio.searchFilesByName(dir, "?.*", false).size());
        File unique = Stdio.createUniqueFile(dir, "u", ".tmp");
        assertTrue(unique.getName().startsWith("u") && unique.getName().endsWith(".tmp"));
        // clearDir empties the folder but keeps it, so listFiles returns an empty array rather
        // than null.
        Stdio.clearDir(dir);
        assertEquals(0, dir.listFiles().length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Stdio.copyStream(new ByteArrayInputStream("stream".getBytes()), out);
        assertEquals("stream", out.toString());
    }

    @Test
    public void zipWrittenThenRead() throws Exception {
        File zip = new File(tmp.getRoot(), "z.zip");
        File src = tmp.newFile("src.txt");
        Stdio.writeTextFile(src, "from file");
        ZipFileWriter w = new ZipFileWriter(zip);
        w.addFile("in memory".getBytes(), "dir/mem.txt");
        // A File added under a folder name is stored as files/src.txt.
        w.addFile(src, "files");
        w.close();

        ZipFileReader r = new ZipFileReader(zip);
        assertTrue(r.names().contains("dir/mem.txt"));
        assertEquals("in memory", new String(r.extract("dir/mem.txt")));
        File out = tmp.newFolder("out");
        // An empty prefix extracts every entry into out.
        r.extract("", out);
        assertEquals("from file", Stdio.readTextFile(new File(out, "files/src.txt")));
        r.close();

        // The true argument opens the existing archive for editing. After close, only the deleted
        // entry is gone.
        ZipFileWriter m = new ZipFileWriter(zip, true);
        m.deleteFile("dir/mem.txt");
        m.close();
        ZipFileReader r2 = new ZipFileReader(zip);
        assertFalse(r2.names().contains("dir/mem.txt"));
        assertEquals(1, r2.names().size());
        r2.close();

        File withFolder = new File(tmp.getRoot(), "folder.zip");
        try (java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(withFolder))) {
            // An explicit folder entry "dir/" must not break extraction of the file beneath it.
            zo.putNextEntry(new java.util.zip.ZipEntry("dir/"));
            zo.putNextEntry(new java.util.zip.ZipEntry("dir/a.txt"));
            zo.write("a".getBytes());
        }
        ZipFileReader r3 = new ZipFileReader(withFolder);
        File out3 = tmp.newFolder("out3");
        r3.extract("dir/", out3);
        assertEquals("a", Stdio.readTextFile(new File(out3, "dir/a.txt")));
        r3.extract("", tmp.newFolder("out4"));
        assertEquals("a", Stdio.readTextFile(new File(tmp.getRoot(), "out4/dir/a.txt")));
        File here = new File("dir");
        try {
            // A null target extracts relative to the working directory, creating dir/a.txt there;
            // the finally block removes it.
            r3.extract("dir/a.txt", (File) null);
            assertEquals("a", Stdio.readTextFile(new File(here, "a.txt")));
        } finally {
            new File(here, "a.txt").delete();
            here.delete();
        }
        r3.close();

        File gone = tmp.newFile("gone.txt");
        ZipFileWriter failing = new ZipFileWriter(zip, true);
        failing.addFile(gone, "files");
        // The source is deleted after addFile, so the write fails only at close.
        gone.delete();
        try {
            failing.close();
            fail("wrote a missing file");
        } catch (IOException e) {
        }
        // A second close after the failure must not throw, and the archive still holds its earlier
        // entry.
        failing.close();
        ZipFileReader kept = new ZipFileReader(zip);
        assertTrue(kept.names().contains("files/src.txt"));
        kept.close();
    }

    @Test
    public void compressionRoundTripsAndRefusesGarbage() throws Exception {
        // These are 2400 bytes of a 3-letter pattern, so the compressed form is certainly shorter.
        byte[] data = "abcabcabcabcabcabcabcabc".repeat(100).getBytes();
        byte[] packed = Compression.compress(data);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, Compression.decompress(packed));
        try {
            // Four arbitrary bytes must raise DataFormatException instead of producing output.
            Compression.decompress(new byte[]{1, 2, 3, 4});
            fail();
        } catch (DataFormatException e) {
            // expected
        }
    }

    @Test
    public void loggerFiltersByLevelAndFeedsTheExtraSink() {
        StringWriter main = new StringWriter();
        StringWriter extra = new StringWriter();
        // At level WARN, info messages stay out of the main writer. The extra writer still
        // receives them, as the asserts below show.
        Logger log = new Logger(main, Logger.LOG_LEVEL_WARN);
        log.setShowLogLevel(true);
        log.setExtendWriter(extra);
        log.info("quiet");
        log.error("loud", new IOException("disk"));
        assertFalse(main.toString().contains("quiet"));
        assertTrue(main.toString().contains("ERROR loud"));
        assertTrue(main.toString().contains("java.io.IOException: disk"));
        assertTrue(extra.toString().contains("INFO quiet"));
        // Logging after close throws an IllegalStateException.
        log.close();
        try {
            log.info("after close");
            fail();
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void multiChannelOutputGoesToEveryChannelAndIsolatesAFailingOne() throws Exception {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // This stream fails on every write. It shows that one broken channel neither stops the
        // others nor makes mc.write throw.
        OutputStream broken = new OutputStream() {
            public void write(int x) throws IOException {
                throw new IOException("broken");
            }
        };
        MultiChannelOutputStream mc = new MultiChannelOutputStream();
        mc.addChannel("a", a);
        mc.addChannel("b", b);
        mc.addChannel("x", broken);
        mc.write("hi".getBytes(), 0, 2);
        assertEquals("hi", a.toString());
        assertEquals("hi", b.toString());
        assertTrue(mc.hasError("x"));
        assertFalse(mc.hasError("a"));
        // Only the failed channel is removed.
        mc.closeErrorChannels();
        assertFalse(mc.hasChannel("x"));

        StringWriter w1 = new StringWriter();
        ByteArrayOutputStream w2 = new ByteArrayOutputStream();
        MultiChannelWriter mw = new MultiChannelWriter();
        mw.addChannel(w1);
        mw.addChannel(w2);
        mw.write("text");
        mw.flush();
        assertEquals("text", w1.toString());
        assertEquals("text", w2.toString());
        File same = tmp.newFile("same.txt");
        try (OutputStream fileOut = new java.io.FileOutputStream(same)) {
            mw.addChannel(fileOut);
            // The same stream is added twice, yet "kept" appears once in the file, so a duplicate
            // channel is not written twice.
            mw.addChannel(fileOut);
            mw.write("kept");
            mw.flush();
        }
        assertEquals("kept", Stdio.readTextFile(same));
    }
}
