/*
 * Builds, reads and checks the XML messages of a line-based service. In each message, the first
 * child element of the root names the document type and holds the data. Outgoing documents are
 * created bound to a socket, for XmlUtils.closeFileInfo to send. Incoming ones are gathered line
 * by line from a LineReaderWithTimeouts, parsed, and kept only when the root and type names match
 * what the caller expects. Hashing helpers turn a document's contents plus a password into a
 * SHA-256 hex digest.
 */
package com.jalroto.Shared;

import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TsrServiceCommon
{
	private static final String PASSWORD_TAG = "tsr:password";

	protected XmlUtils.FileInfo buildServiceDocument(Socket link, String rootTag, String docType)
	{
		if ((link == null) || (link.isClosed())) {
			return null;
		}

		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(rootTag);
			document.appendChild(root);
			// The type element is the root's only child, which getDocumentType later finds as its
			// first child element.
			root.appendChild(document.createElement(docType));

			return new XmlUtils.FileInfo(document, link);
		}
		catch (Exception e) {
			return null;
		}
	}

	protected Element getDocumentType(XmlUtils.FileInfo info)
	{
		Vector<Element> types = getBlobChildren(info, info.document.getDocumentElement(), null);

		return (types.size() == 0) ? null : types.get(0);
	}

	/**
	 * A document starts with the line that opens its root and ends with the line that closes it.
	 */
	protected XmlUtils.FileInfo getServiceDocument(LineReaderWithTimeouts reader, int lineSeconds,
		int waitSeconds, String rootTag, String docType)
		throws SocketException
	{
		String line;

		do
		{
			// Blank lines before the document are skipped, each waiting up to waitSeconds.
			line = reader.readLine(waitSeconds);

			if (line == null) {
				return null;
			}

			line = line.trim();
		} while (line.length() == 0);

		// The root name is the text after the opening '<' up to a space, slash or '>', so
		// "<tsr:msg a='1'>" gives tsr:msg.
		String rootName = line.substring(1).split("[\\s/>]", 2)[0];
		String rootEnd = "</" + rootName + ">";
		StringBuilder text = new StringBuilder(line);
		// A self-closing root, or a root opened and closed on one line, needs no more lines.
		boolean complete = line.endsWith("/>") || line.endsWith(rootEnd);

		while (!complete)
		{
			// Each later line gets lineSeconds. A timeout here returns null, and the lines
			// gathered so far are dropped.
			line = reader.readLine(lineSeconds);

			if (line == null) {
				return null;
			}

			text.append('\n').append(line);
			complete = line.trim().endsWith(rootEnd);
		}

		try
		{
			// The default factory is not namespace aware, so names such as tsr:status are matched
			// with their prefix as plain text.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new InputSource(new StringReader(text.toString())));
			// No destination is given, so closeFileInfo never sends a received document back.
			XmlUtils.FileInfo info = new XmlUtils.FileInfo(document, null);
			Element type = getDocumentType(info);

			if ((!rootTag.equals(document.getDocumentElement().getTagName())) || (type == null) ||
				(!docType.equals(type.getTagName()))) {
				return null;
			}

			return info;
		}
		catch (Exception e) {
			return null;
		}
	}

	protected Element addServiceData(XmlUtils.FileInfo info, Element docType, String name)
	{
		return XmlUtils.addChildElement(info, docType, name);
	}

	protected Vector<Element> getServiceData(XmlUtils.FileInfo info, Element docType, String name)
	{
		return getBlobChildren(info, docType, name);
	}

	/**
	 * With a null name, every child element is returned.
	 */
	protected Vector<Element> getBlobChildren(XmlUtils.FileInfo info, Element block, String name)
	{
		Vector<Element> children = new Vector<Element>();

		for (Node child = block.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if ((child instanceof Element) && ((name == null) || (name.equals(child.getNodeName())))) {
				children.add((Element)child);
			}
		}

		return children;
	}

	protected String getStatus(XmlUtils.FileInfo info, Element docType)
	{
		Vector<Element> status = getBlobChildren(info, docType, "tsr:status");

		if (status.size() == 0) {
			return null;
		}

		String value = XmlUtils.getValue(info, status.get(0), null);

		// Interned, so a status can be compared with == against string literals.
		return (value == null) ? null : value.intern();
	}

	/**
	 * The element names and values under the document type, less the password element, then the
	 * password. White space between elements is layout and is left out.
	 */
	protected String getHashInput(XmlUtils.FileInfo info, Element docType, String password)
	{
		if ((docType == null) || (password == null)) {
			return null;
		}

		StringBuilder text = new StringBuilder();
		// For children A holding 1, tsr:password, and B holding C with 2, and the password pw, the
		// text is A=1;B=C=2;;pw.
		appendHashInput(docType, text);

		return text.append(password).toString();
	}

	protected String getDigestText(String hashInput)
	{
		if (hashInput == null) {
			return null;
		}

		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(hashInput.getBytes(StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder();

			for (int i = 0; i < digest.length; i++) {
				// Each byte gives two lower-case hex digits, with a negative one such as -1
				// printed as ff, for 64 characters in all.
				text.append(String.format("%02x", digest[i]));
			}

			return text.toString();
		}
		catch (Exception e) {
			return null;
		}
	}

	protected void checkForOfficials(XmlUtils.FileInfo info, Element docType)
	{
		Vector<Element> blocks = getServiceData(info, docType, "Officials");

		for (int i = 0; i < blocks.size(); i++)
		{
			Vector<Element> officials = getBlobChildren(info, blocks.get(i), "Official");

			for (int j = 0; j < officials.size(); j++) {
				System.err.println("Official: " + XmlUtils.getValue(info, officials.get(j), ""));
			}
		}
	}

	private void appendHashInput(Element parent, StringBuilder text)
	{
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// The password element is left out at every depth, not only directly under the type.
			if ((child instanceof Element) && (!PASSWORD_TAG.equals(child.getNodeName())))
			{
				text.append(child.getNodeName()).append('=');
				appendHashInput((Element)child, text);
				text.append(';');
			}
			else if ((child.getNodeType() == Node.TEXT_NODE) && (child.getNodeValue().trim().length() > 0)) {
				text.append(child.getNodeValue());
			}
		}
	}
}
