package com.dranedex.participantbatcher.util;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM manipulation helper class.
 * 
 */
public class MSATSDOMHelper {

    /**
     * Finds the elements matching a slash separated path, starting with the
     * name of the document element.
     * 
     * @param doc - the Document object
     * @param path - slash separated element path
     * @return Vector of matching elements, or null if the root does not match
     */
    public static Vector<Element> getElementNodes(Document doc, String path) {
        // Stays null, not an empty vector, when doc is null, the path has no tokens or the first
        // token differs from the document element name, so callers must check for null.
        Vector<Element> matches = null;
        // StringTokenizer skips empty tokens, so "/a//b/" is read the same as "a/b".
        StringTokenizer st = new StringTokenizer(path, "/");

        if ((doc != null) && st.hasMoreTokens()) {
            String name = st.nextToken();
            Element el = doc.getDocumentElement();

            if ((el != null) && el.getNodeName().equals(name)) {
                if (!st.hasMoreTokens()) {
                    matches = new Vector<Element>();
                    matches.add(el);
                } else {
                    // For "root/a/b", "root" has matched the document element and "a/b" is
                    // resolved below it.
                    matches = getElementNodes(el, st);
                }
            }
        }
        return matches;
    }

    /**
     * Finds the elements matching a slash separated path below the given
     * parent element.
     * 
     * @param parent - the parent Element
     * @param path - slash separated element path
     * @return Vector of matching elements, or null if there is no parent or path
     */
    public static Vector<Element> getElementNodes(Element parent, String path) {
        // Same null rule as above: no parent or no path tokens gives null, not an empty vector.
        Vector<Element> matches = null;
        StringTokenizer st = new StringTokenizer(path, "/");

        if ((parent != null) && st.hasMoreTokens()) {
            matches = getElementNodes(parent, st);
        }
        return matches;
    }

    /**
     * Finds the elements matching the remaining path tokens below the given
     * parent element. Descends into the first child matching an inner path
     * step.
     * 
     * @param parent - the parent element
     * @param st - the StringTokenizer for the path
     * @return Vector of matching elements
     */
    private static Vector<Element> getElementNodes(Element parent, StringTokenizer st) {
        // Unlike the public overloads, this result is never null; no match gives an empty vector.
        Vector<Element> matches = new Vector<Element>();
        if ((parent != null) && st.hasMoreTokens()) {
            String name = st.nextToken();
            Node child = null;
            NodeList children = parent.getChildNodes();

            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    child = children.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        // "*" matches any element name here; getElementNode compares names
                        // literally and has no wildcard.
                        if (name.equals("*") || child.getNodeName().equals(name)) {
                            if (st.hasMoreTokens()) {
                                // Only the first child matching an inner step is followed, with no
                                // backtracking. For "a/b" with two "a" children, only the first
                                // "a" is searched for "b", even if it has none.
                                return getElementNodes((Element) child, st);
                            } else {
                                matches.add((Element) child);
                            }
                        }
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Get the first element that is a child of this element.
     * 
     * @param e - the element
     * @return Element, or null if there is none
     */
    public static Element getFirstChildElementNode(Element e) {
        // Looks only at direct children, skipping text, comment and other non-element nodes.
        if (e != null) {
            NodeList list = e.getChildNodes();

            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);

                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        return (Element) n;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the first element matching a slash separated path, starting with
     * the name of the document element.
     * 
     * @param doc - the Document object
     * @param path - slash separated element path
     * @return Element, or null if nothing matches
     */
    public static Element getElementNode(Document doc, String path) {
        StringTokenizer st = new StringTokenizer(path, "/");

        if ((doc != null) && st.hasMoreTokens()) {
            String name = st.nextToken();
            Element el = doc.getDocumentElement();

            if ((el != null) && el.getNodeName().equals(name)) {
                if (!st.hasMoreTokens()) {
                    return el;
                } else {
                    // Same first-match descent as the vector search: a later sibling is never
                    // tried.
                    return getElementNode(el, st);
                }
            }
        }
        return null;
    }

    /**
     * Finds the first element matching the remaining path tokens below the
     * given parent element.
     * 
     * @param parent - the parent element
     * @param st - the StringTokenizer for the path
     * @return Element, or null if nothing matches
     */
    private static Element getElementNode(Element parent, StringTokenizer st) {
        if ((parent != null) && st.hasMoreTokens()) {
            String name = st.nextToken();
            Node child = null;
            NodeList children = parent.getChildNodes();

            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    child = children.item(i);
                    if ((child.getNodeType() == Node.ELEMENT_NODE) && (child.getNodeName().equals(name))) {
                        if (!st.hasMoreTokens()) {
                            return (Element) child;
                        } else {
                            return getElementNode((Element) child, st);
                        }
                    }
                }
            }
        }
        return null;

    }

    /**
     * Concatenates the values of the first child nodes of all elements with
     * the given tag name.
     * 
     * @param doc - the Document object
     * @param tag - tag name
     * @return String
     */
    public static String getElement(Document doc, String tag) {

        // Searches the whole document in document order, at any depth. doc must not be null.
        NodeList list = doc.getElementsByTagName(tag);
        if (list == null)
            return "";

        StringBuffer key = new StringBuffer();
        // Values are joined with no separator; two "k" elements holding "A" and "B" give "AB".
        for (int i = 0, numElements = list.getLength(); i < numElements; ++i) {
            Node n = list.item(i);
            // Only the first child node's value is used, so text after a nested element or comment
            // is left out. Elements with no children add nothing.
            if (n != null && n.getFirstChild() != null) {
                String s = n.getFirstChild().getNodeValue();
                key.append(s);
            }
        }
        return key.toString();
    }

    /**
     * Returns the value of the named attribute of the last element with the
     * given tag name that has it.
     * 
     * @param doc - the Document object
     * @param tag - tag name
     * @param attr - attribute name
     * @return String, empty if not found
     */
    public static String getAttribute(Document doc, String tag, String attr) {

        String key = "";
        // Every element with this tag is visited and later ones overwrite earlier ones, so the
        // last element carrying the attribute wins. The result is "" if none has it.
        NodeList list = doc.getElementsByTagName(tag);
        if (list == null)
            return key;

        for (int i = 0, numElements = list.getLength(); i < numElements; ++i) {
            Element el = (Element) list.item(i);
            NamedNodeMap namedNodeMap = el.getAttributes();
            if (namedNodeMap.getNamedItem(attr) != null) {

                int numAttr = namedNodeMap.getLength();
                for (int j = 0; j < numAttr; j++) {
                    Attr a = (Attr) namedNodeMap.item(j);
                    if (a.getNodeName().equals(attr))
                        key = a.getNodeValue();
                }
            }
        }
        return key;
    }

}
