/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (see org.ksoap2.SoapEnvelope): writes the
 * request body as SOAP 1.1 XML and reads the reply into SoapObjects or a SoapFault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Nothing here reads dotNet, so write() gives the same XML whatever it holds, unlike ksoap2,
     * where it changes how the body is serialized.
     */
    public boolean dotNet;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The reply's first value: its result text, or a SoapObject for a list. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        // A reply with several properties gives only the first here, while ksoap2 returns them all
        // in a Vector.
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /** The request as a SOAP 1.1 envelope. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>");
        xml.append('<').append(bodyOut.name).append(" xmlns=\"").append(bodyOut.namespace).append("\">");
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            String field = bodyOut.propertyNames.get(i);
            xml.append('<').append(field).append('>').append(escape(String.valueOf(bodyOut.getProperty(i))))
                    .append("</").append(field).append('>');
        }
        return xml.append("</").append(bodyOut.name).append("></v:Body></v:Envelope>").toString();
    }

    /** Reads a reply envelope into bodyIn. */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        Element content = firstChild(body);
        if ("Fault".equals(content.getLocalName())) {
            Node faultstring = content.getElementsByTagName("faultstring").item(0);
            bodyIn = new SoapFault(faultstring == null ? "" : faultstring.getTextContent());
        } else {
            bodyIn = read(content);
        }
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            Object value;
            if (firstChild(child) != null) {
                value = read(child);
            } else if (child.getTextContent().isEmpty()) {
                value = new SoapObject(child.getNamespaceURI(), "anyType");
            } else {
                // Text comes back as a String here, where ksoap2 gives a SoapPrimitive.
                value = child.getTextContent();
            }
            object.addProperty(child.getLocalName(), value);
        }
        return object;
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        return child == null || child instanceof Element ? (Element) child : nextSibling(child);
    }

    private static Element nextSibling(Node node) {
        Node next = node.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
