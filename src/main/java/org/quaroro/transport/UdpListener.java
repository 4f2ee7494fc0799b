package org.quaroro.transport;

/**
 * Receives packets and error notifications from a UdpChannel.
 */
public interface UdpListener {
	/**
	 * Notifies about a datagram that has been received by the channel.
	 */
	void onPacket(Datagram datagram);

    /**
     * Notifies about an error that has occurred in the channel.
     * 
     * @param stream
     *            object that detected the error
     * @param error
     *            error description
     */
    void onError(UdpChannel stream, Exception error);
}
