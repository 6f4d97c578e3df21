package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is used to store a set of headers.
 */
public class DocumentHeader implements Xmlizable {

    // Keys are strings, values are strings OR List objects of strings.
    private HashMap m_map;

    /**
     * Default constructor.
     */
    public DocumentHeader() {
        m_map = new HashMap();
    }

    /**
     * @return a deep copy of this object.
     * @see Object#clone()
     */
    @Override
    public Object clone() {
        // Lists are copied so the copy can take more values without changing this header; the
        // strings themselves are shared.
        DocumentHeader newHeader = new DocumentHeader();

        for (Iterator iter = m_map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof List) {
                List originalList = (List) value;
                value = new ArrayList(originalList);
            }
            newHeader.m_map.put(key, value);
        }

        return newHeader;
    }

    /**
     * Remove all the headers.
     */
    public void clear() {
        m_map.clear();
    }

    /**
     * Add a header. Can add more than one header with the same name.
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        // Names are stored lower-cased, so lookups ignore case and the names given back are always
        // lower case.
        String lKey = key.toLowerCase();
        Object existing = m_map.get(lKey);
        if (existing == null) {
            m_map.put(lKey, value);
        } else {
            if (existing instanceof List) {
                List list = (List) existing;
                list.add(value);
            } else {
                // A second value for a name turns the single string into a list, keeping the order
                // of addition.
                List list = new ArrayList();
                list.add(existing);
                list.add(value);
                m_map.put(lKey, list);
            }
        }
    }

    /**
     * Remove all headers with the given name.
     * @param key the name of the header to remove.
     */
    public void remove(String key) {
        String lKey = key.toLowerCase();
        m_map.remove(lKey);
    }

    /**
     * Return the keys (i.e. set of header names).
     */
    public Set getKeys() {
        // The live key set of the map; removing from it removes headers.
        return m_map.keySet();
    }

    /**
     * @param key
     * @return the number of headers with the given name.
     */
    public int getCount(String key) {
        Object valueOrValueList = m_map.get(key.toLowerCase());
        if (valueOrValueList == null) {
            return 0;
        } else if (valueOrValueList instanceof String) {
            return 1;
        } else {
            List li = (List) valueOrValueList;
            return li.size();
        }
    }

    /**
     * Return any header with the given name.
     * @param key
     * @return the value of whatever header happens to be first. If there aren't any headers with
     * the given name, then null is returned.
     */
    public String getOne(String key) {
        Object valueOrValueList = m_map.get(key.toLowerCase());
        if (valueOrValueList == null) {
            return null;
        } else if (valueOrValueList instanceof String) {
            return (String) valueOrValueList;
        } else {
            List li = (List) valueOrValueList;
            // A list is only made when there are at least two values, so index 0 always exists.
            return (String) li.get(0);
        }
    }

    /**
     * Get all the headers with the given name.
     * @param key
     * @return a list of all headers with the given name, in the order in which they were added
     * (or an empty list).
     */
    public List getAll(String key) {
        Object valueOrValueList = m_map.get(key.toLowerCase());
        if (valueOrValueList == null) {
            // A new empty list; adding to it does not change the header.
            return new ArrayList(0);
        } else if (valueOrValueList instanceof String) {
            // A new list for a single value, so changes to it are not seen by the header.
            List list = new ArrayList(2);
            list.add(valueOrValueList);
            return list;
        } else {
            // The stored list itself; changes made by the caller change this header.
            return (List) valueOrValueList;
        }
    }

    /**
     * Get the key-value pairs, to be used in creating an <code>io.URLConnection</code>.
     * The following example shows the correct usage of this object.<br>
     * <code>
     *    HttpURLConnection connection = (HttpURLConnection) url.openConnection();<br>
     *
     *    DocumentHeader requestHeader = request.getRequestHeader();<br>
     *    List keyValuePairs = requestHeader.getKeyValuePairs();<br>
     *    for (Iterator iter = keyValuePairs.iterator(); iter.hasNext();) {<br>
     *        String[] keyValue = (String[]) iter.next();<br>
     *        connection.addRequestProperty(keyValue[0], keyValue[1]);<br>
     *    }<br>
     * </code>
     * @return a list of String[2] objects.
     */
    public List getKeyValuePairs() {
        // Every value of a multi-valued name becomes its own pair, in adding order; the order
        // across names follows the HashMap and is not fixed.
        List keyValueList = new ArrayList();
        for (Iterator i = m_map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            Object valueOrValueList = entry.getValue();
            if (valueOrValueList != null) {
                if (valueOrValueList instanceof String) {
                    String value = (String) valueOrValueList;
                    String[] keyValue = new String[]{key, value};
                    keyValueList.add(keyValue);
                } else {
                    for (Iterator j = ((List) valueOrValueList).iterator(); j.hasNext();) {
                        String value = (String) j.next();
                        String[] keyValue = new String[]{key, value};
                        keyValueList.add(keyValue);
                    }
                }
            }
        }
        return keyValueList;
    }

    /**
     * @return a nicely formatted String, in the usual unix way.
     */
    @Override
    public String toString() {
        boolean first = true;
        StringBuffer sb = new StringBuffer();
        List keyValueList = getKeyValuePairs();
        for (Iterator i = keyValueList.iterator(); i.hasNext();) {
            String[] keyValue = (String[]) i.next();
            if (!first) {
                sb.append("\n");
            }
            first = false;
            sb.append("\t");
            sb.append(keyValue[0]);
            sb.append("=");
            sb.append(keyValue[1]);
        }
        return sb.toString();
    }

    /**
     * @return a nicely formatted String, in the usual Windows way.
     */
    public String toStringForWindows() {
        boolean first = true;
        StringBuffer sb = new StringBuffer();
        List keyValueList = getKeyValuePairs();
        for (Iterator i = keyValueList.iterator(); i.hasNext();) {
            String[] keyValue = (String[]) i.next();
            if (!first) {
                sb.append("\r\n");
            }
            first = false;
            sb.append(keyValue[0]);
            sb.append(": ");
            sb.append(keyValue[1]);
        }
        return sb.toString();
    }

    /**
     * Create object from xml.
     *
     * @param xmlNode the element of the Document to convert ... usually an Element
     * node whose name is "DocumentHeader" but a Document node (the root node) is tolerated.
     */
    static public DocumentHeader fromXmlNode(Node xmlNode) {

        Element containerElement;
        if (xmlNode.getNodeType() == Node.DOCUMENT_NODE) {
            containerElement = ((org.w3c.dom.Document) xmlNode).getDocumentElement();
        } else if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
            containerElement = (Element) xmlNode;
        } else {
            throw new FetchRuntimeException("Node is neither a Document nor an Element: '"
                    + Nodes.getNameAndType(xmlNode) + "'");
        }

        DocumentHeader documentHeader = new DocumentHeader();

        // Only Element children are read; whitespace text or comments between fields are skipped.
        for (Node child = containerElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) child;

            element.getNodeName();
            String nodeValue = Nodes.getChildTextNodeValue(element);

            // Parse key=value string into separate parts.
            int equalsLocation = nodeValue.indexOf("=");
            if (equalsLocation < 0) {
                throw new FetchRuntimeException("DocumentHeader.fromXmlNode() error: Incorrect header field encountered '"
                        + nodeValue + "'");
            } else {
                String headerName = new String(nodeValue.substring(0, equalsLocation));
                String headerValue = new String(nodeValue.substring(equalsLocation + 1));
                // Names go through put and so are lower-cased on load.
                documentHeader.put(headerName, headerValue);
            }
        }
        return documentHeader;
    }

    /**
     * Convert object to xml.
     */
    public Node toXmlNode(String nodeName, org.w3c.dom.Document xmlDoc) {
        return toXmlNode(nodeName, xmlDoc, null);
    }

    /**
     * Convert object to xml.
     *
     * @param options used to configure the xml creation process.
     */
    @Override
    public Node toXmlNode(String nodeName, org.w3c.dom.Document xmlDoc, XmlOptions options) {

        // A null name falls back to "DocumentHeader", the element name fromXmlNode expects.
        if (nodeName == null) {
            nodeName = "DocumentHeader";
        }

        Element rootNode = xmlDoc.createElement(nodeName);

        List keyValueList = getKeyValuePairs();
        for (Iterator i = keyValueList.iterator(); i.hasNext();) {
            String[] keyValue = (String[]) i.next();
            Element fieldNode = Nodes.newElement(xmlDoc, "Field",
                    keyValue[0] + "=" + keyValue[1]);
            rootNode.appendChild(fieldNode);
        }
        return rootNode;
    }
}
