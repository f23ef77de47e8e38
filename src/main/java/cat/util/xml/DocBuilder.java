/*
 * Holds one shared parser factory and one serializer factory, set up once when the class loads,
 * and uses them to build DOM documents and to write them out as XML. Each parse method gets a
 * fresh DocumentBuilder, turns a null result into a RuntimeException, and hands the input to that
 * builder. parseString first makes sure the text starts with an XML declaration. Every xmlOutput
 * overload ends in the stream version, which sets encoding and indentation on a new Transformer;
 * the String and File forms wrap it with a byte buffer or a file stream.
 */
package cat.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DocBuilder {
	/**
	 * Shared by every builder this class hands out, so a setting changed on it through
	 * getDocumentBuilderFactory applies to all later parses.
	 */
	private static DocumentBuilderFactory docFactory;// 文档工厂类
	private static TransformerFactory transFactory;// 文档转换器类
	
	//获取系统支持的功能类
	static {
		// When the property is missing this is the empty string, which sorts below "1.5" and so
		// picks the second fallback class.
		String version = System.getProperty("java.runtime.version","");
		
		try {
			docFactory = DocumentBuilderFactory.newInstance();// 初始化文档工厂类
		} catch (Throwable e) {
			// This compares strings, not numbers: "1.8.0_292" sorts above "1.5" because '8' is
			// greater than '5' at the third character, so the JDK-internal class name is chosen.
			if (version.compareTo("1.5") > 0) {
				System.setProperty(
						"javax.xml.parsers.DocumentBuilderFactory",
						"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			} else {
				System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
						"org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");
			}
			// newInstance reads the system property set just above, so this second attempt uses
			// the fallback class; an error thrown here leaves the static block and the class fails
			// to load.
			docFactory = DocumentBuilderFactory.newInstance();
		}
		
		// 禁止解析外部实体，旧的解析器不支持时忽略
		try {
			// With these off, parsed documents do not pull in external entities or DTDs. A parser
			// that does not support a feature throws, the error is swallowed, and any feature
			// after the one that threw is left unset.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Throwable e) {
		}
		
		try {
			transFactory = TransformerFactory.newInstance();// 初始化文档转换器类
		} catch (Throwable e) {
			if (version.compareTo("1.5") > 0) {
				System.setProperty(
						"javax.xml.transform.TransformerFactory",
						"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
			} else {
				System.setProperty(
						"javax.xml.transform.TransformerFactory",
						"org.apache.xalan.processor.TransformerFactoryImpl");
			}
			// Same fallback as for the parser factory; if this attempt also fails, the class
			// cannot load.
			transFactory = TransformerFactory.newInstance();
		}
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		return docFactory;
	}

	public static TransformerFactory getTransformerFactory() {
		return transFactory;
	}

	public static DocumentBuilder getDocumentBuilder() {
		try {
			// Each call gets its own builder, because DocumentBuilder instances are not
			// thread-safe while the factory is shared.
			return docFactory.newDocumentBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means the builder could not be created; every caller in this class turns it into a
		// RuntimeException.
		return null;
	}

	public static Document newDocument() {
		DocumentBuilder db = getDocumentBuilder();
		if (db == null)
			throw new RuntimeException("获取DocumentBuilder失败.");
		return db.newDocument();
	}

	public static Document parse(java.io.File file) throws SAXException,
			java.io.IOException {
		DocumentBuilder db = getDocumentBuilder();
		if (db == null)
			throw new RuntimeException("获取DocumentBuilder失败.");
		return db.parse(file);
	}

	public static Document parse(java.io.InputStream inStream)
			throws SAXException, java.io.IOException {
		DocumentBuilder db = getDocumentBuilder();
		if (db == null)
			throw new RuntimeException("获取DocumentBuilder失败.");
		return db.parse(inStream);
	}

	public static Document parse(org.xml.sax.InputSource is)
			throws SAXException, java.io.IOException {
		DocumentBuilder db = getDocumentBuilder();
		if (db == null)
			throw new RuntimeException("获取DocumentBuilder失败.");
		return db.parse(is);
	}

	public static Document parse(String uri) throws SAXException,
			java.io.IOException {
		DocumentBuilder db = getDocumentBuilder();
		if (db == null)
			throw new RuntimeException("获取DocumentBuilder失败.");
		return db.parse(uri);
	}

	public static Document parseString(String xml) throws SAXException,
			java.io.IOException {
		DocumentBuilder db = getDocumentBuilder();


		// Trimming comes first so leading whitespace does not hide a declaration: "  <a/>" becomes
		// <?xml version="1.0"?> plus CRLF plus <a/>, while text that already starts with "<?xml "
		// is kept as it is.
		xml = xml.trim();
		if (!xml.startsWith("<?xml "))
			xml = "<?xml version=\"1.0\"?>\r\n" + xml;
		if (db == null)
			throw new RuntimeException("获取DocumentBuilder失败.");
		return db.parse(new org.xml.sax.InputSource(new java.io.StringReader(
				xml)));
	}

	public static String xmlOutput(org.w3c.dom.Node node, String encoding,
			int indent) throws TransformerException {
		// A null node gives an empty string instead of an exception.
		if (node == null)
			return "";
		java.io.ByteArrayOutputStream outStream = new java.io.ByteArrayOutputStream();
		xmlOutput(node, encoding, outStream, indent);
		// The bytes are decoded with encoding, or UTF-8 (the transformer's default) when none is given.
		return new String(outStream.toByteArray(), java.nio.charset.Charset.forName(
				encoding != null && encoding.length() != 0 ? encoding : "UTF-8"));
	}

	public static String xmlOutput(org.w3c.dom.Node node, String encoding)
			throws TransformerException {
		return xmlOutput(node, encoding, 0);
	}

	public static String xmlOutput(org.w3c.dom.Node node)
			throws TransformerException {
		return xmlOutput(node, "", 0);
	}

	public static boolean xmlOutput(Node node, String encoding, File file,
			int indent) throws FileNotFoundException, TransformerException {
		if (node == null || file == null)
			return false;

		// A path that exists but is not a regular file, such as a directory, gives false; a
		// missing file is created when the stream opens, and an existing one is overwritten.
		if (file.exists() && !file.isFile()) return false;

		// Throws FileNotFoundException when the file cannot be opened, for example when its parent
		// directory does not exist.
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			return xmlOutput(node, encoding, outStream, indent);
		} finally {
			// The stream is closed even when transform throws; an error from close is ignored so
			// it cannot replace the result or the earlier exception.
			try {
				outStream.close();
			} catch (IOException e) {
			}
		}
	}

	public static boolean xmlOutput(Node node, String encoding, File file)
			throws FileNotFoundException, TransformerException {
		return xmlOutput(node, encoding, file, 0);
	}

	public static boolean xmlOutput(Node node, File file)
			throws FileNotFoundException, TransformerException {
		return xmlOutput(node, "", file, 0);
	}

	public static boolean xmlOutput(org.w3c.dom.Node node, String encoding,
			java.io.OutputStream outStream, int indent)
			throws TransformerException {
		// The caller owns outStream: it is written to here but never closed.
		if (node == null || outStream == null)
			return false;
		// A new Transformer is made for each call, so output properties set below never carry over
		// to another call.
		javax.xml.transform.Transformer transformer = transFactory
				.newTransformer();
		javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(
				node);
		javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(
				outStream);

		// A null or empty encoding keeps the transformer's default, which the String overload
		// decodes as UTF-8.
		if (encoding != null && encoding.length() != 0)
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		if (indent > 0) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key sets the number of spaces per nesting level; an indent of 2 gives the value
			// "2". When indent is 0 or less, neither indentation property is set.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", ""
							+ indent);
		}
		transformer.transform(source, result);
		return true;
	}

	public static boolean xmlOutput(Node node, String encoding,
			OutputStream outStream) throws TransformerException {
		return xmlOutput(node, encoding, outStream, 0);
	}

	public static boolean xmlOutput(Node node, OutputStream outStream)
			throws TransformerException {
		return xmlOutput(node, "", outStream, 0);
	}

}
