package org.quaroro.transport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;

/**
 * Server socket intended for TCP/IP server sockets. After the server has been
 * opened, the <code>ServerListener</code>.<code>onAccept</code> method
 * is used to inform the server owner about a connection made by a client.
 * 
 * @see ServerListener
 */
public final class TcpServer extends Thread {
    private static int backlog = 50; /* the backlog length for server sockets */

    // Attributes used internally
    private boolean stopped;
    private boolean running;
    private ServerSocket serverSocket;
    private ServerListener listener;
    private long idleTimeout;

    private int soTimeout;

    /**
     * Constructs a server socket. The server socket will be bound to all local
     * IP addresses.
     * 
     * @param port
     *            local TCP port to listen on
     * @param listener
     *            listener that is informed when a connection has arrived
     * @exception IOException
     *                if initialization of the server does not succeed.
     */
    public TcpServer(int port, ServerListener listener)
            throws IOException {
        bind(port, null, listener);
        start();
    }

    /**
     * Constructs a server socket. The server socket will be bound to the given
     * local IP address.
     * 
     * @param port
     *            local TCP port to listen on
     * @param localAddress
     *            Bind local interface
     * @param listener
     *            listener that is informed when a connection has arrived
     * @exception IOException
     *                if initialization of the server does not succeed.
     */
    public TcpServer(int port, IpAddress localAddress, ServerListener listener)
            throws IOException {
        bind(port, localAddress, listener);
        start();
    }

    /* Gives an error if bind request fails */
    private void bind(int port, IpAddress address, ServerListener listener)
            throws IOException {
        this.listener = listener;

        if (address == null)
        	serverSocket = new ServerSocket(port);
        else {
            // Initialize the ServerSocket
            serverSocket = new ServerSocket(port, backlog, address.getInetAddress());
        }

        soTimeout = 5000; // The timeout of accept calls.
        idleTimeout = 0;
        stopped = false;
        running = true;
    }

    /**
     * Gets the local TCP port of the server.
     * 
     * @return TCP port.
     */
    public final int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops the server and closes its socket.
     */
    public final void stopServer() {
        stopped = true;

        try {
            serverSocket.close();
        } catch (IOException ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * This thread is started when the server is instantiated. The thread waits
     * for incoming connections and passes a TcpClient to the listener for
     * each connection received.
     * 
     * @see TcpClient
     */
    @Override
    public final void run() {
        long invalidTime;

        try {
            if (idleTimeout > 0)
                invalidTime = System.currentTimeMillis() + idleTimeout;
            else
                invalidTime = 0;

            while (true) {
                if (stopped)
                    break;

                try {
                    TcpClient conn;

                    // Wrap the accepted connection
                    conn = new TcpClient(serverSocket.accept());

					if (listener != null) {
						listener.onAccept(conn);
					}

                    // Connection has been received, update the invalid time
                    if (idleTimeout > 0)
                        invalidTime = System.currentTimeMillis() + idleTimeout;
                } catch (InterruptedIOException ex) {
                    // Accept timed out; stop if idle for too long
                    if (idleTimeout > 0) {
                        if (System.currentTimeMillis() > invalidTime)
                            stopServer();
                    }
                }
            }
        } catch (Exception ex) {
            // There was a problem accepting a connection or with an existing
            // connection.
            stopped = true;
        } finally {
            running = false;
        }

        try {
            serverSocket.close();
        } catch (IOException ex) {
        }

        serverSocket = null;

        if (listener != null)
        	listener.onServerClosed(this);

        listener = null;
    }

    /**
     * Converts the server object into a string.
     * 
     * @return string presentation of the connection.
     */
    @Override
    public final String toString() {
        return "tcp:";
    }
}
