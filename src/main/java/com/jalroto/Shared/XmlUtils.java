/*
 * Creates and reads DOM elements for a document paired with an optional socket, and sends such a
 * document over its socket. FileInfo carries the pair, addChildElement builds content and getValue
 * reads it. closeFileInfo writes the whole document once and then detaches the socket.
 */
package com.jalroto.Shared;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtils
{
	public static class FileInfo
	{
		Document document;
		/**
		 * Where closeFileInfo writes the document; null for one read from a socket.
		 */
		Socket destination;

		FileInfo(Document document, Socket destination)
		{
			this.document = document;
			this.destination = destination;
		}
	}

	public static Element addChildElement(FileInfo info, Element parent, String name)
	{
		Element child = info.document.createElement(name);
		parent.appendChild(child);

		return child;
	}

	public static Element addChildElement(FileInfo info, Element parent, String name, String value)
	{
		Element child = addChildElement(info, parent, name);

		if (value != null) {
			// A null value leaves the element empty rather than adding text.
			child.setTextContent(value);
		}

		return child;
	}

	public static Element addChildElement(FileInfo info, Element parent, String name, int value)
	{
		return addChildElement(info, parent, name, Integer.toString(value));
	}

	public static Element addChildElement(FileInfo info, Element parent, String name, long value)
	{
		return addChildElement(info, parent, name, Long.toString(value));
	}

	public static String getValue(FileInfo info, Element element, String defaultValue)
	{
		// The text of all descendants, joined. A whitespace-only value is returned as is; only an
		// empty one falls back to the default.
		String value = element.getTextContent();

		if ((value == null) || (value.length() == 0)) {
			return defaultValue;
		}

		return value;
	}

	public static String closeFileInfo(FileInfo info)
	{
		if ((info == null) || (info.destination == null)) {
			// Null is returned both here and on success, so only a non-null result signals a
			// failure.
			return null;
		}

		try
		{
			Transformer writer = TransformerFactory.newInstance().newTransformer();
			writer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			writer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter text = new StringWriter();
			writer.transform(new DOMSource(info.document), new StreamResult(text));

			// The reader takes the line that closes the root as the end of the document.
			byte[] data = (text.toString().trim() + "\n").getBytes(StandardCharsets.UTF_8);

			// Locking on the socket keeps two documents written to it from interleaving, as long
			// as every writer locks on the same socket.
			synchronized (info.destination)
			{
				OutputStream out = info.destination.getOutputStream();
				out.write(data);
				out.flush();
			}

			return null;
		}
		catch (Exception e) {
			// On failure, the exception's text is returned for the caller to report.
			return e.toString();
		}
		finally {
			// Cleared even after a failure, so a second call sends nothing and returns null.
			info.destination = null;
		}
	}
}
