/*
 * Static helpers that read and write the text, CDATA, attributes and children of DOM nodes; most
 * of them return a default, null or false instead of throwing when the node is null or of the
 * wrong type. The value setters first reuse an existing text or CDATA child and append a new one
 * only to elements. addChildNode creates an element through the owning Document and fills it with
 * setNodeValue, and addChildNodes does that once for each map entry. The getNodeChild and
 * addNodeChild methods only pass their arguments on to getChildNode and addChildNode.
 */
package cat.util.xml;

import cat.types.Type;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 对节点进行操作的功能类.
 * 
 * 
 */
public class NodeFunction {

	/**
	 * 获得节点第一个文本节点值.
	 * 
	 * 参数 node 为空时，返回 defaultValue 这是一个静态方法.
	 * 
	 */
	public static String getNodeValue(Node node, String defaultValue) {
		if (node == null)
			return defaultValue;
		String value = null;
		Node child;

		// A text or CDATA node returns its own value; for any other node only its direct children
		// are searched, never deeper descendants.
		if (node.getNodeType() == Node.TEXT_NODE
				|| node.getNodeType() == Node.CDATA_SECTION_NODE) {
			value = node.getNodeValue();
		} else {
			child = node.getFirstChild();
			while (child != null) {
				// Whitespace text counts as a match: for <a> followed by a newline, spaces and
				// then <![CDATA[v]]>, the first child found is the newline-and-spaces text, so "v"
				// is not returned.
				if (child.getNodeType() == Node.TEXT_NODE
						|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
					value = child.getNodeValue();
					break;
				}
				child = child.getNextSibling();
			}
		}
		// A node with no text or CDATA child, such as <a><b/></a>, gives defaultValue.
		return (value != null) ? value : defaultValue;
	}

	/**
	 * 设置节点值，默认设置到第一个文本节点 如果节点本身是文本节点或CDATA节点则直接设定节点自身的值.
	 * 
	 */
	public static boolean setNodeValue(Node node, String value) {
		if (node == null)
			return false;
		Node child;

		if (node.getNodeType() == Node.TEXT_NODE
				|| node.getNodeType() == Node.CDATA_SECTION_NODE) {
			node.setNodeValue(value);
			return true;
		}
		// Only the first text or CDATA child is overwritten; later text siblings keep their old
		// content.
		for (child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
				child.setNodeValue(value);
				return true;
			}
		}
		// 如果节点是元素节点，则添加文本节点
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// Getting here means no text child was found; the new text node goes after any
			// existing children. A node that is not an element and has no text child gives false.
			child = node.getOwnerDocument().createTextNode("");
			child.setNodeValue(value);
			node.appendChild(child);
			return true;
		}
		return false;
	}

	/**
	 * 获得节点第一个CDATA节点值，不遍历所有节点.
	 * 
	 * 参数 node 为空时，返回 defaultValue.
	 * 
	 */
	public static String getNodeCDataValue(Node node, String defaultValue) {
		if (node == null)
			return defaultValue;
		String value = null;
		Node child;

		// Unlike getNodeValue, plain text children are skipped, so <a>x<![CDATA[y]]></a> gives
		// "y".
		if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
			value = node.getNodeValue();
		} else {
			child = node.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
					value = child.getNodeValue();
					break;
				}
				child = child.getNextSibling();
			}
		}
		return (value != null) ? value : defaultValue;
	}

	/**
	 * 设置节点的CDATA值，默认只设置到第一个CDATA部分
	 * 如果节点本身就是CDATA则直接设定节点自身的值.
	 * 
	 * 如果上述判断都不满足，且节点是元素节点，则添加一个新的CDATA节点
	 * 
	 */
	public static boolean setNodeCDataValue(Node node, String value) {
		if (node == null)
			return false;
		Node child;

		if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
			node.setNodeValue(value);
			return true;
		}
		for (child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				child.setNodeValue(value);
				return true;
			}
		}
		// 如果节点是元素节点，则添加CDATA节点
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// The CDATA section is appended after the existing children, so an element that held
			// only elements ends with this section.
			child = node.getOwnerDocument().createCDATASection(value);
			node.appendChild(child);
			return true;
		}
		return false;
	}

	/**
	 * 获得元素节点的属性.
	 * 
	 * 如果节点非元素节点，则返回 null.
	 * 
	 */
	public static Attr getNodeAttr(Node node, String attrName) {
		if (node == null)
			return null;
		Attr attr = null;

		// A node that is not an element gives null, and so does an element without the attribute.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			attr = ((Element) node).getAttributeNode(attrName);
		}
		return attr;
	}

	/**
	 * 获取元素节点的属性，属性不存在时新建一个.
	 * 
	 */
	public static Attr addNodeAttr(Node node, String attrName) {
		if (node == null)
			return null;
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return null;
		Attr attr = getNodeAttr(node, attrName);
		if (attr == null) {
			// A newly created attribute has an empty value until the caller sets one.
			attr = node.getOwnerDocument().createAttribute(attrName);
		}
		((Element) node).setAttributeNode(attr);
		return attr;
	}

	public static String getNodeAttrValue(Node node, String attrName,
			String defaultValue) {
		Attr attr = getNodeAttr(node, attrName);
		String value = attr != null ? attr.getValue() : null;
		// An attribute that is present with an empty value gives "", not defaultValue.
		return (value != null) ? value : defaultValue;
	}

	public static Properties getNodeAttrs(Node node) {
		Properties attrs = new Properties();
		// getAttributes is null for nodes that are not elements, which gives empty Properties;
		// node itself must not be null.
		NamedNodeMap attrMap = node.getAttributes();
		if (attrMap != null) {
			for (int j = 0; j < attrMap.getLength(); j++) {
				Attr attr = (Attr) attrMap.item(j);
				attrs.setProperty(String.valueOf(attr.getName()), String.valueOf(attr.getValue()));
			}
		}
		return attrs;
	}

	/**
	 * 设置元素节点的属性值，如果属性不存在，则新增一个属性 如果节点非元素节点，则返回 false.
	 * 
	 */
	public static boolean setNodeAttrValue(Node node, String attrName,
			String attrValue) {
		if (node == null)
			return false;

		// setAttribute adds the attribute if it is missing or replaces its value if it exists.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			((Element) node).setAttribute(attrName, attrValue);
			return true;
		}
		return false;
	}

	public static Node getNodeChild(Node node, String nodeName) {
		return getChildNode(node, nodeName);
	}

	/**
	 * 返回 node 节点下第一个 nodeName 子结点.
	 * 
	 */
	public static Node getChildNode(Node node, String nodeName) {
		if (node == null)
			return null;
		Node child;
		int i;
		NodeList nodeList = node.getChildNodes();

		for (i = 0; i < nodeList.getLength(); i++) {
			child = nodeList.item(i);
			// Children of every type are compared by node name, so "#text" matches the first text
			// child; names must match exactly, including any prefix.
			if (nodeName.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	public static Node getNodeChild(Node node, int pos) {
		return getChildNode(node, pos);
	}

	/**
	 * 返回 node 节点下第 pos 个下级结点. pos 0 (从 0 开始).
	 * 
	 */
	public static Node getChildNode(Node node, int pos) {
		if (node == null)
			return null;
		NodeList nodeList = node.getChildNodes();

		// Positions count every child, including whitespace text: in <a>, a newline and a space,
		// then <b/>, pos 0 is the text node and pos 1 is b.
		if (pos < 0 || pos >= nodeList.getLength())
			return null;
		return nodeList.item(pos);
	}

	public static Node addNodeChild(Node parentNode, String nodeName,
			String nodeValue) {
		return addChildNode(parentNode, nodeName, nodeValue);
	}

	/**
	 * 在父节点 parentNode 内添加指定节点 nodeName ， 同时给定节点值 nodeValue.
	 * 
	 */
	public static Node addChildNode(Node parentNode, String nodeName,
			String nodeValue) {
		if (parentNode == null)
			return null;
		Element elem;

		// A Document must create the element itself, because its getOwnerDocument is null; a
		// document that already has a root element rejects a second one at appendChild.
		if (parentNode.getNodeType() == Node.DOCUMENT_NODE) {
			elem = ((Document) parentNode).createElement(nodeName);
		} else if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
			elem = parentNode.getOwnerDocument().createElement(nodeName);
		} else {
			return null;
		}
		// A null value leaves the element empty; any other value, even "", goes through
		// setNodeValue and becomes a new text child.
		if (nodeValue != null)
			NodeFunction.setNodeValue(elem, nodeValue);
		parentNode.appendChild(elem);
		return elem;
	}

	/**
	 * 以nodes为键值对，向节点node添加元素.
	 * 
	 */
	public static void addChildNodes(Node node, Map nodes) {
		// Children are appended in the map's iteration order, so a map with no fixed order gives
		// no fixed sibling order.
		Iterator it = nodes.keySet().iterator();
		String value;
		String key;
		while(it.hasNext()) {
			Object k = it.next();
			value = Type.getString(nodes.get(k), "");
			key = Type.getString(k, "");
			// Entries whose key Type.getString turns into an empty string are skipped, because an
			// empty string cannot name an element.
			if(key.length()>0) {
				NodeFunction.addNodeChild(node, key, value);
			} 
		}
	}

}
