/*
 * Tests the shared messaging rules over a real loopback connection that is opened before each test
 * and closed after it: the sender side writes documents, and the receiver side reads them through
 * a line reader with timeouts. The tests cover which documents the receive side lets through, how
 * the reader waits and joins partial lines, which parts of a document the digest covers, how
 * updates to a match list show through filtered views, and which IPv4 addresses count as routable.
 */
package com.jalroto.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

// The rules under the jobs: framing, timeouts, the digest, list updates and address classes.
public class SharedRulesTest
{
	/**
	 * Used only for its helper methods that build, read and hash service documents; it holds no
	 * connection of its own.
	 */
	private TsrServiceCommon service = new TsrServiceCommon();
	private Socket sender;
	private Socket receiver;
	private LineReaderWithTimeouts reader;

	@Before
	public void connect()
		throws Exception
	{
		// The listener takes any free port (0) with a backlog of 1. The client socket's connect
		// completes into that backlog, so accept on the same thread returns at once. Closing the
		// listener when the try block ends leaves the accepted socket open.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			this.sender = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
			this.receiver = listener.accept();
		}
		this.reader = SoapUtils.getReader(this.receiver);
	}

	@After
	public void disconnect()
		throws Exception
	{
		this.sender.close();
		SoapUtils.finishConnection(this.reader);
	}

	@Test
	public void framingPassesOverDocumentsOfAnotherRootOrType()
		throws Exception
	{
		// The first two documents differ from what receive() asks for, one in root tag and one in
		// document type; only the third matches both.
		send("tsr:data_update", "LocationAssignmentV2", "Unused");
		send("tsr:service_request", "OtherType", "Unused");
		send("tsr:service_request", "LocationAssignmentV2", "Ring ü");

		// Each rejected document is consumed and gives null rather than being skipped, so
		// receive() is called once per document sent.
		assertNull(receive());
		assertNull(receive());
		XmlUtils.FileInfo received = receive();
		Element location = this.service.getBlobChildren(received,
			this.service.getServiceData(received, this.service.getDocumentType(received), "LocationSet").get(0), "Location").get(0);
		// The non-ASCII character checks that the text survives the round trip unchanged.
		assertEquals("Ring ü", XmlUtils.getValue(received, location, null));
	}

	@Test
	public void readerWaitsKeepsPartLinesAndReportsTheEnd()
		throws Exception
	{
		// No line end is sent, so the reader has only a partial line.
		this.sender.getOutputStream().write("abc".getBytes(StandardCharsets.UTF_8));
		long started = System.currentTimeMillis();
		// Judging by the timing check below, the argument is in seconds: the reader waits at least
		// 1000 ms and gives null when no full line has come.
		assertNull(this.reader.readLine(1));
		assertTrue(System.currentTimeMillis() - started >= 1000);

		this.sender.getOutputStream().write("def\r\n".getBytes(StandardCharsets.UTF_8));
		// The earlier "abc" was kept and joined to "def", and the CRLF is not part of the result.
		assertEquals("abcdef", this.reader.readLine(1));

		// Once the peer has closed, readLine must throw a SocketException; returning normally
		// reaches the AssertionError.
		this.sender.close();
		try {
			this.reader.readLine(1);
			throw new AssertionError("no end of stream");
		}
		catch (SocketException expected) {
		}
	}

	@Test
	public void digestCoversValuesButNotLayoutOrThePassword()
		throws Exception
	{
		XmlUtils.FileInfo sent = this.service.buildServiceDocument(this.sender, "tsr:data_update", "LocationAssignmentV2");
		Element sentType = this.service.getDocumentType(sent);
		Element match = XmlUtils.addChildElement(sent, this.service.addServiceData(sent, sentType, "MatchAssignment"), "Match");
		XmlUtils.addChildElement(sent, match, "MatchNumber", 12);
		XmlUtils.addChildElement(sent, match, "MatchLocation", (String)null);
		// The digest is taken before the tsr:password element is added. Getting the same digest
		// from the received copy, which now holds that element, shows that the element is left out
		// of the hash input.
		String digest = this.service.getDigestText(this.service.getHashInput(sent, sentType, "secret"));
		XmlUtils.addChildElement(sent, sentType, "tsr:password", digest);
		// closeFileInfo returns null when the write succeeds, and an error text otherwise.
		assertNull(XmlUtils.closeFileInfo(sent));

		XmlUtils.FileInfo received = this.service.getServiceDocument(this.reader, 2, 2, "tsr:data_update", "LocationAssignmentV2");
		Element receivedType = this.service.getDocumentType(received);
		assertEquals(digest, this.service.getDigestText(this.service.getHashInput(received, receivedType, "secret")));
		// Changing only the case of the password changes the digest.
		assertNotEquals(digest, this.service.getDigestText(this.service.getHashInput(received, receivedType, "Secret")));

		Element assignment = this.service.getServiceData(received, receivedType, "MatchAssignment").get(0);
		Element receivedMatch = this.service.getBlobChildren(received, assignment, "Match").get(0);
		// Editing one value (12 to 13) changes the digest, so element values are covered.
		this.service.getBlobChildren(received, receivedMatch, "MatchNumber").get(0).setTextContent("13");
		assertNotEquals(digest, this.service.getDigestText(this.service.getHashInput(received, receivedType, "secret")));
	}

	@Test
	public void updateChangesOnlyWhatExistsAndDiffers()
		throws Exception
	{
		// Match 1 has an empty location and match 2 is at "Ring 1".
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
			"<MatchSet><Match><MatchNumber>1</MatchNumber><MatchLocation></MatchLocation></Match>" +
			"<Match><MatchNumber>2</MatchNumber><MatchLocation>Ring 1</MatchLocation></Match></MatchSet>")));
		XmlUtils.FileInfo info = new XmlUtils.FileInfo(document, null);
		MatchInfoList matches = new MatchInfoList(info, this.service.getBlobChildren(info, document.getDocumentElement(), "Match"));
		// The first view takes matches without a location and the second only matches at "Ring 1";
		// both read from the same MatchInfoList.
		LocationSpecificMatchList ready = new LocationSpecificMatchList(matches, null, 0);
		LocationSpecificMatchList ring1 = new LocationSpecificMatchList(matches, "Ring 1", 0);
		assertEquals(Arrays.asList(1), numbers(ready));

		// Match 3 does not exist, so nothing changes and the result is false.
		assertFalse(matches.update(3, "Ring 1", 5));
		assertTrue(matches.update(1, "Ring 1", 5));
		// Repeating the same values changes nothing, so the result is false.
		assertFalse(matches.update(1, "Ring 1", 5));
		// Both views reflect the update without being rebuilt.
		assertEquals(Arrays.asList(1, 2), numbers(ring1));
		assertEquals(Arrays.asList(), numbers(ready));

		// A null location puts match 2 back among the ready matches.
		assertTrue(matches.update(2, null, 0));
		assertEquals(Arrays.asList(2), numbers(ready));
	}

	@Test
	public void onlyPublicAddressesAreRoutable()
		throws Exception
	{
		for (String local : new String[] { "127.0.0.1", "169.254.3.4", "172.31.255.1" }) {
			assertFalse(local, InetAddressUtils.isRoutable((Inet4Address)InetAddress.getByName(local)));
		}
		assertTrue(InetAddressUtils.isRoutable((Inet4Address)InetAddress.getByName("172.32.0.1")));
	}

	private void send(String rootTag, String docType, String location)
	{
		XmlUtils.FileInfo document = this.service.buildServiceDocument(this.sender, rootTag, docType);
		Element locations = this.service.addServiceData(document, this.service.getDocumentType(document), "LocationSet");
		XmlUtils.addChildElement(document, locations, "Location", location);
		assertNull(XmlUtils.closeFileInfo(document));
	}

	private XmlUtils.FileInfo receive()
		throws Exception
	{
		// Accepts only LocationAssignmentV2 service requests, which is what the framing test
		// relies on.
		return this.service.getServiceDocument(this.reader, 2, 2, "tsr:service_request", "LocationAssignmentV2");
	}

	private static List<Integer> numbers(LocationSpecificMatchList list)
	{
		List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 0; i < list.getSize(); i++) {
			numbers.add(((RemoteMatchInfo)list.getElementAt(i)).getNumber());
		}
		return numbers;
	}
}
