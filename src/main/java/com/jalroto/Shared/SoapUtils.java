/*
 * Opens client sockets and makes or closes line readers on them, reporting failure by returning
 * null.
 */
package com.jalroto.Shared;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SoapUtils
{
	private static final int CONNECT_TIMEOUT_MS = 5000;

	/**
	 * Only plain sockets are made; the secure settings are not used.
	 */
	public static Socket connectClient(String server, int port, boolean secure, String trustStoreFile,
		String trustStorePassword, Class resourceBase)
	{
		if (server == null) {
			return null;
		}

		Socket link = new Socket();

		try
		{
			// Waits at most five seconds for the connection. An unknown host fails here, and a
			// port outside 0 to 65535 also lands in the catch.
			link.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MS);

			return link;
		}
		catch (IOException | IllegalArgumentException e)
		{
			try {
				link.close();
			}
			catch (IOException cioe) {
			}

			return null;
		}
	}

	public static LineReaderWithTimeouts getReader(Socket link)
	{
		try {
			return new LineReaderWithTimeouts(link);
		}
		catch (IOException ioe) {
			return null;
		}
	}

	public static void finishConnection(LineReaderWithTimeouts reader)
	{
		// A null reader, such as getReader returns on failure, is ignored.
		if (reader != null) {
			reader.close();
		}
	}
}
