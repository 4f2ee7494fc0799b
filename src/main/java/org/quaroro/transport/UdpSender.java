/*
 * Sends datagrams to one fixed host and port through a UdpChannel, filling in the address and port
 * on each send; close stops that channel.
 */
package org.quaroro.transport;

import java.io.IOException;

import org.wellador.util.SipLog;

public final class UdpSender {
	private String host;
	private int port;
	private UdpChannel channel;

	public UdpSender(String host, int port, UdpChannel channel) {
		this.host = host;
		this.port = port;
		this.channel = channel;
	}

	public final String getHost() {
		return host;
	}

	public final void send(Datagram datagram) throws IOException {
		if (datagram == null) {
			SipLog.errorNoThrowable("UDP", "package is null");
			throw new IOException("package is null");
		}

		// The host is resolved anew on every send; if it can't be resolved, UnknownHostException
		// (an IOException) is thrown before anything is sent.
		datagram.setAddress(IpAddress.fromHostName(host));

		datagram.setPort(port);
		channel.send(datagram);
		SipLog.dumpHex("UDP", datagram.packet.getData(), datagram.packet.getLength());
		SipLog.debug("UDP", "send:" + host + " " + port);
	}

	public final int getPort() {
		return port;
	}
	
	public final void close() {
		if (channel != null) {
			// The channel is stopped only if it is still running.
			if (channel.isRunning()) {
				channel.stop();
			}
		}
	}
}
