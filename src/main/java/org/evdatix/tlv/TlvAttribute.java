/*
 * Encodes one type-length-value record into a byte array that TlvMessage copies into its packet
 * buffer. Byte 0 holds the type, byte 1 the value length and the value starts at byte 2, so each
 * encoding constructor sets length to the value length plus two. The array constructor nests
 * records by concatenating their encodings and stops before a child that would push the total past
 * TlvMessage.maxAttributeLength.
 */
package org.evdatix.tlv;

import org.dalravik.RtcpCodec;

/**
 * tlv Attribute
 * 
 * 
 */
public final class TlvAttribute {
    /**
     * Total encoded size including the two header bytes; the no-argument constructor leaves it 0
     * with data null.
     */
    private int length;

    private byte[] data;

    public TlvAttribute() {
        length = 0;
        data = null;
    }

    public TlvAttribute(byte type, short value) {
        data = new byte[4];
        data[0] = type;
        data[1] = 2;
        // Big-endian, high byte first: 3600 (0x0E10) gives bytes 0x0E then 0x10.
        data[2] = (byte) ((value >> 8) & 0xff);
        data[3] = (byte) (value & 0xff);
        length = 4;
    }

    public TlvAttribute(byte type, int value) {
        data = new byte[6];
        data[0] = type;
        data[1] = 4;
        RtcpCodec.writeInt(data, 2, value);
        length = 6;
    }

    public TlvAttribute(byte type, String value) {
        // Counts encoded bytes from getBytes with the platform default charset, not characters.
        length = value.getBytes().length + 2;
        data = new byte[length];
        data[0] = type;
        data[1] = (byte) (length - 2);
        System.arraycopy(value.getBytes(), 0, data, 2, length - 2);
    }

    public TlvAttribute(byte type, TlvAttribute[] value) {
        // Sized to the maximum, so only the first length bytes matter; the loop ends at the first
        // null entry, which lets callers pass a partly filled array.
        data = new byte[TlvMessage.maxAttributeLength];
        data[0] = type;
        length = 2;

        for (int i = 0; i < value.length && value[i] != null; i++) {
            if (length + value[i].length > TlvMessage.maxAttributeLength) {
                break;
            }

            System.arraycopy(value[i].data, 0, data, length, value[i].length);
            length += value[i].length;
        }

        // Payload size without the header, e.g. children of 4 and 3 bytes give length 9 and byte 1
        // set to 7.
        data[1] = (byte) (length - 2);
    }

    public TlvAttribute(byte type, byte value) {
        data = new byte[3];
        data[0] = type;
        data[1] = 1;
        data[2] = value;
        length = 3;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getLength() {
        return length;
    }
}
