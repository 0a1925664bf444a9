// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementUtils {

	private ElementUtils() {
	}

	/** Direct child elements of parent with the given tag name, in document order. */
	public static NodeList getChildElements(Element parent, String tagName) {
		List<Node> result = new ArrayList<Node>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE
						&& (tagName == null || tagName.equals(n.getNodeName()) || tagName.equals(n.getLocalName()))) {
					result.add(n);
				}
			}
		}
		return new ListNodeList(result);
	}

	/** All direct child elements of parent, in document order. */
	public static NodeList getChildElements(Element parent) {
		return getChildElements(parent, null);
	}

	/**
	 * The attribute's value. A missing attribute gives null, or throws UnCheckedException when
	 * required is true.
	 */
	public static String getAttribute(Element element, String name, boolean required) {
		if (element.hasAttribute(name)) {
			return element.getAttribute(name);
		}
		if (required) {
			throw new UnCheckedException("Required attribute '" + name + "' is missing on element <"
					+ element.getTagName() + ">");
		}
		return null;
	}

	private static class ListNodeList implements NodeList {
		private final List<Node> nodes;

		ListNodeList(List<Node> nodes) {
			this.nodes = nodes;
		}

		public Node item(int index) {
			return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
		}

		public int getLength() {
			return nodes.size();
		}
	}
}
