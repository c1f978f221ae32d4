/*
 * Stand-in for the host platform's XML and string helpers: parsing and serializing XML, reading
 * a column's value from a screen's XML, the date formats, xtraParams lookup and error strings.
 */
package ibase.utility;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ibase.webitm.utility.ITMException;

public class E12GenericUtility {
	public static final String APPL_DATE_FORMAT = "dd/MM/yyyy";
	public static final String DB_DATE_FORMAT = "yyyy-MM-dd";

	public static String checkNull(String value) {
		return value == null ? "" : value.trim();
	}

	public Document parseString(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public String serializeDom(Node node) throws Exception {
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	/** The text of the first element of that name in the document; null when absent or empty. */
	public String getColumnValue(String columnName, Document dom) throws ITMException {
		NodeList nodes = dom.getElementsByTagName(columnName);
		return nodes.getLength() == 0 ? null : text(nodes.item(0));
	}

	/** The text of the child element of that name under the node; null when absent or empty. */
	public String getColumnValueFromNode(String columnName, Node node) throws ITMException {
		NodeList nodes = ((Element) node).getElementsByTagName(columnName);
		return nodes.getLength() == 0 ? null : text(nodes.item(0));
	}

	private static String text(Node node) {
		String text = node.getTextContent();
		return text == null || text.trim().length() == 0 ? null : text.trim();
	}

	/** xtraParams is key=value pairs joined by ~~; the value of the key, or "" when absent. */
	public String getValueFromXTRA_PARAMS(String xtraParams, String key) {
		if (xtraParams != null) {
			for (String pair : xtraParams.split("~~")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(key)) {
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return "";
	}

	public String getApplDateFormat() {
		return APPL_DATE_FORMAT;
	}

	public String getDBDateFormat() {
		return DB_DATE_FORMAT;
	}

	/** Reformats a date string from one pattern to another. */
	public String getValidDateString(String date, String fromFormat, String toFormat) throws ITMException {
		try {
			return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(fromFormat).parse(date.trim()));
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	/** As getValidDateString, with the time of day kept: yields a Timestamp.valueOf string. */
	public String getValidDateTimeString(String date, String fromFormat, String toFormat) throws ITMException {
		try {
			String text = date.trim();
			String pattern = text.length() > fromFormat.length() ? fromFormat + " HH:mm:ss" : fromFormat;
			return new SimpleDateFormat(toFormat + " HH:mm:ss").format(new SimpleDateFormat(pattern).parse(text)) + ".0";
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	/** The platform's message XML for an exception caught in a bean. */
	public String createErrorString(Exception e) {
		String message = String.valueOf(e.getMessage()).replace("]]>", "]] >");
		return "<?xml version=\"1.0\"?><Root><Errors><error id=\"EXCEPTION\" type=\"E\"><message><![CDATA["
				+ e.getClass().getSimpleName() + "]]></message><description><![CDATA[" + message
				+ "]]></description><type>E</type><trace><![CDATA[" + message + "]]></trace></error></Errors></Root>";
	}
}
