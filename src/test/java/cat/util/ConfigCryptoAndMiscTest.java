/*
 * Covers assorted utilities with round trips and reference values: INI and XML configuration, DES
 * and triple DES against the JDK cipher, MD5 against MessageDigest, and a TEA cipher. It also
 * covers DOM editing and output, the province and city tables, Linux system readings, loading a
 * class from its bytes, and URL, combinatorics, package-scanning and image helpers. Files go into
 * a TemporaryFolder that JUnit deletes after each test. The system-info test reads /proc and
 * expects a Linux host.
 */
package cat.util;

import static org.junit.Assert.*;

import cat.dynamic.BinaryClassLoader;
import cat.util.crypto.DES;
import cat.util.crypto.MD5;
import cat.util.crypto.MyMD5;
import cat.util.crypto.MyTea;
import cat.util.info.CityInfo;
import cat.util.info.SystemInfo;
import cat.util.xml.DocBuilder;
import cat.util.xml.NodeFunction;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Jobs L14, L19-L23: configuration, crypto, XML, reference data, class loading, misc. */
public class ConfigCryptoAndMiscTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void iniAndHierarchicalConfigs() throws Exception {
        File ini = tmp.newFile("a.ini");
        IniConfig c = new IniConfig();
        c.setConfigInt("port", 8080);
        c.setConfigString("name", "svc");
        // Saved to disk and reloaded, so the values must survive the file format.
        c.save(ini);
        IniConfig back = new IniConfig(ini);
        assertEquals(8080, back.getConfigInt("port"));
        assertEquals(5, back.getConfigInt("missing", 5));
        // Missing keys give the supplied default, or an empty string when none is given.
        assertEquals("", back.getConfigString("missing"));

        File xml = tmp.newFile("pools.xml");
        Files.write(xml.toPath(), ("<pools>\n"
                + " <pool id=\"main\" alias=\"db\"><property name=\"connect-url\"> jdbc:x </property>"
                + "  <property name=\"max-connection-count\">4</property></pool>\n"
                + " <pool id=\"second\"/>\n</pools>").getBytes("utf-8"));
        Config cfg = new Config(xml);
        assertEquals(2, cfg.getConfigCount());
        Config main = cfg.getConfig(0);
        assertEquals("db", main.getAttribute("alias"));
        // Property text is trimmed: the file has spaces around jdbc:x.
        assertEquals("jdbc:x", main.getProperty("connect-url"));
        assertEquals(4, cat.types.Type.getInt(main.getProperty("max-connection-count"), 0));
        assertNull(main.getProperty("query-timeout"));
        // The second pool has no properties, so lookups give null or the supplied default.
        assertEquals("d", cfg.getConfig(1).getProperty("query-timeout", "d"));
        assertNull(cfg.getConfig(1).getAttribute("alias"));
        // Property elements are not counted as child configs, so main reports none.
        assertEquals(0, main.getConfigCount());
    }

    @Test
    public void desAndDigestsMatchTheJdk() throws Exception {
        byte[] key = "8bytekey".getBytes();
        byte[] data = "secret message".getBytes();
        Cipher jdk = Cipher.getInstance("DES");
        jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        byte[] encrypted = DES.desEncrypt(data, key);
        // desEncrypt must produce the same bytes as the JDK's default DES transformation with the
        // same key.
        assertArrayEquals(jdk.doFinal(data), encrypted);
        assertArrayEquals(data, DES.desDecrypt(encrypted, key));
        byte[] key3 = DES.genDes3Key();
        assertArrayEquals(data, DES.des3Decrypt(DES.des3Encrypt(data, key3), key3));
        // Three bytes are not a whole DES block, and decryption returns null instead of throwing.
        assertNull(DES.desDecrypt(new byte[]{1, 2, 3}, key));

        String expected = Strings.toHexString(MessageDigest.getInstance("MD5").digest(data));
        assertEquals(expected, MD5.getMD5HexDigest(data));
        assertEquals(expected, MyMD5.getMD5HexDigest(data));
        // Digest of empty input.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MyMD5.getMD5HexDigest(new byte[0]));
        MyMD5 inc = new MyMD5();
        inc.update("secret ");
        inc.update("message");
        assertEquals(expected, inc.getHexDigest());
        MyMD5 big = new MyMD5();
        byte[] mb = new byte[1 << 20];
        // 513 updates of 1 MiB of zeros make 537,919,488 bytes, or 4,303,355,904 bits. That is
        // more than 32 bits can count, so the length tracking must not wrap.
        for (int i = 0; i < 513; i++) big.update(mb, mb.length);
        assertEquals("f3a8799d64129a6fd8a5aa56f199ac54", big.getHexDigest());
        // Deriving a key from the same bytes twice must give identical key material.
        assertArrayEquals(DES.genDesKey(key).getEncoded(), DES.genDesKey(key).getEncoded());
        assertArrayEquals(DES.genDes3Key(key).getEncoded(), DES.genDes3Key(key).getEncoded());

        byte[] teaKey = "0123456789abcdef".getBytes();
        byte[] block = "8 bytes!16 bytes".getBytes();
        // Two 8-byte blocks under a 16-byte key; decrypting with the same key and the same third
        // argument restores the text.
        byte[] sealed = MyTea.teaEncrypt(block, teaKey, 32);
        assertFalse(Arrays.equals(block, sealed));
        assertArrayEquals(block, MyTea.teaDecrypt(sealed, teaKey, 32));
    }

    @Test
    public void xmlIsBuiltReadAndWritten() throws Exception {
        Document doc = DocBuilder.parseString("<root a=\"1\"><item>text</item></root>");
        Node root = doc.getDocumentElement();
        assertEquals("1", NodeFunction.getNodeAttrValue(root, "a", null));
        Node item = NodeFunction.getChildNode(root, "item");
        assertEquals("text", NodeFunction.getNodeValue(item, null));
        NodeFunction.setNodeValue(item, "changed");
        NodeFunction.setNodeAttrValue(root, "b", "2");
        NodeFunction.addChildNode(root, "extra", "x");
        // Serialised and parsed again, so the edits must survive output.
        String out = DocBuilder.xmlOutput(doc, "utf-8");
        Document again = DocBuilder.parseString(out);
        assertEquals("changed", NodeFunction.getNodeValue(NodeFunction.getChildNode(again.getDocumentElement(), "item"), null));
        assertEquals("2", NodeFunction.getNodeAttrValue(again.getDocumentElement(), "b", null));
        assertEquals("x", NodeFunction.getNodeValue(NodeFunction.getChildNode(again.getDocumentElement(), "extra"), null));
        // Under GBK the Chinese text is written as characters, not as character references.
        assertTrue(DocBuilder.xmlOutput(DocBuilder.parseString("<a>中文</a>"), "GBK").contains("<a>中文</a>"));
    }

    @Test
    public void referenceAndSystemData() throws Exception {
        assertEquals("广东", CityInfo.getProvinceName(1));
        assertEquals(1, CityInfo.getProvinceCode("广东"));
        assertEquals("广州", CityInfo.getCityName(20));
        assertEquals(20, CityInfo.getCityCode("广州"));
        assertEquals(1, CityInfo.getCityProvince(20));
        assertTrue(Arrays.stream(CityInfo.getProvinceCityCodes(1)).anyMatch(c -> c == 660));
        // The table has no province with code 32, so the lookup gives null.
        assertNull(CityInfo.getProvinceName(32));
        assertTrue(Arrays.stream(CityInfo.getAllCityCodes()).anyMatch(c -> c == 23));

        assertEquals(SystemInfo.OS_LINUX, SystemInfo.getOS());
        assertTrue(SystemInfo.getLinuxProcessorCount() >= 1);
        assertTrue(SystemInfo.readCommandOutput("echo hello").contains("hello"));
        String memTotal = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/meminfo")).get(0);
        // The first line of /proc/meminfo gives total memory in kB. Stripping the non-digits and
        // multiplying by 1024 gives the byte count getMemeryInfo must report.
        assertEquals(Long.parseLong(memTotal.replaceAll("\\D", "")) * 1024, SystemInfo.getMemeryInfo().getLong("total", 0));
        double cpu = SystemInfo.getCpuRatio();
        assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 100);
    }

    public static class Loaded {
        public String hello() {
            return "loaded";
        }
    }

    @Test
    public void classesLoadFromBytes() throws Exception {
        byte[] bytes;
        try (InputStream in = Loaded.class.getResourceAsStream("ConfigCryptoAndMiscTest$Loaded.class")) {
            bytes = in.readAllBytes();
        }
        // The parent is the platform loader, which cannot see test classes, so the bytes are
        // defined as a new Class with the same name instead of resolving to the loaded one.
        BinaryClassLoader loader = new BinaryClassLoader(ClassLoader.getPlatformClassLoader());
        Class c = loader.defineClassData(bytes);
        assertEquals(Loaded.class.getName(), c.getName());
        assertNotSame(Loaded.class, c);
        assertTrue(loader.isDefined(Loaded.class.getName()));
        // Called through reflection because the new class is not the compile-time Loaded type.
        assertEquals("loaded", c.getMethod("hello").invoke(c.getDeclaredConstructor().newInstance()));
    }

    @Test
    public void miscUrlsCombinatoricsClassesAndImages() throws Exception {
        String url = MiscUtil.addURLQueryParam("http://h/p", "a", "1");
        url = MiscUtil.addURLQueryParam(url, "b", "x y");
        // The first parameter is added after ?, later ones after &, and the space in x y is left
        // unencoded.
        assertEquals("http://h/p?a=1&b=x y", url);
        Mapping q = MiscUtil.parseURLQueryParams("a=1&b=%E4%B8%AD+x", "utf-8");
        assertEquals("1", q.getString("a", null));
        // Percent escapes are decoded as UTF-8, and + becomes a space.
        assertEquals("中 x", q.getString("b", null));
        assertEquals("%E4%B8%AD", MiscUtil.urlEncode("中", "utf-8"));
        assertEquals("中", MiscUtil.urlDecode("%E4%B8%AD", "utf-8"));

        // countGroup counts combinations, C(5,2)=10 and C(30,10)=30045015; countArrange counts
        // ordered selections, 5×4=20.
        assertEquals(10, MiscUtil.countGroup(5, 2));
        assertEquals(30045015L, MiscUtil.countGroup(30, 10));
        assertEquals(20, MiscUtil.countArrange(5, 2));
        // 13! = 6,227,020,800 exceeds the int range, so the result must be carried in a long.
        assertEquals(6227020800L, MiscUtil.countArrange(13, 13));
        assertEquals(120, MiscUtil.countFactorial(5));
        Set groups = MiscUtil.getGroupSet(new java.util.HashSet(Arrays.asList(1, 2, 3)), 2);
        // The two-element subsets of {1,2,3} number three.
        assertEquals(3, groups.size());
        // Element-wise sum that keeps the longer array's tail: 1+3, 2+4, then 5.
        assertArrayEquals(new int[]{4, 6, 5}, MiscUtil.mergeIntArray(new int[]{1, 2}, new int[]{3, 4, 5}));

        assertEquals("cat.util", MiscUtil.getPackageName("cat.util.MiscUtil"));
        // Scans the running class path for class names in that package.
        List<String> names = Arrays.asList(MiscUtil.searchPackageClasses(System.getProperty("java.class.path"), "cat.util.crypto", false));
        assertTrue(names.toString(), names.contains("cat.util.crypto.MD5"));

        java.awt.image.BufferedImage img = MiscUtil.makeCheckImage("AB12");
        // Only the image size is checked, not what it shows.
        assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
    }
}
