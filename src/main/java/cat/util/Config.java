package cat.util;

import cat.util.xml.DocBuilder;
import cat.util.xml.NodeFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A hierarchical configuration read from an XML file. Each element is a Config: its attributes
 * are the Config's attributes, its {@code <property name="key">value</property>} children its
 * properties, and its other child elements its child Configs, in file order:
 * <pre>
 * &lt;pools&gt;
 *   &lt;pool id="main" alias="db"&gt;
 *     &lt;property name="connect-url"&gt;jdbc:...&lt;/property&gt;
 *   &lt;/pool&gt;
 * &lt;/pools&gt;
 * </pre>
 */
public class Config {
	/**
	 * Elements with this name are always properties, never child Configs.
	 */
	static final String PROPERTY = "property";

	private final Element element;
	private final List configs = new ArrayList();

	public Config(File f) throws IOException {
		this(parse(f));
	}

	private Config(Element element) {
		this.element = element;
		// Only direct child elements become child Configs, built in turn; text and comment nodes
		// are skipped.
		for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && !PROPERTY.equals(n.getNodeName())) configs.add(new Config((Element)n));
		}
	}

	private static Element parse(File f) throws IOException {
		try {
			return DocBuilder.parse(f).getDocumentElement();
		} catch(SAXException e) {
			// Parse errors are turned into IOException, so the constructor throws only that.
			throw new IOException("bad config file " + f + ": " + e.getMessage(), e);
		}
	}

	public int getConfigCount() {
		return configs.size();
	}

	/**
	 * index runs from 0 to getConfigCount() - 1.
	 */
	public Config getConfig(int index) {
		return (Config)configs.get(index);
	}

	/** The attribute, or null when it is missing. */
	public String getAttribute(String name) {
		return getAttribute(name, null);
	}

	public String getAttribute(String name, String def) {
		return NodeFunction.getNodeAttrValue(element, name, def);
	}

	/** The property's text, trimmed, or null when it is missing. */
	public String getProperty(String name) {
		return getProperty(name, null);
	}

	public String getProperty(String name, String def) {
		// The first property with a matching name wins, and name must not be null.
		for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && PROPERTY.equals(n.getNodeName())
					&& name.equals(((Element)n).getAttribute("name"))) {
				return NodeFunction.getNodeValue(n, "").trim();
			}
		}
		return def;
	}
}
