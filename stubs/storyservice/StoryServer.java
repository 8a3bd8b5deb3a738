/*
 * Stand-in for the app's story service (an ASP.NET SOAP service, KidsStories/Service1.asmx), which
 * can't be had here. It answers the three operations the app calls, from a data folder read anew
 * on each request. The folder holds one folder for each app id the service knows, named by it:
 * events.txt (one event a line, see stubs/data/STORIES/events.txt) and the attachment files beside
 * it. Start it alone with: java stubs/storyservice/StoryServer.java PORT DATA_FOLDER
 */
package storyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StoryServer {
	public static final String PATH = "/KidsStories/Service1.asmx";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Story service on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	/** Starts serving data on 127.0.0.1:port (0 for a free port); stop it with stop(0). */
	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> handle(exchange, data));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File data) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element operation = child(child(envelope, "Body"), null);
			String name = operation.getLocalName();
			String appId = param(operation, name.equals("GetAttachmentByID") ? "APPID" : "AppId");
			File app = new File(data, appId);
			if (!appId.matches("\\w+") || !app.isDirectory()) {
				throw new IllegalArgumentException("Unknown app " + appId);
			}
			StringBuilder result = new StringBuilder();
			if (name.equals("GetEventList") || name.equals("GetAllEvents")) {
				Date since = name.equals("GetEventList") ? parseDate(param(operation, "lastUpdatedTime")) : null;
				for (String[] event : events(app)) {
					if (since == null || parseDate(event[5]).after(since)) {
						result.append(eventXml(event));
					}
				}
			} else if (name.equals("GetAttachmentByID")) {
				result.append(attachmentXml(app, param(operation, "AttachmentID")));
			} else {
				throw new IllegalArgumentException("Unknown operation " + name);
			}
			body = "<" + name + "Response xmlns=\"" + operation.getNamespaceURI() + "\"><" + name + "Result>"
					+ result + "</" + name + "Result></" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static String eventXml(String[] event) {
		String[] attachments = attachments(event);
		StringBuilder xml = new StringBuilder("<Event>").append(element("EventId", event[0]))
				.append(element("EventName", event[1])).append(element("EventDescription", event[2]))
				.append(element("StartDate", event[3])).append(element("EndDate", event[4]))
				.append(element("LastUpdatedTime", event[5]))
				.append(element("HasAttachment", String.valueOf(attachments.length > 0)));
		if (attachments.length > 0) {
			xml.append("<attachments>");
			for (String attachment : attachments) {
				String[] idAndFile = attachment.split(":", 2);
				xml.append("<Attachment>").append(element("Event_ID", event[0]))
						.append(element("Attachment_ID", idAndFile[0])).append(nameAndType(idAndFile[1]))
						.append(element("IsActive", "true")).append("</Attachment>");
			}
			xml.append("</attachments>");
		}
		return xml.append("</Event>").toString();
	}

	private static String attachmentXml(File data, String id) throws IOException {
		for (String[] event : events(data)) {
			for (String attachment : attachments(event)) {
				String[] idAndFile = attachment.split(":", 2);
				if (idAndFile[0].equals(id)) {
					byte[] bytes = Files.readAllBytes(new File(data, idAndFile[1]).toPath());
					return element("Attachment_ID", id) + nameAndType(idAndFile[1])
							+ element("Attachement_Data", Base64.getEncoder().encodeToString(bytes));
				}
			}
		}
		throw new IllegalArgumentException("No attachment " + id);
	}

	/** The lines of events.txt, but comments: EventId|EventName|EventDescription|StartDate|EndDate|LastUpdatedTime|attachments */
	private static List<String[]> events(File data) throws IOException {
		List<String[]> events = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(data, "events.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] event = line.split("\\|", -1);
			if (!line.startsWith("#") && event.length >= 6) {
				events.add(event);
			}
		}
		return events;
	}

	/** The event's attachments, each ID:file, the file beside events.txt. */
	private static String[] attachments(String[] event) {
		return event.length > 6 && !event[6].isBlank() ? event[6].trim().split("\\s+") : new String[0];
	}

	/** "lion.txt" gives the name "lion" and the type ".txt". */
	private static String nameAndType(String file) {
		int dot = file.lastIndexOf('.');
		return dot < 0 ? element("Attachment_Name", file) + element("Attchment_Type", "")
				: element("Attachment_Name", file.substring(0, dot)) + element("Attchment_Type", file.substring(dot));
	}

	/** MM/dd/yyyy HH:mm:ss or MM/dd/yyyy; null for empty text. */
	private static Date parseDate(String text) throws ParseException {
		if (text.isBlank()) {
			return null;
		}
		try {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(text.trim());
		} catch (ParseException e) {
			return new SimpleDateFormat("MM/dd/yyyy").parse(text.trim());
		}
	}

	private static String param(Element operation, String name) {
		Element param = child(operation, name);
		return param == null ? "" : param.getTextContent();
	}

	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
