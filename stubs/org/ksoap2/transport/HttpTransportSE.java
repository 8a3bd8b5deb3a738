/*
 * Stand-in for the ksoap2 SOAP client library, which the registries here don't serve: only the
 * members the app calls, written from its calls. It does real HTTP through HttpURLConnection, so
 * the standard http.proxyHost / http.proxyPort settings apply.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Sends a SOAP 1.1 request over HTTP and reads the reply into the envelope's bodyIn. */
public class HttpTransportSE {
	/**
	 * The SOAP 1.1 namespace is written whatever the envelope's version, while ksoap2 takes the
	 * namespace from the version.
	 */
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * POSTs the envelope's bodyOut to the URL and puts the reply's body element in bodyIn.
	 * @throws IOException for an HTTP error, a SOAP fault or a reply that isn't SOAP
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(requestXml(envelope).getBytes("UTF-8"));
		out.close();

		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		Element body = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			body = firstChildElement(firstChildElement(root, "Body"), null);
		} catch (Exception e) {
			// not SOAP: reported below from the status
		} finally {
			if (in != null) {
				in.close();
			}
		}
		if (body != null && "Fault".equals(localName(body))) {
			Element reason = firstChildElement(body, "faultstring");
			throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
		}
		if (status >= 400 || body == null) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		envelope.bodyIn = toSoapObject(body);
	}

	private static String requestXml(SoapEnvelope envelope) {
		SoapObject request = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope
				&& ((SoapSerializationEnvelope) envelope).dotNet;
		// .NET wants the parameters in the operation's namespace; otherwise only the operation is.
		String operation = dotNet ? request.getName() : "n0:" + request.getName();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"><soap:Body>")
				.append('<').append(operation).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			xml.append('<').append(request.getPropertyName(i)).append('>')
					.append(value == null ? "" : escape(value.toString()))
					.append("</").append(request.getPropertyName(i)).append('>');
		}
		return xml.append("</").append(operation).append("></soap:Body></soap:Envelope>").toString();
	}

	/**
	 * An element with child elements becomes a SoapObject, a text element its text, an empty one an
	 * empty SoapObject.
	 */
	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), localName(element));
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				Element property = (Element) child;
				String text = property.getTextContent();
				boolean isText = firstChildElement(property, null) == null && text.length() > 0;
				// Text elements stay Strings in this stub, while ksoap2 gives a SoapPrimitive for
				// them, so code that casts such a value to SoapPrimitive fails here.
				object.addProperty(localName(property), isText ? text : toSoapObject(property));
			}
		}
		return object;
	}

	/** @return the first child element of that local name (any, for null), or null */
	private static Element firstChildElement(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (name == null || name.equals(localName(child)))) {
				return (Element) child;
			}
		}
		return null;
	}

	private static String localName(Node node) {
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
