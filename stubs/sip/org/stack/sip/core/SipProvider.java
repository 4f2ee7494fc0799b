/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.quaroro.transport.Endpoint;
import org.quaroro.transport.Datagram;
import org.stack.sip.message.SipMessage;

/**
 * SIP user agent bound to a local UDP address; all requests go to the outbound proxy.
 */
public final class SipProvider implements SipListener
{
	/** Receives the events of the transactions and calls it owns. */
	public interface Handler
	{
		void process(EventObject event);
	}

	public static final MessageFactory messageFactory;
	public static final HeaderFactory headerFactory;
	public static final AddressFactory addressFactory;
	private static final Random random = new Random();

	static {
		try {
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			messageFactory = factory.createMessageFactory();
			headerFactory = factory.createHeaderFactory();
			addressFactory = factory.createAddressFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String host;
	private int port;
	private SipStack stack;
	private javax.sip.SipProvider provider;
	// owners of the calls and subscriptions, by Call-ID
	private Map handlers = Collections.synchronizedMap(new HashMap());
	// the call that takes the next incoming INVITE
	private Handler listener;
	private DatagramSocket socket;

	/**
	 * @throws IOException if the address cannot be bound
	 */
	public SipProvider(String host, int port) throws IOException
	{
		new DatagramSocket(new InetSocketAddress(host, port)).close();
		this.host = host;
		this.port = port;
	}

	/**
	 * Starts the stack on the local address, sending everything to the given proxy.
	 */
	public void setOutboundProxy(Endpoint proxy)
	{
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "poc-" + host + ":" + port + "-" + System.nanoTime());
		properties.setProperty("javax.sip.OUTBOUND_PROXY", proxy.getAddress() + ":" + proxy.getPort() + "/udp");
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
		// one thread reads the socket, so responses are reported in the order they came
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		try {
			stack = SipFactory.getInstance().createSipStack(properties);
			provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
			provider.addSipListener(this);
		} catch (Exception e) {
			halt();
			throw new IllegalStateException(e);
		}
	}

	/** Stops the stack and frees the port. */
	public void halt()
	{
		if (stack != null) {
			stack.stop();
		}
		if (socket != null) {
			socket.close();
		}
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getDefaultTransport()
	{
		return "udp";
	}

	public boolean isRportSet()
	{
		return true;
	}

	public String pickCallId()
	{
		return provider.getNewCallId().getCallId();
	}

	public static String pickTag()
	{
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	public static String pickBranch()
	{
		return "z9hG4bK" + pickTag();
	}

	/**
	 * Sends a raw datagram (not SIP) to the address of the packet.
	 */
	public void send(Datagram packet)
	{
		try {
			if (socket == null) {
				socket = new DatagramSocket();
			}
			socket.send(new DatagramPacket(packet.getData(), packet.getLength(), 
					InetAddress.getByName(packet.getAddress().toString()), packet.getPort()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The next incoming INVITE goes to this call. */
	public void listen(Handler call)
	{
		listener = call;
	}

	/** Requests with this Call-ID go to the owner. */
	public void register(String callId, Handler owner)
	{
		handlers.put(callId, owner);
	}

	public void unregister(Handler owner)
	{
		handlers.values().removeAll(Collections.singleton(owner));
	}

	/**
	 * A client transaction for the request, not yet sent; its events go to the owner.
	 */
	public javax.sip.ClientTransaction newTransaction(SipMessage request, Handler owner) throws SipException
	{
		javax.sip.ClientTransaction transaction = 
			provider.getNewClientTransaction((Request) request.getJainMessage().clone());
		transaction.setApplicationData(owner);
		return transaction;
	}

	/** The server transaction of a received request. */
	public ServerTransaction getServerTransaction(RequestEvent event) throws SipException
	{
		ServerTransaction transaction = event.getServerTransaction();
		if (transaction == null) {
			transaction = provider.getNewServerTransaction(event.getRequest());
		}
		return transaction;
	}

	/** Answers a request without a body. */
	public void respond(RequestEvent event, int code)
	{
		try {
			getServerTransaction(event).sendResponse(messageFactory.createResponse(code, event.getRequest()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processRequest(RequestEvent event)
	{
		Request request = event.getRequest();
		String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		Handler owner = (Handler) handlers.get(callId);
		if ((owner == null) && request.getMethod().equals(Request.INVITE) && (listener != null)) {
			owner = listener;
			listener = null;
			register(callId, owner);
		}
		if (owner != null) {
			owner.process(event);
		} else if (!request.getMethod().equals(Request.ACK)) {
			respond(event, request.getMethod().equals(Request.INVITE) ? Response.BUSY_HERE 
					: Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
		}
	}

	public void processResponse(ResponseEvent event)
	{
		if (event.getClientTransaction() != null) {
			Handler owner = (Handler) event.getClientTransaction().getApplicationData();
			if (owner != null) {
				owner.process(event);
			}
		}
	}

	public void processTimeout(TimeoutEvent event)
	{
		if (!event.isServerTransaction()) {
			Handler owner = (Handler) event.getClientTransaction().getApplicationData();
			if (owner != null) {
				owner.process(event);
			}
		}
	}

	public void processIOException(IOExceptionEvent event)
	{
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event)
	{
	}

	public void processDialogTerminated(DialogTerminatedEvent event)
	{
	}
}
