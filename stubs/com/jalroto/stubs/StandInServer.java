// A plain stand-in for the tournament server, a host program that can't be had here. It serves
// LocationAssignmentV2 clients from a data file on this machine's loopback address, so that the
// program can be run and tested. It is not the real server.
package com.jalroto.stubs;

import com.jalroto.Shared.LineReaderWithTimeouts;
import com.jalroto.Shared.SoapUtils;
import com.jalroto.Shared.TsrServiceCommon;
import com.jalroto.Shared.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandInServer
	extends TsrServiceCommon
{
	private static final String TYPE = "LocationAssignmentV2";

	private String password;
	/**
	 * The tournament: LocationSet, MatchSet and Officials blocks; null when the file could not be read.
	 */
	private Document data;
	private Vector<Socket> clients = new Vector<Socket>();

	public StandInServer(String password, String dataFile)
	{
		this.password = password;

		try {
			this.data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile));
		}
		catch (Exception e) {
			System.out.println("Could not read " + dataFile + ": " + e);
		}
	}

	/**
	 * Listens on the loopback address (port 0: any free port) and returns the port.
	 */
	public int start(int port)
		throws IOException
	{
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true)
			{
				try
				{
					Socket link = listener.accept();
					new Thread(() -> serveClient(link)).start();
				}
				catch (IOException ioe) {
					System.out.println("Accept failed: " + ioe);
				}
			}
		}).start();
		System.out.println("Stand-in server listening on " + listener.getLocalSocketAddress());

		return listener.getLocalPort();
	}

	private void serveClient(Socket link)
	{
		LineReaderWithTimeouts reader = SoapUtils.getReader(link);
		System.out.println("Client connected from " + link.getRemoteSocketAddress());

		try
		{
			XmlUtils.FileInfo request = getServiceDocument(reader, 2, 60, "tsr:service_request", TYPE);

			if ((request == null) || (!respond(link, request)))
			{
				SoapUtils.finishConnection(reader);
				return;
			}

			while (true)
			{
				XmlUtils.FileInfo update = getServiceDocument(reader, 2, 24 * 3600, "tsr:data_update", TYPE);

				if ((update != null) && (isSigned(update))) {
					applyUpdate(link, update);
				}
				else if (update != null) {
					System.out.println("Update with a wrong password ignored");
				}
			}
		}
		catch (SocketException se)
		{
			synchronized (this) {
				this.clients.remove(link);
			}

			SoapUtils.finishConnection(reader);
			System.out.println("Client " + link.getRemoteSocketAddress() + " gone");
		}
	}

	private boolean isSigned(XmlUtils.FileInfo document)
	{
		Element docType = getDocumentType(document);
		Vector<Element> given = getBlobChildren(document, docType, "tsr:password");
		String expected = getDigestText(getHashInput(document, docType, this.password));

		return (given.size() == 1) && (expected.equals(XmlUtils.getValue(document, given.get(0), null)));
	}

	/**
	 * Holds the lock until the response is written, so that no update reaches the client before it.
	 */
	private synchronized boolean respond(Socket link, XmlUtils.FileInfo request)
	{
		String status = (!isSigned(request)) ? "BadPassword" : (this.data == null) ? "Unavailable" : "OK";
		XmlUtils.FileInfo response = buildServiceDocument(link, "tsr:service_response", TYPE);
		Element docType = getDocumentType(response);
		XmlUtils.addChildElement(response, docType, "tsr:status", status);

		if (status == "OK")
		{
			Vector<Element> blocks = getBlobChildren(null, this.data.getDocumentElement(), null);

			for (int i = 0; i < blocks.size(); i++) {
				docType.appendChild(docType.getOwnerDocument().importNode(blocks.get(i), true));
			}

			this.clients.add(link);
		}

		System.out.println("Connection request answered " + status);
		String error = XmlUtils.closeFileInfo(response);

		return (status == "OK") && (error == null);
	}

	private synchronized void applyUpdate(Socket from, XmlUtils.FileInfo update)
	{
		Element docType = getDocumentType(update);
		Vector<Element> blocks = getServiceData(update, docType, "MatchAssignment");
		Element matchSet = getBlobChildren(null, this.data.getDocumentElement(), "MatchSet").get(0);
		Vector<Element> matches = getBlobChildren(null, matchSet, "Match");

		for (int i = 0; i < blocks.size(); i++)
		{
			for (Element assignment : getBlobChildren(update, blocks.get(i), "Match"))
			{
				String number = value(update, assignment, "MatchNumber");
				String location = value(update, assignment, "MatchLocation");

				for (Element match : matches)
				{
					if (number.equals(value(null, match, "MatchNumber")))
					{
						setValue(match, "MatchLocation", location);
						setValue(match, "CardSent", value(update, assignment, "CardSent"));
						System.out.println("match " + number + (location.length() == 0 ? " back to ready" : " sent to " + location));
						passOn(from, match);
					}
				}
			}
		}
	}

	private void passOn(Socket from, Element match)
	{
		for (Socket link : this.clients)
		{
			if (link != from)
			{
				XmlUtils.FileInfo update = buildServiceDocument(link, "tsr:data_update", TYPE);

				if (update != null)
				{
					Element matchSet = addServiceData(update, getDocumentType(update), "MatchSet");
					matchSet.appendChild(matchSet.getOwnerDocument().importNode(match, true));
					XmlUtils.closeFileInfo(update);
				}
			}
		}
	}

	private String value(XmlUtils.FileInfo document, Element match, String name)
	{
		Vector<Element> found = getBlobChildren(document, match, name);

		return (found.size() == 0) ? "" : XmlUtils.getValue(document, found.get(0), "");
	}

	private void setValue(Element match, String name, String value)
	{
		Vector<Element> found = getBlobChildren(null, match, name);
		Element field = (found.size() == 0) ? (Element)match.appendChild(match.getOwnerDocument().createElement(name)) : found.get(0);
		field.setTextContent(value);
	}

	/**
	 * Arguments: [port] password dataFile; the port is 12644 when it is left out.
	 */
	public static void main(String[] args)
		throws IOException
	{
		if ((args.length < 2) || (args.length > 3))
		{
			System.out.println("Usage: StandInServer [port] password dataFile");
			System.exit(1);
		}

		int port = (args.length == 3) ? Integer.parseInt(args[0]) : 12644;
		new StandInServer(args[args.length - 2], args[args.length - 1]).start(port);
	}
}
