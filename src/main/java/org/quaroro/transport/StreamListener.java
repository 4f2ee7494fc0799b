package org.quaroro.transport;

/**
 * Receives data and termination notifications from a StreamReader.
 */
public interface StreamListener {
    /**
     * Notifies about a data segment that has been read.
     * 
     * @param reader
     *            object which detected the data
     * @param data
     *            read data
     * @param bytesRead
     *            number of bytes that have been read
     */
    void onData(StreamReader reader, byte[] data, int bytesRead);

    /**
     * Notifies that the stream has stopped.
     * 
     * @param reader
     *            object whose stream stopped
     * @param error
     *            error that stopped the stream, or null if there was none
     */
    void onError(StreamReader reader, Exception error);
}
