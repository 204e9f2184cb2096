/*
 * Small replacement for bitoflife.chatterbean.json.XML from the ChatterBean AIML library, written
 * for this project: turns the XML answers of AliceBot.respondXml into JSON.
 */
package bitoflife.chatterbean.json;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML to JSON conversion.
 */
public class XML {
	/**
	 * Converts XML text, which may hold several top-level elements, into one object. Each element
	 * becomes a key: an element with neither attributes nor child elements gives its trimmed text
	 * (always a string, "" when empty), any other element an object of its attributes and child
	 * elements, plus its trimmed text under "content". A name that occurs more than once in the
	 * same parent gives an array in document order. An empty string gives an empty object.
	 * For example {@code <msgs><msg>Hi</msg><alicekm><type>faq</type><id>7</id></alicekm></msgs>}
	 * gives {"msgs":{"msg":"Hi","alicekm":{"type":"faq","id":"7"}}}.
	 */
	public static JSONObject toJSONObject(String string) throws JSONException {
		String body = string.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<root>" + body + "</root>"))).getDocumentElement();
		} catch (Exception e) {
			throw new JSONException("Not XML: " + e.getMessage());
		}
		JSONObject json = new JSONObject();
		putContent(json, root);
		return json;
	}

	/** Adds the attributes, child elements and trimmed text of element to json. */
	private static void putContent(JSONObject json, Element element) throws JSONException {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			json.accumulate(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				json.accumulate(child.getNodeName(), toValue((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		String content = text.toString().trim();
		if (content.length() > 0) {
			json.accumulate("content", content);
		}
	}

	/** The trimmed text of a plain element, or an object for one with attributes or children. */
	private static Object toValue(Element element) throws JSONException {
		boolean plain = !element.hasAttributes();
		for (Node child = element.getFirstChild(); plain && child != null; child = child.getNextSibling()) {
			plain = child.getNodeType() != Node.ELEMENT_NODE;
		}
		if (plain) {
			return element.getTextContent().trim();
		}
		JSONObject json = new JSONObject();
		putContent(json, element);
		return json;
	}
}
