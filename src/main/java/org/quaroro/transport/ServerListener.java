package org.quaroro.transport;

/**
 * Receives accepted connections and the closing notification from a
 * TcpServer.
 */
public interface ServerListener {
	void onAccept(TcpClient connection);

    /**
     * Notifies that the server has stopped.
     * 
     * @param server
     *            server that has stopped
     */
    void onServerClosed(TcpServer server);
}
