// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data;

import com.nexacro.xapi.data.datatype.PlatformDataType;
import com.nexacro.xapi.tx.PlatformException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The XML form of PlatformData, written by saveXml/HttpPlatformResponse and
 * read by HttpPlatformRequest:
 * <pre>
 * &lt;Root&gt;&lt;Parameters&gt;&lt;Parameter id="x" type="STRING"&gt;v&lt;/Parameter&gt;&lt;/Parameters&gt;
 *   &lt;Dataset id="ds"&gt;&lt;ColumnInfo&gt;&lt;Column id="c" type="STRING" size="255"/&gt;&lt;/ColumnInfo&gt;
 *     &lt;Rows&gt;&lt;Row [type="insert|update|delete"]&gt;&lt;Col id="c"&gt;v&lt;/Col&gt;&lt;/Row&gt;&lt;/Rows&gt;&lt;/Dataset&gt;&lt;/Root&gt;
 * </pre>
 * A null value is written by leaving out its Parameter or Col element; an
 * empty element is the empty string. A Row without a type is a normal row;
 * type="delete" rows are the removed rows.
 */
final class PlatformXml {
    private PlatformXml() {
    }

    static String write(PlatformData data) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n<Parameters>\n");
        for (Variable v : data.getVariableList().all()) {
            if (v.value != null) {
                sb.append("<Parameter id=\"").append(escape(v.name)).append("\" type=\"")
                  .append(typeName(v.type)).append("\">").append(escape(v.value)).append("</Parameter>\n");
            }
        }
        sb.append("</Parameters>\n");
        for (DataSet ds : data.getDataSetList().all()) {
            sb.append("<Dataset id=\"").append(escape(ds.name)).append("\">\n<ColumnInfo>\n");
            for (int c = 0; c < ds.columnNames.size(); c++) {
                // The size attribute is always 255 in this stub, whereas the X-API writes the size
                // defined for the column.
                sb.append("<Column id=\"").append(escape(ds.columnNames.get(c))).append("\" type=\"")
                  .append(typeName(ds.columnTypes.get(c))).append("\" size=\"255\"/>\n");
            }
            sb.append("</ColumnInfo>\n<Rows>\n");
            for (int r = 0; r < ds.rows.size(); r++) {
                int type = ds.rowTypes.get(r);
                writeRow(sb, ds, ds.rows.get(r), type == DataSet.ROW_TYPE_INSERTED ? "insert"
                        : type == DataSet.ROW_TYPE_UPDATED ? "update" : null);
            }
            for (String[] removed : ds.removedRows) {
                writeRow(sb, ds, removed, "delete");
            }
            sb.append("</Rows>\n</Dataset>\n");
        }
        sb.append("</Root>\n");
        return sb.toString();
    }

    private static void writeRow(StringBuilder sb, DataSet ds, String[] values, String type) {
        sb.append(type == null ? "<Row>" : "<Row type=\"" + type + "\">");
        for (int c = 0; c < values.length; c++) {
            if (values[c] != null) {
                sb.append("<Col id=\"").append(escape(ds.columnNames.get(c))).append("\">")
                  .append(escape(values[c])).append("</Col>");
            }
        }
        sb.append("</Row>\n");
    }

    private static String typeName(PlatformDataType type) {
        return (type == null ? PlatformDataType.STRING : type).name();
    }

    /** Escapes markup and CR; characters XML 1.0 does not allow become U+FFFD. */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                case '\n': sb.append(ch); break;
                default:
                    boolean surrogatePair = Character.isHighSurrogate(ch) && i + 1 < s.length()
                            && Character.isLowSurrogate(s.charAt(i + 1));
                    if (surrogatePair) {
                        sb.append(ch).append(s.charAt(++i));
                    } else if (ch < 0x20 || Character.isSurrogate(ch) || ch == 0xFFFE || ch == 0xFFFF) {
                        sb.append('\uFFFD');
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    static PlatformData read(InputStream in) throws PlatformException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // throw on fatal errors, print nothing
            root = b.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new PlatformException("cannot parse platform XML: " + e, e);
        }
        if (!"Root".equals(name(root))) {
            throw new PlatformException("platform XML root is <" + root.getNodeName() + ">, not <Root>");
        }
        PlatformData data = new PlatformData();
        for (Element part : children(root, null)) {
            if ("Parameters".equals(name(part))) {
                for (Element p : children(part, "Parameter")) {
                    // Every Parameter is read as a STRING variable and its type attribute is
                    // ignored, unlike the X-API, which reads the declared type.
                    data.addVariable(Variable.createVariable(p.getAttribute("id"), p.getTextContent()));
                }
            } else if ("Dataset".equals(name(part))) {
                data.addDataSet(readDataSet(part));
            }
        }
        return data;
    }

    private static DataSet readDataSet(Element el) throws PlatformException {
        DataSet ds = new DataSet();
        ds.setName(el.getAttribute("id"));
        for (Element info : children(el, "ColumnInfo")) {
            for (Element col : children(info, "Column")) {
                // Every column is read as STRING and its type and size attributes are ignored,
                // unlike the X-API, which keeps the declared column type.
                ds.addColumn(col.getAttribute("id"), PlatformDataType.STRING);
            }
        }
        for (Element rowsEl : children(el, "Rows")) {
            for (Element rowEl : children(rowsEl, "Row")) {
                String type = rowEl.getAttribute("type");
                String[] values = new String[ds.columnNames.size()];
                for (Element c : children(rowEl, "Col")) {
                    int col = ds.columnNames.indexOf(c.getAttribute("id"));
                    if (col < 0) {
                        throw new PlatformException("Dataset " + ds.name + " has no column " + c.getAttribute("id"));
                    }
                    values[col] = c.getTextContent();
                }
                if ("delete".equalsIgnoreCase(type)) {
                    ds.removedRows.add(values);
                } else {
                    int r = ds.addRow("insert".equalsIgnoreCase(type) ? DataSet.ROW_TYPE_INSERTED
                            : "update".equalsIgnoreCase(type) ? DataSet.ROW_TYPE_UPDATED : DataSet.ROW_TYPE_NORMAL);
                    ds.rows.set(r, values);
                }
            }
        }
        return ds;
    }

    /** Element name without any namespace prefix. */
    private static String name(Node n) {
        String s = n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(name(n)))) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
