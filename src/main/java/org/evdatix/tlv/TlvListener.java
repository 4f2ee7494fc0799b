package org.evdatix.tlv;

/**
 * When received tlv message and return result, call this interface.
 * 
 * 
 */
public interface TlvListener {

    /**
     * Method to implement to be notified of a new request.
     * 
     * @param message
     *            the incoming request.
     */
    void onRequest(TlvMessage message);

    /**
     * Method to implement to be notified of a new response.
     * 
     * @param message
     *            the incoming response.
     */
    void onResponse(TlvMessage message);

    /**
     * Method to implement to be notified when the connection was closed.
     */
    void onClosed();
}
