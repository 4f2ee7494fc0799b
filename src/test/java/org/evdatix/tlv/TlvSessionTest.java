package org.evdatix.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import orange.poc.client.android.testing.PocTestRunner;

import org.dalvinix.core.call.CallListenerAdapter;
import org.dalvinix.core.call.SessionCallback;
import org.evdatix.tlv.agent.ContactListAgent;
import org.evdatix.tlv.agent.ContactListListener;
import org.evdatix.tlv.agent.PresenceAgent;
import org.evdatix.tlv.agent.SessionHandler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.presence.model.AuthPolicy;
import org.presence.model.GroupsListing;
import org.presence.model.ResourceLists;
import org.presence.model.XcapDirectory;
import org.quaroro.transport.IpAddress;
import org.quaroro.transport.UdpSocket;
import org.stack.sip.address.NameAddress;
import org.wellador.presence.ResponseListener;
import org.wellador.util.SessionConfig;

/** The TLV client against a server played on a loopback socket: calls in and out, a BYE, a push list, a NOTIFY. */
@RunWith(PocTestRunner.class)
public class TlvSessionTest {
	private static final String GROUP = "sip:100&13800000002@ptt.com";
	private static final String BOB = "sip:13800000002@ptt.com";
	private final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
	private final DatagramSocket server;
	private final DatagramPacket received = new DatagramPacket(new byte[1024], 1024);
	private SocketAddress client;
	private TlvProvider provider;

	public TlvSessionTest() throws Exception {
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		UdpSocket socket = new UdpSocket(0);
		client = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
		provider = new TlvProvider(socket, new IpAddress("127.0.0.1"), server.getLocalPort());
	}

	@After
	public void close() {
		provider.reset();
		server.close();
	}

	/** An attribute: tag, length, then the value made of these strings and attributes. */
	private static byte[] attr(int tag, Object... value) {
		ByteBuffer b = ByteBuffer.allocate(256).put((byte) tag).put((byte) 0);
		for (Object v : value) {
			b.put(v instanceof String ? ((String) v).getBytes() : (byte[]) v);
		}
		b.put(1, (byte) (b.position() - 2));
		return Arrays.copyOf(b.array(), b.position());
	}

	/** A TLV message as the server sends it: the header of the type and sequence, then the attributes. */
	private void send(int type, int sequence, byte[]... attrs) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(512).put((byte) 0x80).put((byte) 240).putShort((short) 0).putInt(7)
				.put((byte) type).put((byte) 0).putShort((short) sequence);
		for (byte[] a : attrs) {
			b.put(a);
		}
		b.putShort(2, (short) (b.position() / 4 - 1));
		server.send(new DatagramPacket(b.array(), b.position(), client));
	}

	/** The type of the next message the client sent. */
	private int receive() throws Exception {
		received.setLength(1024);
		server.receive(received);
		return received.getData()[8] & 0xff;
	}

	private String receivedText() {
		return new String(received.getData(), 0, received.getLength(), StandardCharsets.ISO_8859_1);
	}

	private Object next() throws InterruptedException {
		return heard.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void groupCallIsTakenAndItsByeAnsweredAndAnAdhocCallToSixGoesOut() throws Exception {
		CallListenerAdapter listener = new CallListenerAdapter() {
			@Override
			public void onCallIncoming(SessionCallback call, NameAddress caller) {
				heard.add(call);
				heard.add(caller.getAddress().toString());
			}

			@Override
			public void onCallClosing(SessionCallback call) {
				heard.add("closing");
			}

			@Override
			public void onCallAccepted(SessionCallback call) {
				heard.add("accepted");
			}
		};
		SessionHandler listening = new SessionHandler(provider, listener);
		listening.listen();

		// the server invites the user to a group's session he has not been in: the listening handler takes it
		send(2, 9, attr(51, BOB), attr(60, GROUP));
		assertSame(listening, next());
		assertEquals(GROUP, next());
		listening.accept(null);
		assertEquals(130, receive());
		// the session ends from the server: its BYE is answered
		send(3, 10, attr(51, BOB), attr(60, GROUP));
		assertEquals(131, receive());
		assertTrue(receivedText().contains(GROUP));
		assertEquals("closing", next());

		// an ad-hoc call to six, built as SessionManager builds it: every member goes out; a repeated answer is heard once
		TlvMessage invite = new TlvMessage();
		invite.sipUri = "sip:13800000001@ptt.com";
		invite.callType = TlvMessage.roleCaller;
		invite.groupMembers = new Vector<String>();
		for (int i = 10; i < 16; i++) {
			invite.groupMembers.add("sip:138000000" + i + "@ptt.com");
		}
		invite.memberCount = (byte) invite.groupMembers.size();
		invite.groupName = "ADHOC";
		assertTrue(invite.buildInvite());
		new SessionHandler(provider, listener).call(invite);
		assertEquals(2, receive());
		assertTrue(receivedText().contains("sip:13800000015@ptt.com"));
		int sequence = ByteBuffer.wrap(received.getData()).getShort(10);
		for (int i = 0; i < 2; i++) {
			send(130, sequence, attr(70, new byte[] { 0, (byte) 200 }), attr(60, "sip:adhoc1@ptt.com"));
		}
		assertEquals("accepted", next());
		assertNull(heard.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void pushedContactAndNotifiedPresenceReachTheAgentsAndAreAnswered() throws Exception {
		new ContactListAgent(provider, new SessionConfig(), new ContactListListener() {
			public void onContactAdded(String name, String addr) {
				heard.add(name + " " + addr);
			}

			public void onContactRemoved(String name, String addr) {
			}

			public void onGroupMember(String groupName, String groupUrl, String memberName, String memberAddr) {
			}

			public void onListEnd() {
			}
		});
		new PresenceAgent(provider, new SessionConfig(), new ResponseListener() {
			public void onDirectory(XcapDirectory xd) {
			}

			public void onResourceLists(ResourceLists rls) {
			}

			public void onAuthPolicy(AuthPolicy ap) {
			}

			public void onGroups(GroupsListing grl) {
				heard.add(grl.getPresenceMap());
			}
		});
		send(34, 11, attr(83, new byte[] { 1 }), attr(86, attr(52, "Bob"), attr(51, BOB)));
		assertEquals("Bob 13800000002@ptt.com", next());
		assertEquals(162, receive());
		send(67, 12, attr(51, BOB), attr(68, "open"));
		assertEquals("{" + BOB + "=open}", next().toString());
		assertEquals(195, receive());
	}
}
