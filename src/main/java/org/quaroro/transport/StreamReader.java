package org.quaroro.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Thread bound to one TCP/IP connection. It reads incoming data and passes it
 * to a <code>StreamListener</code>, and writes outgoing data to the
 * connection.
 */
public final class StreamReader extends Thread {
    private StreamListener listener;

    private boolean stopped;
    private boolean running;
    private TcpClient client;
    private InputStream input;
    private OutputStream output;
    private int timeout;
    private Exception error;
    private long idleTimeout; // Limit for idle time for incoming connections

    /**
     * Constructs a stream that is bound to a connection and starts reading.
     * 
     * @param c
     *            active client connection.
     * @param listener
     *            object that is informed about received data and about the
     *            stream stopping.
     */
    public StreamReader(TcpClient c, StreamListener listener) {
        this.listener = listener;
        client = c;
        timeout = 2000;
        idleTimeout = 0;
        stopped = false;
        running = true;
        input = null;
        output = null;
        error = null;

        try {
            // Create buffered input and output streams
            input = new BufferedInputStream(c.socket.getInputStream());
            output = new BufferedOutputStream(c.socket.getOutputStream());
        } catch (Exception ex) {
            error = ex;
        }

        start();
    }

    public final TcpClient getClient() {
        return client;
    }

    /**
     * Writes the data in <code>buf</code> into the stream.
     * 
     * @param buf
     *            buffer where the data to be transmitted is located.
     * @param len
     *            length of the data to transmitted.
     * @exception IOException
     *                if failing to transmit the data.
     */
    public final void write(byte[] buf, int len) throws IOException {
        if (stopped)
            // If stream has been stopped, silently ignore write requests
            return;

        if (output == null)
            return;

        output.write(buf, 0, len);
        output.flush();
    }

    /**
     * Gets IP address of the remote side of the connection.
     * 
     * @return IP address of the remote side of the connection.
     */
    public final IpAddress getRemoteAddress() {
        return client.getRemoteAddress();
    }

    /**
     * Gets the TCP port of the remote side of the connection.
     * 
     * @return TCP port of the remote side of the connection.
     */
    public final int getRemotePort() {
        return client.socket.getPort();
    }

    /**
     * Requests the read loop to stop.
     */
    public final void stopReading() {
        stopped = true;
    }

    /**
     * When thread is started, runs receive loop and invokes the listener for
     * all packets received over the stream.
     */
    @Override
    public final void run() {
        int bytesRead = 0;
        byte[] buf = new byte[65535];
        long invalidTime = 0;

        try {
            if (idleTimeout > 0)
                invalidTime = System.currentTimeMillis() + idleTimeout;

            try {
                // If there was an error during creation, report the error
                if (error != null)
                    throw error;

                // Wait before starting to read.
                sleep(6000);

                while (true) {
                    // If stop request has been made, stop the loop.
                    if (stopped)
                        break;

                    if (input != null) {
                        try {
                            // Read data. Value -1 indicates that the
                            // stream is closed.
                            bytesRead = input.read(buf);
                        } catch (InterruptedIOException ex) {
                            // There was a timeout. If the connection has been
                            // idle for too long, stop reading.
                            if (idleTimeout > 0) {
                                if (System.currentTimeMillis() > invalidTime)
                                    stopped = true;
                            }
                            bytesRead = 0;
                            continue; // Wait for more data
                        }
                    } else
                        bytesRead = 0;

                    if (bytesRead < 0) {
                        // Socket has been closed
                        stopped = true;
                    } else if (bytesRead > 0) {
                        if (listener != null)
                            listener.onData(this, buf, bytesRead);

                        // Data has been received, update invalid timer
                        if (idleTimeout > 0)
                            invalidTime = System.currentTimeMillis()
                                    + idleTimeout;
                    }
                }
            } catch (Exception ex) {
                // Remember the error and stop the loop; the listener is
                // informed below.
                error = ex;
                stopped = true;
            }
        } finally {
            running = false;
        }

        // Close the streams
        if (input != null) {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (Exception ex) {
            }
        }

        if (listener != null)
            listener.onError(this, error);

        listener = null;
    }

    @Override
    public final String toString() {
        return "tcp:";
    }
}
