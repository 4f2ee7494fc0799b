package org.quaroro.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class represents a TCP/IP client connection. This connection is
 * established with another side and is used to transfer data.
 * <p>
 * To create a connection, you can either use the parameterized constructor
 * (client) for establishing a connection to the server, or wrap a socket that
 * a server has accepted from a client.
 */
public final class TcpClient {
    /** The socket used by the connection. This attribute is used internally. */
    Socket socket;
    private static boolean connecting = false;

    /** Creates an instance without a socket. */
    TcpClient() {
        socket = null;
    }

    /**
     * Wraps an already connected socket, e.g. one returned by a server's
     * accept().
     */
    TcpClient(Socket sock) {
        socket = sock;
    }

    /**
     * Constructs a socket connection.
     * 
     * @param addr
     *            IP address of the remote side
     * @param port
     *            TCP port of the remote side
     *
     * @exception IOException
     *                if the connection cannot be established or another
     *                connection attempt is in progress.
     */
    public TcpClient(IpAddress addr, int port) throws IOException {
        socket = new Socket();

        // If there is another connection attempt in progress, throw exception
        if (connecting)
            throw new IOException();

        connecting = true;

        // The connect timeout is shorter on the thread named "main".
        try {
            socket.connect(new InetSocketAddress(addr.toString(), port),
               (Thread.currentThread().getName().equals("main")) ? 1000 : 10000);
        } catch (IOException e) {
            connecting = false;
            throw e;
        }

        connecting = false;
    }

    /**
     * Closes a TCP socket connection.
     * 
     * @exception IOException
     *                if closing does not work properly.
     */
    public final void close() throws IOException {
        socket.close();
    }

    /**
     * Gets the IP address of the remote side of the connection.
     * 
     * @return IP address of the remote side of the connection
     */
    public final IpAddress getRemoteAddress() {
        return new IpAddress(socket.getInetAddress());
    }

    /**
     * Gets the TCP port of the remote side of the connection.
     * 
     * @return TCP port of the remote side of the connection
     */
    public final int getRemotePort() {
        return socket.getPort();
    }

    /**
     * Converts IP address and TCP port of the socket into a string.
     * 
     * @return internet address and port number of the socket connection
     */
    @Override
    public final String toString() {
        return socket.toString();
    }
}
