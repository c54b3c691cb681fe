/*
 * Reads text lines from a socket and gives up on any single call once its time runs out, without
 * losing the bytes already read. A readLine call may finish a line that an earlier, timed-out call
 * started.
 */
package com.jalroto.Shared;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class LineReaderWithTimeouts
{
	private Socket link;
	private InputStream input;
	/**
	 * The bytes of a line not yet ended; a timeout leaves them here for the next call.
	 */
	private ByteArrayOutputStream partialLine = new ByteArrayOutputStream();

	public LineReaderWithTimeouts(Socket link)
		throws IOException
	{
		this.link = link;
		this.input = new BufferedInputStream(link.getInputStream());
	}

	public String readLine(int seconds)
		throws SocketException
	{
		// The limit covers the whole call, not each byte: with seconds 5, every read gets whatever
		// is left of those 5000 ms. The long multiply keeps large second counts from overflowing.
		long deadline = System.currentTimeMillis() + seconds * 1000L;

		try
		{
			while (true)
			{
				long left = deadline - System.currentTimeMillis();

				if (left <= 0) {
					return null;
				}

				// left is at least 1 here, so the timeout never becomes 0, which the socket would
				// treat as waiting forever.
				this.link.setSoTimeout((int)Math.min(left, Integer.MAX_VALUE));
				int next = this.input.read();

				if (next < 0) {
					// A closed stream is reported as an error rather than as null, so callers can
					// tell a closed peer from a timeout.
					throw new SocketException("End of stream");
				}

				if (next == '\n')
				{
					// Bytes are decoded only once the line is whole, so a UTF-8 character split
					// across reads stays intact.
					String line = this.partialLine.toString(StandardCharsets.UTF_8);
					this.partialLine.reset();

					return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
				}

				this.partialLine.write(next);
			}
		}
		catch (SocketTimeoutException ste) {
			return null;
		}
		catch (SocketException se) {
			throw se;
		}
		catch (IOException ioe) {
			throw new SocketException(ioe.toString());
		}
	}

	public void close()
	{
		try {
			this.link.close();
		}
		catch (IOException ioe) {
		}
	}
}
