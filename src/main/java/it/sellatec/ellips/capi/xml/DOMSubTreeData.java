package it.sellatec.ellips.capi.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The node set of a DOM subtree, as input to a canonicalization transform: each element, then its
 * attributes (namespace declarations included), then its children in document order. Adjacent
 * text nodes count as one text node, so only the first of them is listed.
 */
public class DOMSubTreeData implements NodeSetData<Node> {

	private final Node root;
	private final boolean excludeComments;

	/**
	 * @param root the apex of the subtree
	 * @param excludeComments true to leave comment nodes out of the set
	 */
	public DOMSubTreeData(Node root, boolean excludeComments) {
		this.root = root;
		this.excludeComments = excludeComments;
	}

	@Override
	public Iterator<Node> iterator() {
		List<Node> nodes = new ArrayList<>();
		addSubTree(root, nodes, null);
		return nodes.iterator();
	}

	private void addSubTree(Node node, List<Node> nodes, Node previousSibling) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			nodes.add(node);
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				nodes.add(attributes.item(i));
			}
			Node previous = null;
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				addSubTree(child, nodes, previous);
				previous = child;
			}
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			if (previousSibling == null || (previousSibling.getNodeType() != Node.TEXT_NODE
					&& previousSibling.getNodeType() != Node.CDATA_SECTION_NODE)) {
				nodes.add(node);
			}
			break;
		case Node.COMMENT_NODE:
			if (!excludeComments) {
				nodes.add(node);
			}
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			nodes.add(node);
			break;
		default:
			break;
		}
	}
}
