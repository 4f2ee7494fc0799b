package org.quaroro.transport;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.wellador.util.SipLog;

/**
 * This class encapsulates an IP address. The address can be given either in
 * textual form or as InetAddress object. If the address is given as name, the
 * actual address resolving is done only when it is really needed.
 *
 */
public final class IpAddress {
	/**
	 * Shared mutable state, replaced by refreshLocalAddresses. The loopback text is kept whenever
	 * no non-loopback address is picked.
	 */
	public static String localAddress = "127.0.0.1"; //$NON-NLS-1$
	/**
	 * Number of valid non-loopback addresses found by the last scan.
	 */
	public static int addressCount = 0;

	/** Holds the IP address as plain ASCII text. Used internally. */
	private String host;
	/**
	 * IP address with binary representation. The value is acquired when first
	 * requested using the resolver. Used internally.
	 */
	private InetAddress inetAddress;

	/**
	 * Constructs an IP address instance.
	 * <p>
	 *
	 * @param host
	 *            IP address
	 */
	public IpAddress(String host) {
		init(host, null);
	}

	/**
	 * Constructs an IP address instance from an InetAddress.
	 * <p>
	 *
	 * @param inetAddress
	 *            IP address as an object
	 */
	IpAddress(InetAddress inetAddress) {
		init(null, inetAddress);
	}

	/**
	 * Constructs an IP address instance. This constructor is called with clone
	 * method.
	 * <p>
	 *
	 * @param address
	 *            object to be cloned
	 */
	private IpAddress(IpAddress address) {
		// Copies both references, so the clone shares the resolved InetAddress object.
		init(address.host, address.inetAddress);
	}

	/**
	 * Resolves a host name into an IP address.
	 *
	 * @param address
	 *            host name or textual IP address
	 * @return IpAddress
	 * @throws UnknownHostException
	 *             if the host cannot be resolved
	 */
	public static IpAddress fromHostName(String address) //$NON-NLS-1$
			throws UnknownHostException {
		// Resolves at once and throws on failure, unlike the String constructor, which defers
		// lookup.
		InetAddress ipAddress = InetAddress.getByName(address);
		return new IpAddress(ipAddress);
	}

	/**
	 * Scans the non-loopback addresses of all network interfaces, picks the
	 * one with the given index as local address and updates the address count.
	 *
	 * @param index
	 *            index of the non-loopback address to use as local address
	 */
	public static void refreshLocalAddresses(int index) {
		// Reset first, so an index beyond the found addresses, or a failed scan, leaves the
		// loopback address.
		localAddress = "127.0.0.1"; //$NON-NLS-1$
		InetAddress ipAddress = null;
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();

			// Counts valid non-loopback addresses across all interfaces. The index is zero-based,
			// so index 0 picks the first one found.
			int adr = 0;
			while (interfaces.hasMoreElements()) {
				NetworkInterface netIfs = interfaces.nextElement();

				Enumeration<InetAddress> ipAddresses = netIfs.getInetAddresses();
				
				while (ipAddresses.hasMoreElements()) {
					ipAddress = ipAddresses.nextElement();
					SipLog.debug("PoC", "IP address list : " //$NON-NLS-1$ //$NON-NLS-2$
							+ ipAddress.getHostAddress().toString());

					if (isValidIp(ipAddress.getHostAddress().toString())) {
						if (ipAddress.isLoopbackAddress()) {
							// DO NOTHING
						} else if (adr == index) {
							IpAddress.localAddress = ipAddress.getHostAddress()
									.toString();
							// Counting goes on after a match so that addressCount still covers
							// every address.
							adr++;
						} else {
							adr++;
						}
					}
				}
				// Written after each interface, so it holds the running total. If the scan throws
				// partway through, it keeps the count reached so far.
				addressCount = adr;
			}
		} catch (SocketException e) {
			SipLog.errorNoThrowable("PoC", e.getStackTrace().toString());//$NON-NLS-1$
		}
	}

	/* Creates IP object. Used internally */
	private void init(String host, InetAddress inetAddress) {
		this.host = host;
		this.inetAddress = inetAddress;
	}

	/**
	 * Checks whether the address forms a valid URL host.
	 *
	 * @param IP
	 *            textual address
	 * @return boolean
	 */
	private static boolean isValidIp(String IP) {
		URL url;
		boolean resultValue;

		try {
			url = new URL("http://" + IP); //$NON-NLS-1$
			resultValue = true;
		} catch (MalformedURLException e) {
			System.out.println("testIp() error:" + e.toString());//$NON-NLS-1$
			resultValue = false;
		} catch (Exception e) {
			System.out.println("testIp() unknow error:" + e.toString());//$NON-NLS-1$
			resultValue = false;
		}
		return resultValue;
	}

	/**
	 * Resolves the address on first use.
	 *
	 * @return InetAddress, or null if the host cannot be resolved
	 */
	final InetAddress getInetAddress() {
		// Lookup runs only while unresolved. A failed lookup leaves null, so the next call tries
		// again.
		if (inetAddress == null) {
			try {
				inetAddress = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				inetAddress = null;
			}
		}

		return inetAddress;
	}

	/**
	 * Clones the IP address.
	 * <p>
	 *
	 * @return cloned IP address objects.
	 */
	@Override
	public final Object clone() {
		return new IpAddress(this);
	}

	/**
	 * Equality check for IP address.
	 * <p>
	 *
	 * @param obj
	 *            IP address to check against for equality.
	 * @return true if IP addresses are equal, otherwise false.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean result = false;
		IpAddress ip;

		try {
			ip = (IpAddress) obj;
			result = toString().equals(ip.toString());
		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Hash code that agrees with equals: from the address text.
	 * <p>
	 *
	 * @return hash code of the IP address
	 */
	@Override
	public final int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Converts the current IP address into a string.
	 * <p>
	 *
	 * @return String presentation of the IP address
	 */
	@Override
	public final String toString() {
		// Caches the numeric text in host on first use for addresses built from an InetAddress.
		if (host == null) {
			if (inetAddress != null)
				host = inetAddress.getHostAddress();
		}

		return host;
	}

}
