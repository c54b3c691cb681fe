/*
 * Helpers over the machine's network addresses: one lists its IPv4 addresses, the other tells
 * whether an address lies outside the private and local ranges.
 */
package com.jalroto.Shared;

import java.net.InetAddress;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

public class InetAddressUtils
{
	public static ArrayList<Inet4Address> getIpv4Addresses(boolean includeLoopback)
	{
		ArrayList<Inet4Address> found = new ArrayList<Inet4Address>();

		try
		{
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress address : Collections.list(face.getInetAddresses()))
				{
					// Addresses of other families, such as IPv6, are skipped. Loopback ones are
					// skipped only when includeLoopback is false.
					if ((address instanceof Inet4Address) && ((includeLoopback) || (!address.isLoopbackAddress()))) {
						found.add((Inet4Address)address);
					}
				}
			}
		}
		catch (SocketException se) {
		}

		// If enumeration fails partway, the addresses found so far are returned, possibly none.
		return found;
	}

	/**
	 * Loopback, link-local and private (10/8, 172.16/12, 192.168/16) addresses are not routable.
	 */
	public static boolean isRoutable(Inet4Address address)
	{
		return !((address.isLoopbackAddress()) || (address.isLinkLocalAddress()) || (address.isSiteLocalAddress()));
	}
}
