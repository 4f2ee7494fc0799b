package org.quaroro.transport;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * This class represents a Datagram socket. The socket is used to send or
 * receive UDP data.
 */
public final class UdpSocket {
    /**
     * Datagram socket presented by the object. This attribute is used
     * internally.
     */
	DatagramSocket socket;

    /** Constructs a new datagram socket that is bound to an arbitrary free port.
     * 
     * @exception SocketException
     *                is thrown if datagram socket cannot be created to
     *                arbitary port.
     */
    public UdpSocket() throws SocketException {
    	socket = new DatagramSocket();
    }
    /**
     * Constructs a new datagram socket.
     * 
     * @param port
     *            a local port to bind the socket.
     * @exception SocketException
     *                the socket cannot be bound to the specified port.
     */
    public UdpSocket(int port) {
      try {
		socket = new DatagramSocket(port);
      } catch (Throwable e) {
      	throw sneakyThrow(e);
	}
    }

    /**
     * Constructs a UDP socket connection. The socket will be bound to the given
     * local IP address.
     * 
     * @param port
     *            a local port to bind the socket.
     * @param localAddress
     *            Bind local interface
     * @exception SocketException
     *                the socket cannot be bound to the specified port.
     */
    public UdpSocket(int port, IpAddress localAddress) throws SocketException {
    	socket = new java.net.DatagramSocket(port, localAddress.getInetAddress());
    }

    /**
     * Closes a UDP datagram socket.
     */
    public final void close() {
        socket.close();
    }

    /**
     * Gets the UDP port to which this datagram socket is bound.
     * 
     * @return local port number
     */
    public final int getLocalPort() {
        return socket.getLocalPort();
    }

    /**
     * Converts IP address and UDP port of this socket into a string.
     * 
     * @return internet address and port number of the socket.
     */
    @Override
    public final String toString() {
        return socket.toString();
    }

    /* Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
