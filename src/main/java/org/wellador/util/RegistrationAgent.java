/*
 * Registers the configured identity with the registrar and, once a registration is granted,
 * publishes PoC settings. register moves an integer state through idle, registering, registered,
 * unregistering and timed out, builds the REGISTER and starts a ClientTransaction whose callbacks
 * return to this object. Failure callbacks answer 401 and 407 challenges with digest credentials
 * and resend, up to three times per register call; success callbacks keep the next nonce, work out
 * the granted expiry and, if it is positive and nothing is published yet, send a PUBLISH. Errors
 * and publish success go to the RegistrationListener, and without a SipProvider all work passes to
 * a RegisterHandler.
 */
package org.wellador.util;

import java.util.Vector;

import org.stack.sip.address.NameAddress;
import org.stack.sip.address.SipUri;
import org.stack.sip.core.Parser;
import org.stack.sip.core.SipParser;
import org.stack.sip.core.SipProvider;
import org.stack.sip.core.SipSettings;
import org.stack.sip.header.AcceptContactHeader;
import org.stack.sip.header.AuthorizationHeader;
import org.stack.sip.header.ContactHeader;
import org.stack.sip.header.DigestAuthentication;
import org.stack.sip.header.EventHeader;
import org.stack.sip.header.ExpiresHeader;
import org.stack.sip.header.Header;
import org.stack.sip.header.ProxyAuthenticateHeader;
import org.stack.sip.header.ProxyAuthorizationHeader;
import org.stack.sip.header.StatusLine;
import org.stack.sip.header.SupportedHeader;
import org.stack.sip.header.ViaHeader;
import org.stack.sip.header.WwwAuthenticateHeader;
import org.stack.sip.message.MessageFactory;
import org.stack.sip.message.SipMessage;
import org.stack.sip.transaction.ClientTransaction;
import org.stack.sip.transaction.TransactionListener;
import org.evdatix.tlv.agent.RegisterHandler;

public final class RegistrationAgent implements TransactionListener
{
	private static String logTag = "RegisterAgent";
	/**
	 * Challenge resends since the last register call; reset there and capped at three.
	 */
	private int retryAttempts;
	
	private SipProvider userAgent;
	/**
	 * Most recent transaction, REGISTER or PUBLISH; each send replaces it.
	 */
	private ClientTransaction transaction;
	/**
	 * Built on first use, only when the manager has no SipProvider.
	 */
	private RegisterHandler fallbackAgent = null;
	
	
	private NameAddress fromAddress;
	private NameAddress contactAddress;
	/**
	 * nextnonce from the last Authentication-Info; while set, register adds Authorization without
	 * waiting for a challenge.
	 */
	private String   nonce;
	/**
	 * qop for digest: "auth" when the last challenge offered any qop, else null.
	 */
	private String   authScheme;
	// 0 timed out, 1 idle, 2 registering, 3 registered, 4 unregistering
	private int      state;
	/**
	 * Seconds asked for in the last register call, 0 while unregistering; the PUBLISH reuses it.
	 */
	private int      expires;

	private SessionConfig config;
	private RegistrationListener listener;
	private SessionManager sessionManager;

	/**
	 * The manager's userAgent may be null, which sends every register call to the fallback
	 * handler. The agent starts idle.
	 */
	public RegistrationAgent(SessionManager manager, SessionConfig configuration, RegistrationListener listener) 
	{
		this.sessionManager   = manager;
		this.userAgent        = manager.userAgent;
		this.config           = configuration;
		this.listener         = listener;
		this.fromAddress      = new NameAddress(configuration.identityUri);
		this.contactAddress   = new NameAddress(configuration.contactAddress);
		this.retryAttempts    = 0;
		this.nonce            = null;
		this.state            = 1;
		this.expires          = SipSettings.defaultExpires;
	}
	
	/**
	 * Stops only the current transaction; state is left as it was.
	 */
	public final void cancel()
	{
		if (transaction != null) {
			transaction.terminate();	
		}
	}
	
	/**
	 * Sends a REGISTER request; a non-positive value unregisters.

	 * @param seconds
	 */
	public final void register(int seconds)
	{
		if (userAgent != null) {
			
			// Each explicit call gets a fresh budget of three challenge resends.
			retryAttempts = 0;
			
			if (seconds > 0) {
				
				// A register during unregistering abandons it: calling onTransTimeout with the
				// pending REGISTER sets state 0 and reports a timeout to the listener. If there is
				// no transaction, or it is a PUBLISH, state stays 4 and the check below returns.
				if (state == 4) {
					if (transaction != null) {
						transaction.terminate();
					}
					onTransTimeout(transaction);
				}
				// Registration starts only from idle, registered or timed out; a call while
				// already registering is dropped.
				if (!((state == 1) || 
					 (state == 3)  || 
					 (state == 0)))
				{
					return;
				}

				expires = seconds;
				state   = 2;
			} 
			else {
				
				// An unregister during registering kills the pending REGISTER and marks state 0 so
				// the check below lets it through, without notifying the listener.
				if (state == 2) {
					if (transaction != null) {
						transaction.terminate();
					}
					state = 0;
				}
				// Unregistering is only sent from registered or timed out; from idle nothing is
				// sent.
				if (!((state == 3) || 
					 (state == 0)))
				{
					return;
				}
				expires = 0;
				state   = 4;
			}

			// 发送注册请求
			SipProvider ua  = userAgent; 
			NameAddress from    = fromAddress; 
			NameAddress to      = fromAddress; 
			NameAddress contact = contactAddress;
			
			SipUri fromUrl = from.getAddress();
			// The request URI is the registrar: host and port of the identity URI without its user
			// part; To and From are both the identity.
			SipUri requestUri =  new SipUri(fromUrl.getHost(), fromUrl.getPort());
			
			String localHost = ua.getHost();
			int localPort = ua.getPort();
			boolean useTls = ua.isRportSet();
			String transport = fromUrl.hasTransport() ? fromUrl.getTransport() : ua.getDefaultTransport();
			String branch = ua.pickCallId();
			SipMessage request = MessageFactory.createRequest("REGISTER", requestUri, from, to, contact, transport, localHost, localPort, useTls, branch, 1L, 
									   SipProvider.pickTag(), null, null, null);
			
			if (contact == null) {
				request.setHeader(new ContactHeader());
			}
			
			// Add the Expires header field
			request.setHeader(new ExpiresHeader (String.valueOf(expires)));
			
			// Add authentication
			if (nonce != null) {
				
				// Preemptive credentials use the stored nonce, the realm possibly learned from an
				// earlier challenge, and the request URI as the digest URI.
				AuthorizationHeader auth = new AuthorizationHeader ("Digest");
				auth.setUsername(config.userName);
				auth.setRealm(config.realm);
				auth.setNonce(nonce);
				auth.setUri(request.getRequestUri().toString());

				auth.setQop(authScheme);
				DigestAuthentication base64 = 
					new DigestAuthentication ("REGISTER", auth, config.authPassword);
				auth.setResponse(base64.getResponse());

				request.setHeader(auth);
			}
			transaction = new ClientTransaction (userAgent, request, this, 30000);
			transaction.start();
			SipLog.info(logTag, "Send REGISTER");
		}
		else {
			if (fallbackAgent == null) {
				fallbackAgent = new RegisterHandler(sessionManager.sessionStack, config, listener); 
			}
			fallbackAgent.sendRegister(seconds);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.stack.sip.transaction.TransactionListener#onTransTimeout(org.stack.sip.transaction.ClientTransaction)
	 */
	@Override
	public final void onTransTimeout(ClientTransaction t)
	{
		// Only REGISTER timeouts are reported; a null or PUBLISH transaction is ignored. State 0
		// later allows both register and unregister.
		if ((t != null) && 
			(t.getMethod().equals("REGISTER"))) {
				
			SipLog.errorNoThrowable(logTag, "REGISTER timerout");
			state = 0;
			if (listener != null) {
				listener.onError("REGISTER Timeout");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.stack.sip.transaction.TransactionListener#onTransFailureResponse(org.stack.sip.transaction.ClientTransaction, org.stack.sip.message.SipMessage)
	 */
	@Override
	public final void onTransFailureResponse(ClientTransaction t, SipMessage response)
	{
		if (t.getMethod().equals("REGISTER")) {
			boolean retrying = false;
			StatusLine h = response.getStatusLine();
			int status = h.getCode();
			SipLog.info(logTag, "REGISTER failed:" + status + h.getReason());
			// On the fourth failure since register, retrying stays false and the error is
			// reported.
			if (retryAttempts < 3) {
				
				retryAttempts++;
				// The original request is reused for a new transaction, so CSeq is incremented and
				// the top Via is replaced by one with a fresh branch.
				SipMessage request = t.getRequest();
				request.setHeader(request.getCSeqHeader().increment());
				ViaHeader via =  request.getViaHeader();
				via.setParameter("branch",SipProvider.pickBranch());
				request.removeViaHeader();
				request.setHeader(via);
				// Only a 401 with WWW-Authenticate or a 407 with Proxy-Authenticate whose realm is
				// non-empty leads to a resend; any other status falls through to the error path.
				switch (status) {

				case 401: 
					if (response.hasHeader("WWW-Authenticate") && (response.getWwwAuthenticateHeader().getRealm().length() > 0)) {

						// The challenge realm is stored in the shared config, so later preemptive
						// Authorization headers use it.
						config.realm = response.getWwwAuthenticateHeader().getRealm();
						WwwAuthenticateHeader hw = response.getWwwAuthenticateHeader();
						authScheme = hw.getQop() != null ? "auth" : null;
						DigestAuthentication base64 = 
							new DigestAuthentication (request.getMethod(), request.getRequestUri().toString(), hw,
									authScheme, config.userName, config.authPassword);
						AuthorizationHeader auth = base64.getAuthorizationHeader();
						request.setHeader(auth);
						retrying = true;
					}
					break;

                case 407:
						if (response.hasHeader("Proxy-Authenticate") && (response.getProxyAuthenticateHeader().getRealm().length() > 0)) {
	
							config.realm = response.getProxyAuthenticateHeader().getRealm();
							ProxyAuthenticateHeader hw = response.getProxyAuthenticateHeader();
							authScheme = hw.getQop() != null ? "auth" : null;
							DigestAuthentication base64 = 
								new DigestAuthentication (request.getMethod(), request.getRequestUri().toString(), hw,
										authScheme, config.userName, config.authPassword);
							ProxyAuthorizationHeader auth = base64.getProxyAuthorizationHeader();
							System.out.println("2");
							request.setHeader(auth);
							retrying = true;
						}
						break;
				}
				if (retrying) {
					System.out.println("1");
					transaction = new ClientTransaction (userAgent, request, this, 30000);
					transaction.start();
				}
			}
			// Give-up path: state returns to idle and the listener gets code and reason, e.g. a
			// 403 with reason Forbidden yields "REGISTER 403 Forbidden".
			if (!retrying) {
				String errorMsg = "REGISTER " + status + " " + h.getReason();
				state = 1;
				if (listener != null) {
					listener.onError(errorMsg);
				}
			} 
		}
		// Clearing published means the next granted registration publishes again.
		if (t.getMethod().equals("PUBLISH"))
		{
			StatusLine h = response.getStatusLine();
			String errorMsg = "PUBLISH " + h.getCode() + " " + h.getReason();
			SipLog.info(logTag, "PUBLISH failed:" + errorMsg);
			config.published = false;
			if (listener != null) {
				listener.onError(errorMsg);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.stack.sip.transaction.TransactionListener#onTransProvisionalResponse(org.stack.sip.transaction.ClientTransaction, org.stack.sip.message.SipMessage)
	 */
	@Override
	public final void onTransProvisionalResponse(ClientTransaction t, SipMessage response)
	{
		
	}
	
	/* (non-Javadoc)
	 * @see org.stack.sip.transaction.TransactionListener#onTransResponse(org.stack.sip.transaction.ClientTransaction, org.stack.sip.message.SipMessage)
	 */
	@Override
	public final void onTransResponse(ClientTransaction t, SipMessage response)
	{
		if (t.getMethod().equals("REGISTER")) 
		{
			int expireSeconds = 0;

			// The next nonce is kept for preemptive authentication on the next register call.
			if (response.hasHeader("Authentication-Info")) {
				
				nonce = response.getHeader("Authentication-Info").getParameter("nextnonce");
			}
			response.getStatusLine();
				
			// An Expires header wins; otherwise the smallest positive expires parameter among the
			// Contact headers is used. Contacts with expires=3600 and expires=600 give 600; a
			// Contact without the parameter keeps -1 and is skipped.
			if (response.hasHeader("Expires")) {
				expireSeconds = response.getExpiresHeader().getDeltaSeconds();
			}
			else {
				if (response.hasHeader("Contact")) {
					Vector contactList = response.getHeaders("Contact");
					for (int i = 0; i < contactList.size(); i++) {
						Header next = (Header)contactList.elementAt(i);
						ContactHeader contactHeader = new ContactHeader (next);
						String e = contactHeader.getParameter("expires");
						int expiryVal = -1;
						if (e != null) {
							// A date form gives the seconds from now until that date, clamped to 0
							// when already past, so it is then skipped as non-positive.
							if (e.indexOf("GMT") >= 0) {
								Parser expiryTime = 
									new Parser(e);
								expiryVal = 
									(int)(((new SipParser(expiryTime.getRemainingString())).getDate().getTime() - 
										  System.currentTimeMillis()) / 1000L);
		
								if (expiryVal < 0) {
									expiryVal = 0;
								}
		
							} else {
								SipParser expiry = 
									new SipParser (e);
								expiryVal = expiry.getInt();
							}
						}
						if (expiryVal > 0) {
							if ((expireSeconds == 0) || (expiryVal < expireSeconds)) {
								expireSeconds = expiryVal;
							}
						}
					}
				}
			}

			SipLog.info(logTag, "REGISTER success");

			// A registering agent becomes registered; any other state, including unregistering,
			// becomes idle.
			if (state == 2) {
				state = 3;
			} else {
				state = 1;
			}

			// Publish PoC settings in response to successful registration
			if (expireSeconds > 0 && !config.published) {
				// Fixed settings: incoming session barring off, manual answer mode, personal alert
				// barring off, simultaneous sessions off.
				String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<poc-settings xmlns=\"urn:oma:params:xml:ns:poc:poc-settings\"\n" + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + "    xsi:schemaLocation=\"urn:oma:params:xml:ns:poc:poc-settings\">\n" + "  <entity id=\"01\">\n";
				pidf += "  <isb-settings>\n    <incoming-session-barring active=\"";
				pidf += "false" + "\"/>\n  </isb-settings>\n";
				pidf += "  <am-settings>\n    <answer-mode>";
				pidf += "manual" + "</answer-mode>\n  </am-settings>\n";
				pidf += "  <ipab-settings>\n    <incoming-personal-alert-barring active=\"";
				pidf += "false" + "\"/>\n  </ipab-settings>\n";
				pidf += "  <sss-settings>\n    <simultaneous-sessions-support active=\"";
				pidf += "false" + "\"/>\n  </sss-settings>\n";
				pidf += "  </entity>\n";
				pidf += "</poc-settings>\n";

				SipProvider ua = userAgent;
				NameAddress publisher = fromAddress;
				String localId = publisher.getAddress().getUser();
				// The PUBLISH contact is the identity's user part at the provider's own host and
				// port; request URI, To and From are the identity.
				NameAddress publication = 
					new NameAddress (new SipUri(localId, ua.getHost(), ua.getPort()));

				SipMessage req = MessageFactory.createRequest(ua, "PUBLISH", 
								   publisher.getAddress(),
								   publisher, 
								   publisher, 
								   publication);
				
			    req.setBody("application/poc-settings+xml", pidf);
				
				// Add caller capabilities
				AcceptContactHeader feature = new AcceptContactHeader();
				feature.setParameter("+g.poc.talkburst;require;explicit", null);
				req.setHeader(feature);

				// Add supported options
				req.addHeader(new SupportedHeader("100rel,eventlist"), false);

				// Add headers
				req.setHeader(new ExpiresHeader(String.valueOf(expires)));
				req.setHeader(new EventHeader("poc-settings"));

				// From here the PUBLISH is the current transaction, so cancel would stop it rather
				// than the finished REGISTER.
				transaction = null;
				transaction = new ClientTransaction (userAgent, req, this, 30000);
				transaction.start();
				SipLog.info(logTag, "Send PUBLISH");
			}
		}
		if (t.getMethod().equals("PUBLISH"))
		{
			StatusLine h = response.getStatusLine();
			String errorMsgs = h.getCode() + " " + h.getReason();
			SipLog.info(logTag, "PUBLISH success");
			// Marks the settings as published, which suppresses further PUBLISH requests after
			// re-registration until a PUBLISH fails.
			config.published = true;
			if (listener != null) {
				listener.onPublishSuccess();	
			}
		}
	}
	
}
