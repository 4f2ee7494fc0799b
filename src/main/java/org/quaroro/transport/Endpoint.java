package org.quaroro.transport;

/**
 * This class represents a TCP/IP endpoint. This endpoint consists of an IP
 * address and a port number.
 */
public final class Endpoint {
    /** IP address of the endpoint. Used internally. */
    private IpAddress address;
    /** TCP port of the endpoint. Used internally. */
    private int port;

    /**
     * Constructs an endpoint. The string consists of an IP address and a port
     * number of the format: <code><IP address>:<port>
     * </code>
     * If no port number is given, the port will be defaulted to -1.
     * <p>
     * 
     * @param endpoint
     *            IP address:port pair
     */
    public Endpoint(String endpoint) {
        int pos = endpoint.indexOf(':');
        int port = -1;
        String address = endpoint;

        if (pos >= 0) {
            // Decompose endpoint into address:port pair.
            address = endpoint.substring(0, pos);

            // Port text that does not parse as an int, such as "host:" or "host:abc", is ignored.
            // The port then stays -1 while the address part is still used.
            try {
                port = Integer.parseInt(endpoint.substring(pos + 1));
            } catch (Exception ex) {
            }
        }

        setAddressAndPort(new IpAddress(address), port);
    }

    /**
     * Constructs an endpoint from an IP address and a port number.
     * <p>
     * 
     * @param address
     *            IP address
     * @param port
     *            port number
     */
    public Endpoint(String address, int port) {
        setAddressAndPort(new IpAddress(address), port);
    }

    /**
     * Constructs an endpoint. This constructor is called when an endpoint is
     * cloned with the help of the clone() method.
     * <p>
     * 
     * @param endpoint
     *            endpoint object to be cloned
     */
    private Endpoint(Endpoint endpoint) {
        // The copy shares the same IpAddress instance rather than building a new one.
        setAddressAndPort(endpoint.address, endpoint.port);
    }

    /**
     * Sets the IP address and port of the endpoint.
     * <p>
     * 
     * @param address
     *            IP address
     * @param port
     *            port number
     */
    private void setAddressAndPort(IpAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Gets IP address part of the endpoint string.
     * <p>
     * 
     * @return IP address.
     */
    public final IpAddress getAddress() {
        return address;
    }

    /**
     * Gets port number part of the endpoint string.
     * <p>
     * 
     * @return port number
     */
    public final int getPort() {
        return port;
    }

    /**
     * Clones the Endpoint object.
     * <p>
     * 
     * @return cloned Endpoint object
     */
    @Override
    public final Object clone() {
        return new Endpoint(this);
    }

    /**
     * Equality check for endpoint object.
     * <p>
     * 
     * @param obj
     *            endpoint to check against for equality.
     * @return true if endpoints are equal, otherwise false.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        Endpoint endpoint;

        // A null or non-Endpoint argument makes the cast or the field access throw. That is caught
        // and reported as not equal.
        try {
            endpoint = (Endpoint) obj;

            // The port is compared first, so the address text is only compared when the ports
            // match.
            if (port != endpoint.port)
                result = false;
            else
                result = address.equals(endpoint.address);
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Hash code that agrees with equals: from the IP address and the port.
     * <p>
     * 
     * @return hash code of the endpoint
     */
    @Override
    public final int hashCode() {
        // Built from the same two fields as equals, so equal endpoints always give equal hashes.
        return address.hashCode() * 31 + port;
    }

    /**
     * Converts the current Endpoint object into a string.
     * <p>
     * 
     * @return string presentation of the endpoint
     */
    @Override
    public final String toString() {
        // An endpoint built without a port prints as "<address>:-1".
        return address.toString() + ":" + port;
    }

}
