/*
 * Parses XML from a string, file or reader into a JDOM tree, keeps that document and its root
 * element, finds the first element below the root that carries a given attribute value, and writes
 * a document back out as a string. Instances come only from the static build methods, which all
 * reach the private constructor that sets up the SAX parser and parses at once. The search works
 * from root while toXmlString() works from jdomDoc, and each setter changes only its own field.
 */
package com.alvavia.xpush.xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XPushXmlDocument {
    
    private SAXBuilder builder;
    private Document jdomDoc;
    private Element root;

    /**
     * Parsing happens here, so a malformed document surfaces as JDOMException from every build
     * method and no half-built instance is returned.
     */
    private XPushXmlDocument(Reader reader) throws JDOMException, IOException {
        this.builder = new SAXBuilder();
        // do not resolve external entities or load external DTDs
        this.builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        this.builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        this.builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        this.jdomDoc = this.builder.build(reader);
        this.root = this.jdomDoc.getRootElement();
    }
    
    public static XPushXmlDocument build(String xmlstr) throws JDOMException, IOException {
        return XPushXmlDocument.build(new StringReader(xmlstr));
    }

    public static XPushXmlDocument build(File file) throws JDOMException, IOException {
        // FileReader decodes with the platform default charset, not with any encoding named in the
        // XML declaration.
        return XPushXmlDocument.build(new FileReader(file));
    }

    public static XPushXmlDocument build(Reader reader) throws JDOMException, IOException {
        return new XPushXmlDocument(reader);
    }

    public Element retrieveElementByAttribute(String attrName, String attrValue) {
        return retrieveElementByAttribute(root, attrName, attrValue);
    }

    @SuppressWarnings("unchecked")
    public Element retrieveElementByAttribute(Element element, String attrName, String attrValue) {
        for (Element child:(List<Element>)element.getChildren()) {
            // Elements without attributes skip the test but are still searched below.
            if (child.hasAttributes() == true) {
                Attribute attr = child.getAttribute(attrName);
                if (attr != null && attr.getValue().equals(attrValue) == true) {
                    return child;
                }
            }
            Element elem = retrieveElementByAttribute(child, attrName, attrValue);
            if (elem != null) {
                return elem;
            }
        }
        return null;
    }

    public String toXmlString() throws IOException {
        return toXmlString(jdomDoc);
    }

    public String toXmlString(Document doc) throws IOException {
        XMLOutputter outputter = new XMLOutputter();
        // Raw format writes whitespace as parsed and adds no indentation.
        Format format = Format.getRawFormat();
        format.setOmitDeclaration(true); // XML Header 제거, <?version="1.0" ?>
        outputter.setFormat(format);
        
        StringWriter sWriter = new StringWriter();
        outputter.output(doc, sWriter);
        
        return sWriter.toString();
    }

    /**
     * Returns the jdomDoc.
     * @return Document
     */
    public Document getJdomDoc() {
        return jdomDoc;
    }

    /**
     * Sets the jdomDoc.
     * @param jdomDoc The jdomDoc to set
     */
    public void setJdomDoc(Document jdomDoc) {
        this.jdomDoc = jdomDoc;
    }

    /**
     * Returns the root.
     * @return Element
     */
    public Element getRoot() {
        return root;
    }

    /**
     * Sets the root.
     * @param root The root to set
     */
    public void setRoot(Element root) {
        this.root = root;
    }

}
