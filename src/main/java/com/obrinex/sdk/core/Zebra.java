/*
 * Holds one zebra message as attributes plus an ordered map of named keys. toXML writes it as one
 * line of escaped XML, and ParseZEBRAMessage reads such text back into a fresh object. escape and
 * the parser's entity handling undo each other, so a value with markup or line breaks survives the
 * round trip. The static address field is shared by all instances and, being static, is not
 * serialized with them.
 */
package com.obrinex.sdk.core;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML message exchanged with the CLS and ZS servers, written on one line:
 * <zebra username=".." service=".." partner=".." type="event type" error_code="0"><key name="k">v</key></zebra>.
 * error_code appears only on replies, as the result of the request they answer.
 */
public class Zebra implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The caller's P2P address list of the latest incoming call, shared by all zebras.
	 */
	private static String globalP2PAddress = null;

	/**
	 * These start empty, so toXML writes each attribute even when it was never set, as an empty
	 * value; errorCode starts null and is then left out.
	 */
	private String username = "";
	private String service = "";
	private String partner = "";
	private String eventType = "";
	private String errorCode = null;
	/**
	 * A LinkedHashMap keeps the keys in insertion order in the XML; setting an existing key
	 * replaces its value in the same position.
	 */
	private Map<String, String> eventKeyValues = new LinkedHashMap<String, String>();

	public Zebra() {
	}

	public Zebra(String username, String service, String eventType) {
		this.username = username;
		this.service = service;
		this.eventType = eventType;
	}

	public static String getGlobalP2PAddressfromZebra() {
		return globalP2PAddress;
	}

	public static void setGlobalP2PAddressfromZebra(String address) {
		globalP2PAddress = address;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getEventType() {
		return eventType;
	}

	public void setZEventKeyValue(String key, String value) {
		eventKeyValues.put(key, value);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getZEventKeyValue(String key) {
		return eventKeyValues.get(key);
	}

	/**
	 * For new Zebra("bob", "obrinex", "zenonwake") with key a set to 1 this gives <zebra
	 * username="bob" service="obrinex" partner="" type="zenonwake"><key name="a">1</key></zebra>.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder("<zebra");
		appendAttribute(sb, "username", username);
		appendAttribute(sb, "service", service);
		appendAttribute(sb, "partner", partner);
		appendAttribute(sb, "type", eventType);
		if (errorCode != null) {
			appendAttribute(sb, "error_code", errorCode);
		}
		sb.append(">");
		for (Map.Entry<String, String> entry : eventKeyValues.entrySet()) {
			sb.append("<key");
			appendAttribute(sb, "name", entry.getKey());
			sb.append(">").append(escape(entry.getValue())).append("</key>");
		}
		return sb.append("</zebra>").toString();
	}

	/**
	 * Reads a zebra, with or without an XML declaration in front, into a new Zebra; this one is
	 * left as it is. Returns null when the text is no zebra.
	 */
	public Zebra ParseZEBRAMessage(String text) {
		if (text == null) {
			return null;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With doctype declarations refused, any text that carries one fails to parse and
			// yields null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.trim().getBytes("UTF-8"))).getDocumentElement();
			if (!root.getTagName().equals("zebra")) {
				return null;
			}
			// DOM reads a missing attribute as an empty string, so absent fields end up equal to
			// the defaults.
			Zebra zebra = new Zebra(root.getAttribute("username"), root.getAttribute("service"), root.getAttribute("type"));
			zebra.partner = root.getAttribute("partner");
			if (root.hasAttribute("error_code")) {
				zebra.errorCode = root.getAttribute("error_code");
			}
			// Key elements are found at any depth, a repeated name keeps its last value, and
			// getTextContent turns entities back into the original characters.
			NodeList keys = root.getElementsByTagName("key");
			for (int i = 0; i < keys.getLength(); i++) {
				Node key = keys.item(i);
				zebra.setZEventKeyValue(((Element) key).getAttribute("name"), key.getTextContent());
			}
			return zebra;
		} catch (Exception e) {
			Logger.debug("Not a zebra: " + text);
			return null;
		}
	}

	private static void appendAttribute(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}

	/**
	 * Escapes markup and line breaks, so that a zebra always stays on one line.
	 */
	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		// The & is replaced first so that the ampersands of the later entities are not escaped
		// again: "a<b" becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;");
	}
}
