/*
 * Sends built messages as UDP datagrams to one fixed server address and port, and dispatches the
 * datagrams that arrive on the same channel. A request sent with a listener is recorded under its
 * transaction id; the matching response removes that entry and calls onResponse once. Incoming
 * requests go to the handler registered for their unsigned type. On a channel error every listener
 * still waiting gets onClosed and both maps are cleared.
 */
package org.evdatix.tlv;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.quaroro.transport.IpAddress;
import org.quaroro.transport.Datagram;
import org.quaroro.transport.UdpChannel;
import org.quaroro.transport.UdpListener;
import org.quaroro.transport.UdpSocket;
import org.wellador.util.SipLog;

/**
 * This class support send and receive tlv messages
 * 
 * 
 */
public final class TlvProvider implements UdpListener {
    private static String TAG = "TLV";

    /**
     * One datagram reused for every send; its data is pointed at the message's buffer each time.
     */
    private Datagram sender;

    /**
     * Maps a transaction id (autoboxed Integer) to the listener waiting for its response.
     */
    private Map pendingListeners = new HashMap();

    /**
     * Maps a request type number to its handler; cleared only by onError, not by reset.
     */
    private Map handlers = new HashMap();

    private UdpChannel connection;

    /**
     * Sends tlv messages from the socket to the server's address and port, and receives on it.
     */
    public TlvProvider(UdpSocket socket, IpAddress server, int port) {
        sender = new Datagram(new byte[0], 0);
        sender.setAddress(server);
        sender.setPort(port);
        connection = new UdpChannel(socket, this);
    }

    /**
     * Drops waiting listeners without calling onClosed and stops the channel; registered handlers
     * are kept.
     */
    public final void reset() {
        pendingListeners.clear();
        connection.stop();

    }

    public final void registerHandler(int type, TlvListener listener) {

        // Only positive types are stored, matching getType, which returns 0 for a message that
        // failed to parse; registering the same type again replaces the earlier handler.
        if (listener != null && type > 0) {
            handlers.put(type, listener);
            SipLog.debug("<<<<<<<<<", "PUT KEY ID:" + type + "    " + listener.toString());
        }
    }

    @Override
    public final void onPacket(Datagram buffer) {
        SipLog.dumpHex(TAG, buffer.getData(), buffer.getLength());

        // Parse the received tlv message
        TlvMessage tlvMessage = new TlvMessage();

        // A packet that fails to parse is logged and dropped.
        if (tlvMessage.parse(buffer.getData(), buffer.getLength())) {

            if (tlvMessage.isResponse()) {

                // Invoke the pending listener if found
                if (pendingListeners.containsKey(tlvMessage.getTransactionId())) {
                    // The entry is removed before the callback, so a duplicate response finds no
                    // listener and is only logged.
                    TlvListener listener = (TlvListener) pendingListeners.remove(tlvMessage.getTransactionId());
                    listener.onResponse(tlvMessage);

                } else {
                    SipLog.info(TAG, "No listener found for message:" + tlvMessage.getTransactionId());
                }

            } else {

                // Invoke the handler if found
                if (handlers.containsKey(tlvMessage.getType())) {
                    SipLog.debug("TLVProvider", "<<<<<" + tlvMessage.getTransactionId() + ">>>>>");
                    TlvListener handler = (TlvListener) handlers.get(tlvMessage.getType());
                    handler.onRequest(tlvMessage);
                }
            }
        } else {
            SipLog.errorNoThrowable(TAG, "Parse message failed" + buffer.getData().toString());
        }
        SipLog.verbose(TAG, "receive TLV message end");
    }

    @Override
    public final void onError(UdpChannel con, Exception cause) {

        // Only requests still waiting for a response are notified.
        for (Iterator itor = pendingListeners.entrySet().iterator(); itor.hasNext();) {
            Map.Entry entry = (Map.Entry) itor.next();
            TlvListener listener = (TlvListener) entry.getValue();
            listener.onClosed();
        }

        pendingListeners.clear();
        handlers.clear();
    }

    /**
     * No listener is recorded, so a reply to this message is logged as having no listener.
     */
    public final void send(TlvMessage tlvMsg) {
        // Just send this message
        sendRequest(tlvMsg, null);
    }

    public final void sendRequest(TlvMessage tlvMsg, TlvListener listener) {

        // getBytes returns null and getLength 0 unless the message was built or parsed
        // successfully.
        sender.setData(tlvMsg.getBytes());
        sender.setLength(tlvMsg.getLength());
        SipLog.verbose(TAG, "Send TLV " + (listener == null ? "Response" : "Request"));
        SipLog.dumpHex(TAG, sender.getData(), sender.getLength());

        // Add to pending listeners if needed
        if (listener != null) {
            // Recorded before sending, so a reply arriving as soon as the datagram leaves can
            // already be matched.
            pendingListeners.put(tlvMsg.getTransactionId(), listener);
        }

        try {
            // An IOException is only printed; the pending entry stays until a response arrives,
            // onError runs or reset is called.
            connection.send(sender);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SipLog.verbose(TAG, "Send TLV " + (listener == null ? "Response" : "Request") + " end");
    }

}
