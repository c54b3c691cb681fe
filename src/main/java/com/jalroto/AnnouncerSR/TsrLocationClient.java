/*
 * Connects an announcer app to the TSR service over a socket and keeps a local copy of all matches
 * in step with it. The constructor sends a service request signed with the password and waits for
 * the reply. On success it builds the location list and the MatchInfoList and starts an
 * UpdatesReceiver thread; on failure it releases the socket and leaves allMatches null. The
 * receiver thread reads data_update documents and passes each match set to the Swing event thread
 * through UpdatesRunnable, which applies it to allMatches. When the socket fails, the receiver
 * tears the connection down and tells the drop listener. Local edits go through update, which
 * changes allMatches and then sends a signed data_update to the server.
 */
package com.jalroto.AnnouncerSR;

import com.jalroto.Shared.LineReaderWithTimeouts;
import com.jalroto.Shared.LocationSpecificMatchList;
import com.jalroto.Shared.MatchInfoList;
import com.jalroto.Shared.RemoteMatchInfo;
import com.jalroto.Shared.SoapUtils;
import com.jalroto.Shared.TsrServiceCommon;
import com.jalroto.Shared.XmlUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

//
// A client socket used by announcer-side apps to connect to the TSR service
//
public class TsrLocationClient
extends TsrServiceCommon
{
	/**
	 * Put in lastResult when the link drops or no response arrives, so callers can compare
	 * getLastResult against it.
	 */
	public static final String SERVICE_STATUS_TSRLC_DISCONNECTED = "TsrLocationClientDisconnected";

	private Socket link;
	private String lastResult;
	private String clientPassword;
	private LineReaderWithTimeouts reader;
	private ArrayList<String> locationSet;
	private MatchInfoList allMatches;
	private ActionListener tellMeOnDrop;
	/**
	 * Set only when isConnected returns true, so the drop listener hears of a disconnect only
	 * after the caller has seen the connection succeed.
	 */
	private boolean checkedOK;

	public class UpdatesReceiver
	extends Thread
	{
		public void run()
		{
			// The loop has no exit of its own; it stops by returning after a SocketException.
			while (true)
			{
				try
				{
					XmlUtils.FileInfo xml_info = getServiceDocument(reader, 2, 24 * 3600, "tsr:data_update", "LocationAssignmentV2");
					// A null result is skipped and the loop reads again; a message that fails
					// processing is logged and the thread carries on.
					if (xml_info != null)
					{
						Element doc_type = getDocumentType(xml_info);
						if (!processMessage(xml_info, doc_type, false))
						{
							System.err.println("TsrLocationClient.UpdatesReceiver: Invalid message.");
						}
					}
				}
				catch (SocketException se)
				{
					System.err.println("TsrLocationClient.UpdatesReceiver connection lost.");
					System.err.println("Exception: " + se);
					// Locks the client so that isConnected, which is synchronized, sees reader,
					// link and lastResult change together.
					synchronized (TsrLocationClient.this)
					{
						SoapUtils.finishConnection(reader);
						reader = null;
						link = null;
						lastResult = SERVICE_STATUS_TSRLC_DISCONNECTED;
						if (checkedOK && tellMeOnDrop != null)
						{
							// A runnable with a null document stands for a disconnect; queuing it
							// on the Swing thread keeps the listener call off this reader thread.
							UpdatesRunnable disconnector = new UpdatesRunnable(null, null);
							SwingUtilities.invokeLater(disconnector);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Runs on the Swing event thread. With a null document or root it reports a disconnect;
	 * otherwise it applies one update's Match elements to allMatches.
	 */
	public class UpdatesRunnable
	implements Runnable
	{
		private XmlUtils.FileInfo document;
		private Element blob_root;
		
		public UpdatesRunnable(XmlUtils.FileInfo xml_info, Element root)
		{
			document = xml_info;
			blob_root = root;
		}
	
		public void run()
		{
			if ((document == null) || (blob_root == null))
			{
				if ((tellMeOnDrop != null) && checkedOK)
				{
					ActionEvent disconnect_event = new ActionEvent(TsrLocationClient.this, ActionEvent.ACTION_PERFORMED, null);
					tellMeOnDrop.actionPerformed(disconnect_event);
				}
			}
			else
			{
				Vector<Element> match_updates = getBlobChildren(document, blob_root, "Match");
				allMatches.processUpdates(document, match_updates);
				// The document is closed here, after its elements are used, because processMessage
				// hands it over still open.
				XmlUtils.closeFileInfo(document);
			}
		}
	}

	//
	// Constructor
	//
	public TsrLocationClient(Socket xfer, String password, ActionListener dropMe)
	{
		link = xfer;
		// Stays "Corrupt" if the request cannot be sent or no reader is obtained; later steps
		// overwrite it.
		lastResult = "Corrupt";
		clientPassword = password;
		locationSet = null;
		allMatches = null;
		tellMeOnDrop = dropMe;
		checkedOK = false;

		// With no socket, reader stays null, so isConnected returns false.
		if (xfer == null)
		{
			return;
		}

		XmlUtils.FileInfo xml_info = buildServiceDocument(xfer, "tsr:service_request", "LocationAssignmentV2");
		if (xml_info != null)
		{
			Element doc_type = getDocumentType(xml_info);
			// If no digest can be made, the request goes out without a password element.
			String password_digest = getDigestText(getHashInput(xml_info, doc_type, clientPassword));
			if (password_digest != null)
			{
				XmlUtils.addChildElement(xml_info, doc_type, "tsr:password", password_digest);
			}
			// A non-null return from closing the document is the error text for a failed send.
			String result = XmlUtils.closeFileInfo(xml_info);
			if (result == null)
			{
				reader = SoapUtils.getReader(xfer);
				if (reader != null)
				{
					try
					{
						xml_info = getServiceDocument(reader, 2, 5, "tsr:service_response", "LocationAssignmentV2");
						if (xml_info != null)
						{
							doc_type = getDocumentType(xml_info);
							// Only a successful initial message sets allMatches, which the cleanup
							// below uses to decide whether to keep the connection.
							if (processMessage(xml_info, doc_type, true))
							{
								Thread update_mgr = new UpdatesReceiver();
								update_mgr.start();
							}
							else
							{
								System.err.println("TsrLocationClient: Improper server response received.");
							}
						}
						else
						{
							System.err.println("TsrLocationClient: No server response received.");
							lastResult = SERVICE_STATUS_TSRLC_DISCONNECTED;
						}
					}
					catch (SocketException se)
					{
						System.err.println("TsrLocationClient: Connection dropped while waiting for response.");
						System.err.println("Exception: " + se);
						lastResult = SERVICE_STATUS_TSRLC_DISCONNECTED;
					}
				}
				else
				{
					System.err.println("TsrLocationClient: Failed to retrieve SOAP reader.");
				}
			}
			else
			{
				System.err.println("TsrLocationClient: Failed to send request.");
				System.err.println("  " + result);
			}
		}
		else
		{
			System.err.println("  Failed to generate request.");
			link = null;
		}

		// A null allMatches means setup failed at some step. The reader, if any, is finished in
		// place of closing the socket directly; otherwise the bare socket is closed. Both
		// references are then cleared so isConnected reports false.
		if (allMatches == null)
		{
			if (reader != null)
			{
				SoapUtils.finishConnection(reader);
			}
			else if (link != null)
			{
				try
				{
					link.close();
				}
				catch (IOException cioe)
				{
				}
			}
			reader = null;
			link = null;
		}
	}


	//
	// Did it connect OK?
	//
	public synchronized boolean isConnected()
	{
		// Besides reporting a live reader, this records that the caller has seen success, which
		// enables later drop notices.
		if (reader != null)
		{
			checkedOK = true;
			return true;
		}
		return false;
	}


	//
	// Give the status of the last operation
	//
	public String getLastResult()
	{
		return lastResult;
	}


	//
	// Indicates the sort order this service wants by default
	//
	public int getPreferredSortMode()
	{
		return 3;
	}


	//
	// Get the location set
	//
	public ArrayList<String> getLocationSet()
	{
		return locationSet;
	}


	//
	// Get the list indicated by the location parameter
	//
	public LocationSpecificMatchList getMatchesList(String list_location, int sort_mode)
	{
		// Each call builds a new view over the shared allMatches for one location and sort mode;
		// it returns null before a successful connection.
		if (allMatches != null)
		{
			return new LocationSpecificMatchList(allMatches, list_location, sort_mode);
		}
		return null;
	}


	//
	// Get a match by its match number
	//
	public RemoteMatchInfo getMatchByNumber(int match_number)
	{
		if (allMatches != null)
		{
			return allMatches.getMatchByNumber(match_number);
		}
		return null;
	}


	//
	// Alter a match's location locally and tell the server
	//
	public boolean update(int match_number, String location, long card_sent)
	{
		// The server is told only when allMatches.update reports a change. The return value
		// reflects that local change, not the send, whose outcome goes to lastResult.
		if (allMatches != null)
		{
			boolean updated = allMatches.update(match_number, location, card_sent);
			if (updated)
			{
				tellServerOfUpdate(match_number, location, card_sent);
			}
			return updated;
		}
		return false;
	}


	//
	// Handle the returned XML (true=initial match data, false=match update)
	//
	private boolean processMessage(XmlUtils.FileInfo xml_info, Element doc_type, boolean initial)
	{
		if (initial)
		{
			lastResult = getStatus(xml_info, doc_type);
			if (lastResult == "OK")
			{
				Vector<Element> map_set = getServiceData(xml_info, doc_type, "LocationSet");
				Vector<Element> match_set = getServiceData(xml_info, doc_type, "MatchSet");
				// The response must hold exactly one LocationSet and one MatchSet; any other count
				// marks it corrupt.
				if ((map_set.size() == 1) && (match_set.size() == 1))
				{
					checkForOfficials(xml_info, doc_type);

					// Process the locations
					locationSet = new ArrayList<String>();
					// Index 0 is the unassigned pool, with the same text MatchesListPanel shows
					// for an unnamed list; the server's locations follow in document order.
					locationSet.add("Ready for assignment");
					Element map_root = map_set.get(0);
					map_set = getBlobChildren(xml_info, map_root, "Location");
					for (int linc = 0; linc < map_set.size(); linc++)
					{
						// Location elements with no value are skipped.
						String location_name = XmlUtils.getValue(xml_info, map_set.get(linc), null);
						if (location_name != null)
						{
							locationSet.add(location_name);
						}
					}

					// Now crank on out the matches
					Element match_root = match_set.get(0);
					match_set = getBlobChildren(xml_info, match_root, "Match");
					allMatches = new MatchInfoList(xml_info, match_set);
					XmlUtils.closeFileInfo(xml_info);
				}
				else
				{
					System.err.println("TsrLocationClient.processMessage(,,true): Improper message:");
					System.err.println("  Location set count=" + map_set.size());
					System.err.println("  Match set count=" + match_set.size());
					lastResult = "Corrupt";
					XmlUtils.closeFileInfo(xml_info);
					return false;
				}
			}
			else
			{
				System.err.println("TsrLocationClient.processMessage(,,true):");
				System.err.println("  Response status=" + lastResult);
				XmlUtils.closeFileInfo(xml_info);
				return false;
			}
		}
		else
		{
			// On the update path the document is not closed here. It goes to UpdatesRunnable still
			// open, which closes it after applying it.
			lastResult = "OK";
			checkForOfficials(xml_info, doc_type);
			Vector<Element> match_set = getServiceData(xml_info, doc_type, "MatchSet");
			if (match_set.size() == 1)
			{
				Element match_root = match_set.get(0);
				UpdatesRunnable update_unpacker = new UpdatesRunnable(xml_info, match_root);
				// Queued so that allMatches is changed on the Swing event thread rather than the
				// reader thread.
				SwingUtilities.invokeLater(update_unpacker);
			}
			else
			{
				System.err.println("TsrLocationClient.processMessage(,,false): Improper message:");
				System.err.println("  Match set count=" + match_set.size());
				lastResult = "Corrupt";
				XmlUtils.closeFileInfo(xml_info);
				return false;
			}
		}

		return true;
	}


	//
	// Tell the TSR server about a new location assignment
	//
	private boolean tellServerOfUpdate(int match_number, String location, long card_sent)
	{
		// Built over link, the same socket the receiver thread reads updates from.
		XmlUtils.FileInfo xml_info = buildServiceDocument(link, "tsr:data_update", "LocationAssignmentV2");
		if (xml_info != null)
		{
			Element doc_type = getDocumentType(xml_info);

			// Write out a match assignment blob
			Element assign_root = addServiceData(xml_info, doc_type, "MatchAssignment");
			if (assign_root != null)
			{
				Element match_elem = XmlUtils.addChildElement(xml_info, assign_root, "Match");
				XmlUtils.addChildElement(xml_info, match_elem, "MatchNumber", match_number);
				XmlUtils.addChildElement(xml_info, match_elem, "MatchLocation", location);
				XmlUtils.addChildElement(xml_info, match_elem, "CardSent", card_sent);

				// Sign it from our client
				String password_digest = getDigestText(getHashInput(xml_info, doc_type, clientPassword));
				if (password_digest != null)
				{
					XmlUtils.addChildElement(xml_info, doc_type, "tsr:password", password_digest);
				}
				String result = XmlUtils.closeFileInfo(xml_info);
				if (result != null)
				{
					System.err.println("TsrLocationClient.tellServerOfUpdate(): failed to send data.");
					System.err.println("  " + result);
					lastResult = "Corrupt";
				}
				else
				{
					lastResult = "OK";
				}
			}
			else
			{
				System.err.println("TsrLocationClient.tellServerOfUpdate(): Failed to create data blob.");
				lastResult = "Corrupt";
			}
		}
		else
		{
			System.err.println("TsrLocationClient.tellServerOfUpdate(): Failed to build document.");
			lastResult = "Corrupt";
		}

		// Tells whether the send succeeded; update ignores this and returns the local result.
		return (lastResult == "OK");
	}
}
