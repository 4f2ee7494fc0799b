package org.quaroro.transport;

import java.net.DatagramPacket;

/**
 * This class represents a UDP datagram packet. The datagram is used both for
 * sending and receiving UDP data.
 */
public final class Datagram {
    /** The datagram packet used by the object. Used internally. */
    DatagramPacket packet;

    /**
     * Creates a datagram packet. Use this constructor when you know in advance
     * from how big data the packet will be received.
     * 
     * @param buf
     *            Buffer used for the datagram transfer
     * @param length
     *            Length of the buffer
     */
    public Datagram(byte[] buf, int length) {
        packet = new DatagramPacket(buf, length);
    }

    /**
     * Gets the destination address of a datagram. If the datagram has been
     * received, returns the address from where the datagram came from. If the
     * datagram will be sent, return the address where it is sent.
     * 
     * @return destination address.
     */
    public final IpAddress getAddress() {
        return new IpAddress(packet.getAddress());
    }

	public final void setLength(int length) {
		packet.setLength(length);
	}

    /**
     * Sets destination address to datagram.
     * 
     * @param address
     *            destination address
     */
    public final void setAddress(IpAddress address) {
        packet.setAddress(address.getInetAddress());
    }

    /**
     * Sets information included in the datagram.
     * 
     * @param data
     *            information included in the datagram
     */
    public final void setData(byte[] data) {
        packet.setData(data);
    }
    /**
     * Sets destination port to datagram.
     * 
     * @param port
     *            destination port
     */
    public final void setPort(int port) {
        packet.setPort(port);
    }

    /**
     * Gets information included in the datagram.
     * 
     * @return information included in the datagram
     */
    public final byte[] getData() {
        return packet.getData();
    }

    /**
     * Gets the size of the information included in the datagram.
     * 
     * @return length of the information included in the datagram
     */
    public final int getLength() {
        return packet.getLength();
    }
    /**
     * Gets the offset of the real data. This is the place after which the data
     * included in the datagram begins.
     * 
     * @return offset of the real data
     */
    public final int getOffset() {
        return packet.getOffset();
    }
    /**
     * Gets the destination port of a datagram. If the datagram has been
     * received, returns the port from where the datagram was sent. If the
     * datagram will be sent, return the port where it is sent to.
     * 
     * @return destination port
     */
    public final int getPort() {
        return packet.getPort();
    }
}
