// Stand-in for the PoC server (SIP over UDP on 127.0.0.1:5060, on JAIN-SIP): registrar with Digest MD5 against the
// account store; PUBLISH; SUBSCRIBE with NOTIFYs of a session's members (conference-info) or of the subscriber's
// contacts (PIDF, again when his resource-lists change); focus of group sessions (members from the stored poc-groups
// documents) and ad-hoc sessions (the INVITE's resource-list, more by an in-dialog request), each with RTP relay on an
// even port P and TBCP floor control on P+1; a calling client is answered once another member is in (until then it
// rings and may CANCEL). It reaches a client at the address its requests came from. For tests it also plays other
// users' phones: online(), ring(), talk(), stopTalking(), hangUp().
package pocstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public final class PocServer implements SipListener {
	private static final Pattern AUDIO = Pattern.compile("m=audio (\\d+)");
	private static final String BOUNDARY = "pocstub-pidf";
	private static final int SSRC = 0x50530001;
	private static final Random random = new Random();
	private final Stubs store;
	private final int port;
	private final SipStack stack;
	private final SipProvider provider;
	private final HeaderFactory headers;
	private final MessageFactory messages;
	private final AddressFactory addresses;
	private final ContactHeader contact;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Leg> legs = new HashMap<String, Leg>();
	private final List<Leg> watchers = new ArrayList<Leg>();
	private final Set<String> phones = new HashSet<String>();
	private final Map<String, String> floorOwners = new HashMap<String, String>();
	private final Map<String, Integer> audio = new HashMap<String, Integer>();
	private final Map<String, Integer> subscribes = new HashMap<String, Integer>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private int nextPort = 30000;
	private int adhocs;

	/** A dialog with one user: a call leg or a subscription. A leg with no host is a phone this server plays. */
	private static final class Leg {
		String user;
		String callId;
		String localTag;
		String remoteTag;
		Address local;
		Address remote;
		String host;
		int port;
		long cseq;
		/** the session's URI as the user's client names it (its INVITE's request URI) */
		String key;
		Session session;
		boolean joined;
		InetSocketAddress rtp;
		InetSocketAddress tbcp;
		int ssrc;
		ClientTransaction invite;
		/** a caller's INVITE, held (180) until another member answers */
		ServerTransaction answer;
		String event;
		long expires;
	}

	/** A group or ad-hoc session: its members, call legs, conference subscriptions, media ports and floor. */
	private final class Session {
		final String uri;
		final List<String> members;
		final List<Leg> legs = new ArrayList<Leg>();
		final List<Leg> subs = new ArrayList<Leg>();
		final DatagramSocket rtp;
		final DatagramSocket tbcp;
		Leg floor;
		ScheduledFuture<?> talk;
		int version;
		int seq;

		Session(String uri, List<String> members) throws IOException {
			this.uri = uri;
			this.members = new ArrayList<String>(members);
			DatagramSocket[] pair = null;
			for (InetAddress host = InetAddress.getByName(Stubs.HOST); pair == null; nextPort = nextPort < 39998 ? nextPort + 2 : 30000) {
				DatagramSocket even = null;
				try {
					even = new DatagramSocket(nextPort, host);
					pair = new DatagramSocket[] { even, new DatagramSocket(nextPort + 1, host) };
				} catch (SocketException e) {
					if (even != null) {
						even.close();
					}
				}
			}
			rtp = pair[0];
			tbcp = pair[1];
			sessions.put(uri, this);
			new Thread(() -> receive(this, rtp)).start();
			new Thread(() -> receive(this, tbcp)).start();
		}

		Leg leg(String user) {
			for (Leg l : legs) {
				if (l.user.equals(user)) {
					return l;
				}
			}
			return null;
		}

		Leg from(SocketAddress address, boolean control) {
			for (Leg l : legs) {
				if (address.equals(control ? l.tbcp : l.rtp)) {
					return l;
				}
			}
			return null;
		}

		int joined() {
			int n = 0;
			for (Leg l : legs) {
				n += l.joined ? 1 : 0;
			}
			return n;
		}

		void close() {
			sessions.remove(uri);
			rtp.close();
			tbcp.close();
			if (talk != null) {
				talk.cancel(false);
			}
		}
	}

	PocServer(Stubs store, int port) throws Exception {
		this.store = store;
		this.port = port;
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "pocstub-" + System.identityHashCode(this));
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		stack = factory.createSipStack(properties);
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
		addresses = factory.createAddressFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(Stubs.HOST, port, "udp"));
		provider.addSipListener(this);
		contact = headers.createContactHeader(addresses.createAddress("sip:" + Stubs.HOST + ":" + port));
		stack.start();
		// JAIN-SIP's UDP thread makes, when it first runs, what stack.stop() needs to close the port
		Thread.sleep(100);
	}

	void stop() {
		synchronized (this) {
			for (Session s : new ArrayList<Session>(sessions.values())) {
				s.close();
			}
		}
		timer.shutdownNow();
		stack.stop();
	}

	// ---- what tests use to play other users' phones and to look at results

	/** The user's phone is on: it is present and answers every call at once. */
	public synchronized void online(String user) throws Exception {
		phones.add(user);
		notifyAll(watchers);
	}

	public synchronized void offline(String user) throws Exception {
		phones.remove(user);
		notifyAll(watchers);
	}

	/** The user's resource-lists changed on the XDMS: his presence subscriptions are sent the new list's state. */
	synchronized void contactsChanged(String user) {
		List<Leg> subs = new ArrayList<Leg>();
		for (Leg sub : watchers) {
			if (sub.user.equals(user)) {
				subs.add(sub);
			}
		}
		notifyAll(subs);
	}

	/** The user's phone calls the group (URI with or without sip:); false if there is no such group or nobody to ring. */
	public synchronized boolean ring(String user, String group) throws Exception {
		Session s = sessions.get(key(group));
		List<String> members = s != null ? s.members : store.groupMembers(key(group));
		if (members == null) {
			return false;
		}
		return call(s != null ? s : new Session(key(group), members), phone(user));
	}

	/** The user's phone, in the session, takes the floor and sends audio every 160 ms until stopTalking; false if denied. */
	public synchronized boolean talk(String group, String user) throws IOException {
		Session s = sessions.get(key(group));
		Leg l = s == null ? null : s.leg(user);
		if (l == null || l.host != null || !request(s, l, l.ssrc)) {
			return false;
		}
		if (s.talk != null) {
			s.talk.cancel(false);
		}
		s.seq = 0;
		s.talk = timer.scheduleAtFixedRate(() -> speak(s, l), 0, 160, TimeUnit.MILLISECONDS);
		return true;
	}

	public synchronized void stopTalking(String group, String user) throws IOException {
		Session s = sessions.get(key(group));
		if (s != null && s.leg(user) != null) {
			release(s, s.leg(user));
		}
	}

	/** The user's phone leaves the session. */
	public synchronized void hangUp(String group, String user) throws Exception {
		Session s = sessions.get(key(group));
		if (s != null) {
			leave(s.leg(user));
		}
	}

	/** The users in the session now. */
	public List<String> participants(String group) {
		return users(group, true);
	}

	/** The users in the session who have not answered yet: members being rung, callers held until one answers. */
	public List<String> ringing(String group) {
		return users(group, false);
	}

	private synchronized List<String> users(String group, boolean joined) {
		List<String> users = new ArrayList<String>();
		Session s = sessions.get(key(group));
		for (Leg l : s == null ? new ArrayList<Leg>() : s.legs) {
			if (l.joined == joined) {
				users.add(l.user);
			}
		}
		return users;
	}

	/** The last user granted the floor in the session. */
	public synchronized String floorOwner(String group) {
		return floorOwners.get(key(group));
	}

	/** The presence SUBSCRIBEs (first, refreshing or ending) the user's client sent. */
	public synchronized int subscribes(String user) {
		Integer n = subscribes.get(user);
		return n == null ? 0 : n;
	}

	/** The RTP packets the floor holders sent into the session. */
	public synchronized int audioPackets(String group) {
		Integer n = audio.get(key(group));
		return n == null ? 0 : n;
	}

	// ---- SIP

	@Override
	public synchronized void processRequest(RequestEvent e) {
		Request r = e.getRequest();
		try {
			String method = r.getMethod();
			if (method.equals(Request.REGISTER)) {
				register(e);
			} else if (method.equals(Request.PUBLISH)) {
				reply(e, 200, null, null, headers.createSIPETagHeader(tag()), headers.createExpiresHeader(expires(r, 3600)));
			} else if (method.equals(Request.SUBSCRIBE)) {
				subscribe(e);
			} else if (method.equals(Request.INVITE)) {
				invite(e);
			} else if (method.equals(Request.BYE) || method.equals(Request.CANCEL)) {
				Leg l = legs.get(callId(r));
				reply(e, 200, null, null);
				if (l != null && l.answer != null && method.equals(Request.CANCEL)) {
					answer(l.answer, 487, l.localTag, null);
				}
				leave(l);
			} else if (!method.equals(Request.ACK)) {
				// the in-dialog "add members" request (REFER with a resource-list) rings the listed users
				Leg l = legs.get(callId(r));
				reply(e, method.equals(Request.REFER) ? 202 : 200, null, null);
				if (l != null && l.joined) {
					for (String user : Stubs.entries(content(r))) {
						if (!l.session.members.contains(user)) {
							l.session.members.add(user);
						}
						ringMember(l.session, user, l.user);
					}
					notifyAll(l.session.subs);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public synchronized void processResponse(ResponseEvent e) {
		Response r = e.getResponse();
		Leg l = legs.get(callId(r));
		if (l == null || l.invite == null || r.getStatusCode() < 200
				|| !((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod().equals(Request.INVITE)) {
			return;
		}
		try {
			if (r.getStatusCode() >= 300) {
				leave(l);
				return;
			}
			l.remoteTag = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag();
			provider.sendRequest(request(l, Request.ACK));
			if (!l.joined) {
				media(l, content(r));
				join(l.session, l);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public synchronized void processTimeout(TimeoutEvent e) {
		if (!e.isServerTransaction() && e.getClientTransaction().getRequest().getMethod().equals(Request.INVITE)) {
			try {
				leave(legs.get(callId(e.getClientTransaction().getRequest())));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent e) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent e) {
	}

	private void register(RequestEvent e) throws Exception {
		Request r = e.getRequest();
		String user = ((SipURI) ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		AuthorizationHeader auth = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
		Stubs.Account account = store.accounts.get(user);
		if (auth == null) {
			WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
			challenge.setRealm(((SipURI) r.getRequestURI()).getHost());
			challenge.setNonce(tag());
			challenge.setAlgorithm("MD5");
			challenge.setQop("auth");
			reply(e, 401, null, null, challenge);
		} else if (account == null || !digest(auth, account.password, r.getMethod()).equals(auth.getResponse())) {
			reply(e, 403, null, null);
		} else {
			ContactHeader c = (ContactHeader) r.getHeader(ContactHeader.NAME);
			int expires = expires(r, c != null && c.getExpires() >= 0 ? c.getExpires() : 3600);
			if (expires > 0) {
				store.registrations.put(user, source(r));
			} else {
				store.registrations.remove(user);
			}
			// nextnonce: the client's next REGISTER (refresh or removal) goes through at once, with no new challenge
			reply(e, 200, null, null, headers.createExpiresHeader(expires), c, headers.createHeader("Authentication-Info", "nextnonce=\"" + tag() + "\""));
			notifyAll(watchers);
		}
	}

	private void subscribe(RequestEvent e) throws Exception {
		Request r = e.getRequest();
		EventHeader event = (EventHeader) r.getHeader(EventHeader.NAME);
		SipURI to = (SipURI) r.getRequestURI();
		int expires = expires(r, 3600);
		Leg sub = dialog(r);
		sub.event = event != null ? event.getEventType() : "presence";
		Session s = null;
		if (sub.event.equals("conference")) {
			String uri = to.getUser() + "@" + to.getHost();
			s = sessions.get(uri);
			for (Session other : sessions.values()) {
				Leg l = other.leg(sub.user);
				s = s == null && l != null && uri.equals(l.key) ? other : s;
			}
			if (s == null) {
				legs.remove(sub.callId);
				reply(e, 404, null, null);
				return;
			}
		}
		// a presence subscription is accepted as an RFC 3265 presence server accepts it: 202 Accepted
		reply(e, s == null ? 202 : 200, sub.localTag, null, headers.createExpiresHeader(expires));
		if (s == null) {
			subscribes.put(sub.user, subscribes(sub.user) + 1);
		}
		sub.expires = System.currentTimeMillis() + expires * 1000L;
		sub.session = s;
		List<Leg> list = s != null ? s.subs : watchers;
		list.remove(sub);
		if (expires > 0) {
			list.add(sub);
			notify(sub);
		} else {
			legs.remove(sub.callId);
		}
	}

	private void invite(RequestEvent e) throws Exception {
		Request r = e.getRequest();
		String body = content(r);
		Leg l = dialog(r);
		if (l.session != null) {
			reply(e, 200, l.localTag, sdp(l.session));
			return;
		}
		SipURI to = (SipURI) r.getRequestURI();
		l.key = to.getUser() + "@" + to.getHost();
		List<String> list = Stubs.entries(body);
		Session s = sessions.get(l.key);
		if (s == null) {
			List<String> members = list.isEmpty() ? store.groupMembers(l.key) : list;
			if (members == null) {
				legs.remove(l.callId);
				reply(e, 404, null, null);
				return;
			}
			members.add(0, l.user);
			s = new Session(list.isEmpty() ? l.key : "Adhoc+" + (++adhocs) + "@" + to.getHost(), new ArrayList<String>(new LinkedHashSet<String>(members)));
		}
		media(l, body);
		if (!call(s, l)) {
			legs.remove(l.callId);
			reply(e, 480, null, null);
			return;
		}
		if (s.joined() > 1) {
			reply(e, 200, l.localTag, sdp(s));
		} else {
			l.joined = false;
			l.answer = reply(e, 180, l.localTag, null);
		}
	}

	/** The caller starts or joins the session; its other members are rung. False if nobody else is or can be in it. */
	private boolean call(Session s, Leg caller) throws Exception {
		for (String user : s.members) {
			if (!user.equals(caller.user)) {
				ringMember(s, user, caller.user);
			}
		}
		if (s.legs.isEmpty()) {
			s.close();
			return false;
		}
		join(s, caller);
		return true;
	}

	/** A phone played here joins at once; a registered client gets an INVITE from the session's URI. */
	private void ringMember(Session s, String user, String by) throws Exception {
		InetSocketAddress at = store.registrations.get(user);
		if (s.leg(user) != null) {
			return;
		}
		if (phones.contains(user)) {
			join(s, phone(user));
			return;
		}
		if (at == null) {
			return;
		}
		Leg l = new Leg();
		l.user = user;
		l.callId = provider.getNewCallId().getCallId();
		l.localTag = tag();
		l.local = addresses.createAddress("sip:" + s.uri);
		l.local.setDisplayName(nickname(by));
		l.remote = addresses.createAddress("sip:" + user + "@" + domain(s.uri));
		l.host = at.getHostString();
		l.port = at.getPort();
		l.session = s;
		Request r = request(l, Request.INVITE);
		r.setContent(sdp(s), headers.createContentTypeHeader("application", "sdp"));
		l.invite = provider.getNewClientTransaction(r);
		legs.put(l.callId, l);
		s.legs.add(l);
		l.invite.sendRequest();
	}

	private void join(Session s, Leg l) throws Exception {
		Leg old = s.leg(l.user);
		if (old != null && old != l) {
			s.legs.remove(old);
			legs.remove(old.callId);
		}
		l.session = s;
		l.joined = true;
		if (!s.legs.contains(l)) {
			s.legs.add(l);
		}
		for (Leg held : s.legs) {
			if (held.answer != null) {
				answer(held.answer, 200, held.localTag, sdp(s));
				held.answer = null;
				held.joined = true;
			}
		}
		notifyAll(s.subs);
	}

	/** The leg leaves its session; a session left with one leg ends: BYE to a joined client, CANCEL to a ringing one. */
	private void leave(Leg l) throws Exception {
		if (l == null) {
			return;
		}
		legs.remove(l.callId);
		Session s = l.session;
		if (s == null || !s.legs.remove(l)) {
			return;
		}
		if (s.floor == l) {
			release(s, l);
		}
		if (s.legs.size() > 1) {
			notifyAll(s.subs);
			return;
		}
		for (Leg other : s.legs) {
			legs.remove(other.callId);
			if (other.host != null && other.joined) {
				provider.getNewClientTransaction(request(other, Request.BYE)).sendRequest();
			} else if (other.answer != null) {
				answer(other.answer, 480, other.localTag, null);
			} else if (other.host != null) {
				provider.getNewClientTransaction(other.invite.createCancel()).sendRequest();
			}
		}
		s.legs.clear();
		notifyAll(s.subs);
		s.close();
	}

	/** NOTIFY each live subscriber: of a session's members' state, or of his contacts' presence. */
	private void notifyAll(List<Leg> subs) {
		for (Iterator<Leg> i = subs.iterator(); i.hasNext();) {
			Leg sub = i.next();
			if (sub.expires < System.currentTimeMillis()) {
				i.remove();
			} else {
				notify(sub);
			}
		}
	}

	/** NOTIFY a subscriber, a moment later so that its client has the response that goes before. */
	private void notify(Leg sub) {
		timer.schedule(() -> {
			synchronized (this) {
				try {
					Request r = request(sub, Request.NOTIFY);
					SubscriptionStateHeader state = headers.createSubscriptionStateHeader("active");
					state.setExpires((int) Math.max(1, (sub.expires - System.currentTimeMillis()) / 1000));
					r.addHeader(headers.createEventHeader(sub.event));
					r.addHeader(state);
					if (sub.session != null) {
						r.setContent(conferenceInfo(sub.session), headers.createContentTypeHeader("application", "conference-info+xml"));
					} else {
						ContentTypeHeader type = headers.createContentTypeHeader("multipart", "related");
						type.setParameter("boundary", BOUNDARY);
						r.setContent(presence(sub), type);
					}
					provider.getNewClientTransaction(r).sendRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 100, TimeUnit.MILLISECONDS);
	}

	/** conference-info with a user per member (and caller): connected, alerting (being rung) or disconnected. */
	private String conferenceInfo(Session s) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<conference-info xmlns=\"urn:ietf:params:xml:ns:conference-info\" entity=\"sip:"
				+ s.uri.replace("&", "&amp;") + "\" state=\"full\" version=\"" + (++s.version) + "\"><users>");
		Set<String> users = new LinkedHashSet<String>(s.members);
		for (Leg l : s.legs) {
			users.add(l.user);
		}
		for (String user : users) {
			Leg l = s.leg(user);
			String id = "sip:" + user + "@" + domain(s.uri);
			xml.append("<user entity=\"" + id + "\"><endpoint entity=\"" + id + "\"><status>"
					+ (l == null ? "disconnected" : l.joined ? "connected" : "alerting") + "</status></endpoint></user>");
		}
		return xml.append("</users></conference-info>").toString();
	}

	/** One PIDF part per contact of the subscriber, open when the contact is registered, in the line layout the client reads (one element a line, lines ending in CRLF). */
	private String presence(Leg sub) {
		StringBuilder body = new StringBuilder();
		for (String c : store.contacts(sub.user)) {
			body.append("--" + BOUNDARY + "\r\nContent-Type: application/pidf+xml\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
					+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + c + "@" + ((SipURI) sub.remote.getURI()).getHost() + "\">\r\n"
					+ "  <tuple id=\"poc\">\r\n    <status>\r\n      <basic>"
					+ (phones.contains(c) || store.registrations.containsKey(c) ? "open" : "closed")
					+ "</basic>\r\n    </status>\r\n  </tuple>\r\n</presence>\r\n");
		}
		return body.append("--" + BOUNDARY + "--\r\n").toString();
	}

	// ---- floor control and media

	private void receive(Session s, DatagramSocket socket) {
		byte[] b = new byte[2048];
		DatagramPacket p = new DatagramPacket(b, b.length);
		while (true) {
			try {
				p.setLength(b.length);
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				try {
					Leg l = s.from(p.getSocketAddress(), socket == s.tbcp);
					if (l == null || p.getLength() <= 1) {
						continue;
					}
					if (socket == s.rtp && l == s.floor) {
						audio.put(s.uri, audioPackets(s.uri) + 1);
						for (Leg other : s.legs) {
							if (other != l && other.joined && other.rtp != null) {
								s.rtp.send(new DatagramPacket(b, p.getLength(), other.rtp));
							}
						}
					} else if (socket == s.tbcp && p.getLength() >= 12 && (b[0] & 0xC0) == 0x80 && (b[1] & 0xFF) == 204) {
						if ((b[0] & 0x1F) == 0) {
							request(s, l, ByteBuffer.wrap(b).getInt(4));
						} else if ((b[0] & 0x1F) == 4) {
							release(s, l);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Floor REQUEST: GRANT when free (TAKEN to the others), else DENY. */
	private boolean request(Session s, Leg l, int ssrc) throws IOException {
		l.ssrc = ssrc;
		String denied = s.floor != null && s.floor != l ? "Floor already taken" : s.joined() < 2 ? "No other participants" : null;
		if (denied != null) {
			byte[] text = denied.getBytes(StandardCharsets.UTF_8);
			send(s, l, tbcp(3, ByteBuffer.allocate(2 + text.length).put((byte) 1).put((byte) text.length).put(text).array()));
			return false;
		}
		if (s.floor != l) {
			s.floor = l;
			floorOwners.put(s.uri, l.user);
			for (Leg other : s.legs) {
				if (other != l && other.joined) {
					send(s, other, taken(s, l));
				}
			}
		}
		send(s, l, tbcp(1, new byte[8]));
		return true;
	}

	/** Floor RELEASE by the holder: IDLE to all; from another, the floor's state to him. */
	private void release(Session s, Leg l) throws IOException {
		if (s.floor == l) {
			s.floor = null;
			if (s.talk != null) {
				s.talk.cancel(false);
				s.talk = null;
			}
			for (Leg other : s.legs) {
				if (other.joined) {
					send(s, other, tbcp(5, new byte[0]));
				}
			}
		} else {
			send(s, l, s.floor == null ? tbcp(5, new byte[0]) : taken(s, s.floor));
		}
	}

	/** TAKEN: the speaker's SSRC (as in his RTP), his URI and his name. */
	private byte[] taken(Session s, Leg speaker) {
		byte[] id = ("sip:" + speaker.user + "@" + domain(s.uri)).getBytes(StandardCharsets.UTF_8);
		byte[] name = nickname(speaker.user).getBytes(StandardCharsets.UTF_8);
		return tbcp(2, ByteBuffer.allocate(8 + id.length + name.length).putInt(speaker.ssrc).put((byte) 1).put((byte) id.length).put(id)
				.put((byte) 2).put((byte) name.length).put(name).array());
	}

	/** A TBCP message (RTCP APP "PoC1", padded to 32 bits). */
	private static byte[] tbcp(int type, byte[] fields) {
		ByteBuffer b = ByteBuffer.allocate((12 + fields.length + 3) / 4 * 4);
		b.put((byte) (0x80 | type)).put((byte) 204).putShort((short) (b.capacity() / 4 - 1)).putInt(SSRC).putInt(0x506F4331).put(fields);
		return b.array();
	}

	private void send(Session s, Leg l, byte[] packet) throws IOException {
		if (l.tbcp != null) {
			s.tbcp.send(new DatagramPacket(packet, packet.length, l.tbcp));
		}
	}

	/** One RTP packet of a played phone's talk burst: AMR octet-aligned, 8 MR515 frames with every parameter zero. */
	private synchronized void speak(Session s, Leg speaker) {
		ByteBuffer b = ByteBuffer.allocate(12 + 1 + 8 + 8 * 13);
		b.put((byte) 0x80).put((byte) (s.seq == 0 ? 0x80 | 106 : 106)).putShort((short) s.seq).putInt(s.seq * 1280).putInt(speaker.ssrc).put((byte) 0xF0);
		for (int i = 0; i < 8; i++) {
			b.put((byte) (i < 7 ? 0x8C : 0x0C));
		}
		s.seq++;
		for (Leg other : s.legs) {
			if (other != speaker && other.joined && other.rtp != null) {
				try {
					s.rtp.send(new DatagramPacket(b.array(), b.capacity(), other.rtp));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---- helpers

	/** The leg's media addresses from its SDP: RTP on the audio port, floor control on the next. */
	private static void media(Leg l, String sdp) {
		Matcher m = AUDIO.matcher(sdp);
		if (m.find()) {
			l.rtp = new InetSocketAddress(l.host, Integer.parseInt(m.group(1)));
			l.tbcp = new InetSocketAddress(l.host, Integer.parseInt(m.group(1)) + 1);
		}
	}

	/** The leg of an incoming request's dialog, made at its first request. */
	private Leg dialog(Request r) throws Exception {
		Leg l = legs.get(callId(r));
		if (l == null) {
			FromHeader from = (FromHeader) r.getHeader(FromHeader.NAME);
			ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
			InetSocketAddress at = source(r);
			l = new Leg();
			l.callId = callId(r);
			l.user = ((SipURI) from.getAddress().getURI()).getUser();
			l.remote = from.getAddress();
			l.remoteTag = from.getTag();
			l.local = to.getAddress();
			l.localTag = to.getTag() != null ? to.getTag() : tag();
			l.host = at.getHostString();
			l.port = at.getPort();
			legs.put(l.callId, l);
		}
		return l;
	}

	/** Where a request came from: its top Via's received/rport, else its sent-by. */
	private static InetSocketAddress source(Request r) {
		ViaHeader via = (ViaHeader) r.getHeader(ViaHeader.NAME);
		return new InetSocketAddress(via.getReceived() != null ? via.getReceived() : via.getHost(),
				via.getRPort() > 0 ? via.getRPort() : via.getPort() > 0 ? via.getPort() : 5060);
	}

	/** A request in the leg's dialog, sent to the address the user is reached at. */
	private Request request(Leg l, String method) throws Exception {
		SipURI uri = addresses.createSipURI(l.user, l.host);
		uri.setPort(l.port);
		if (!method.equals(Request.ACK)) {
			l.cseq++;
		}
		Request r = messages.createRequest(uri, method, headers.createCallIdHeader(l.callId), headers.createCSeqHeader(l.cseq, method),
				headers.createFromHeader(l.local, l.localTag), headers.createToHeader(l.remote, l.remoteTag),
				Collections.singletonList(headers.createViaHeader(Stubs.HOST, port, "udp", "z9hG4bK" + tag())), headers.createMaxForwardsHeader(70));
		r.addHeader((Header) contact.clone());
		return r;
	}

	/** A response; tag is the dialog's local tag for a dialog-making 2xx (with Contact), else null. */
	private ServerTransaction reply(RequestEvent e, int code, String tag, String sdp, Header... extra) throws Exception {
		ServerTransaction t = e.getServerTransaction();
		return answer(t != null ? t : provider.getNewServerTransaction(e.getRequest()), code, tag, sdp, extra);
	}

	private ServerTransaction answer(ServerTransaction t, int code, String tag, String sdp, Header... extra) throws Exception {
		Response r = messages.createResponse(code, t.getRequest());
		if (code == 480) {
			r.setReasonPhrase("No other participants");
		}
		ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
		if (to.getTag() == null) {
			to.setTag(tag != null ? tag : tag());
		}
		for (Header h : extra) {
			if (h != null) {
				r.addHeader(h);
			}
		}
		if (tag != null) {
			r.addHeader((Header) contact.clone());
		}
		if (sdp != null) {
			r.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		}
		t.sendResponse(r);
		return t;
	}

	private static String sdp(Session s) {
		int p = s.rtp.getLocalPort();
		return "v=0\r\no=pocstub " + p + " 1 IN IP4 " + Stubs.HOST + "\r\ns=PoC\r\nc=IN IP4 " + Stubs.HOST + "\r\nt=0 0\r\n"
				+ "m=audio " + p + " RTP/AVP 106\r\na=rtpmap:106 AMR/8000\r\na=fmtp:106 octet-align=1\r\n"
				+ "m=application " + (p + 1) + " udp TBCP\r\na=fmtp:TBCP queuing=0; tb_priority=1; timestamp=0; poc_sess_priority=0; poc_lock=0\r\n";
	}

	private static String digest(AuthorizationHeader a, String password, String method) throws Exception {
		String ha1 = md5(a.getUsername() + ":" + a.getRealm() + ":" + password);
		String ha2 = md5(method + ":" + a.getParameter("uri"));
		return md5(ha1 + ":" + a.getNonce() + (a.getQop() == null ? "" : ":" + a.getParameter("nc") + ":" + a.getCNonce() + ":" + a.getQop()) + ":" + ha2);
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private Leg phone(String user) {
		Leg l = new Leg();
		l.user = user;
		l.ssrc = random.nextInt();
		return l;
	}

	private String nickname(String user) {
		Stubs.Account account = store.accounts.get(user);
		return account != null && account.nickname != null ? account.nickname : user;
	}

	private static int expires(Request r, int otherwise) {
		return r.getExpires() != null ? r.getExpires().getExpires() : otherwise;
	}

	private static String callId(Message m) {
		return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String content(Message m) {
		return m.getRawContent() == null ? "" : new String(m.getRawContent(), StandardCharsets.UTF_8);
	}

	private static String key(String group) {
		return group.startsWith("sip:") ? group.substring(4) : group;
	}

	private static String domain(String uri) {
		return uri.substring(uri.indexOf('@') + 1);
	}

	private static String tag() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
