package org.quaroro.transport;

import java.io.IOException;

/**
 * Receives datagrams on a UDP socket in its own thread and passes each of
 * them to a <code>UdpListener</code>. Datagrams are sent through the same
 * socket.
 */
public final class UdpChannel implements Runnable {
	private UdpSocket socket;
	private UdpListener listener;
	private boolean running;

	/**
	 * Constructs a channel over the socket and starts receiving.
	 * 
	 * @param socket
	 *            socket to receive from and send through
	 * @param listener
	 *            object that is informed about received datagrams and about
	 *            the channel stopping
	 */
	public UdpChannel(UdpSocket socket, UdpListener listener) {
		this.socket = socket;
		this.listener = listener;
		running = true;
		new Thread(this).start();
	}

	/**
	 * Sends a datagram to the address and port it carries.
	 * 
	 * @param datagram
	 *            datagram to send
	 * @exception IOException
	 *                if the datagram cannot be sent
	 */
	public final void send(Datagram datagram) throws IOException {
		socket.socket.send(datagram.packet);
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Stops receiving and closes the socket.
	 */
	public final void stop() {
		running = false;
		socket.close();
	}

	/**
	 * Receive loop: every datagram goes to the listener with the sender's
	 * address and port; the end of the loop is reported through onError, with
	 * the exception that ended it, or null when the channel was stopped.
	 */
	@Override
	public final void run() {
		byte[] buf = new byte[2048];
		Datagram datagram = new Datagram(buf, buf.length);
		Exception error = null;

		try {
			while (running) {
				datagram.setLength(buf.length);
				socket.socket.receive(datagram.packet);
				listener.onPacket(datagram);
			}
		} catch (Exception ex) {
			if (running) {
				error = ex;
			}
		}
		running = false;
		listener.onError(this, error);
	}
}
