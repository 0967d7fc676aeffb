package com.fs.dom;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <code>DOMReader</code> reads an XML document into Hashtables.<br>
 * An element's Hashtable holds its attributes (name to value), each child element that has
 * neither attributes nor child elements (name to text), and each other child element
 * under its name in a Vector of such Hashtables.
 */
public class DOMReader {
	/**
	 * With the default 0, loadXML returns a single Hashtable for the root element.
	 */
	private int level = 0;
	private Document document = null;

	public DOMReader() {
	}

	/**
	 * @param level	depth of the elements loadXML returns (0 the root element, 1 its children)
	 */
	public DOMReader(int level) {
		this.level = level;
	}

	public Vector loadXML(String xml) throws Exception {
		return load(new InputSource(new StringReader(xml)));
	}

	public Vector loadXML(InputStream is) throws Exception {
		try {
			return load(new InputSource(is));
		} finally {
			// The caller's stream is closed here even when parsing fails.
			is.close();
		}
	}

	private Vector load(InputSource source) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// messages come from the queue: resolve no external entity nor DTD
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The parsed document is kept for getRootAttributes and getElementsByTagName, which read
		// the last document loaded and return empty results before any load.
		document = dbf.newDocumentBuilder().parse(source);
		Vector result = new Vector();
		collect(document.getDocumentElement(), null, level, result);
		return result;
	}

	/**
	 * @return	the root element's attributes, with name to text of every element under the root
	 * that has neither attributes nor child elements
	 */
	public Hashtable getRootAttributes() {
		Hashtable hat = new Hashtable();
		if (document == null) return hat;
		Element root = document.getDocumentElement();
		putAttributes(root, hat);
		// This walks every descendant at any depth, so leaves sharing a name overwrite each other
		// (the last in document order wins), and a leaf named like a root attribute replaces that
		// attribute.
		NodeList list = root.getElementsByTagName("*");
		for (int i = 0, isz = list.getLength(); i < isz; i++) {
			Element elm = (Element) list.item(i);
			if (isLeaf(elm)) hat.put(elm.getTagName(), elm.getTextContent());
		}
		return hat;
	}

	public Vector getElementsByTagName(String tag) {
		return getElementsByTagName(tag, -1);
	}

	/**
	 * @param level	depth of the elements (0 the root element), -1 any depth
	 */
	public Vector getElementsByTagName(String tag, int level) {
		Vector result = new Vector();
		if (document != null) collect(document.getDocumentElement(), tag, level, result);
		return result;
	}

	private void collect(Element elm, String tag, int depth, Vector result) {
		// The depth counts down one per level, and an element is collected only at 0 or below. For
		// example, level 2 skips the root and its children and returns the grandchildren. With -1
		// the depth never reaches 0, so every matching element is collected and the walk never
		// stops early.
		if ((tag == null || tag.equals(elm.getTagName())) && (depth <= 0)) {
			result.addElement(toHashtable(elm));
		}
		// The walk stops descending once the wanted depth is reached.
		if (depth == 0) return;
		for (Node node = elm.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) collect((Element) node, tag, depth - 1, result);
		}
	}

	private boolean isLeaf(Element elm) {
		// An element with attributes is never a leaf, even when it is empty.
		if (elm.hasAttributes()) return false;
		for (Node node = elm.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) return false;
		}
		return true;
	}

	private void putAttributes(Element elm, Hashtable hat) {
		NamedNodeMap attrs = elm.getAttributes();
		for (int i = 0, isz = attrs.getLength(); i < isz; i++) {
			hat.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
	}

	private Hashtable toHashtable(Element elm) {
		Hashtable hat = new Hashtable();
		putAttributes(elm, hat);
		for (Node node = elm.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) continue;
			Element child = (Element) node;
			if (isLeaf(child)) {
				// Leaf children with the same name keep only the last text. Non-leaf children with
				// the same name accumulate in one Vector.
				hat.put(child.getTagName(), child.getTextContent());
			} else {
				// A leaf and a non-leaf with the same name replace each other's entry, because a
				// stored String is not a Vector.
				Vector vec = (hat.get(child.getTagName()) instanceof Vector stored) ? stored : null;
				if (vec == null) {
					vec = new Vector();
					hat.put(child.getTagName(), vec);
				}
				vec.addElement(toHashtable(child));
			}
		}
		return hat;
	}
}
