package org.wellador.util;

import java.util.Vector;

import org.a.b.a.aa;
import org.a.b.a.ac;
import org.a.b.a.ah;
import org.a.b.a.aj;
import org.a.b.a.x;
import org.a.b.d.a;
import org.evdatix.tlv.agent.RegisterHandler;

public final class RegistrationAgent implements org.a.b.e.d
{
	private static String logTag = "RegisterAgent";
	private int retryAttempts;
	
	private org.a.b.b.j userAgent;
	private org.a.b.e.g transaction;
	private RegisterHandler fallbackAgent = null;
	
	
	private a fromAddress;
	private a contactAddress;
	private String   nonce;
	private String   authScheme;
	// 0 timed out, 1 idle, 2 registering, 3 registered, 4 unregistering
	private int      state;
	private int      expires;

	private SessionConfig config;
	private RegistrationListener listener;
	private SessionManager sessionManager;

	public RegistrationAgent(SessionManager manager, SessionConfig configuration, RegistrationListener listener) 
	{
		this.sessionManager   = manager;
		this.userAgent        = manager.userAgent;
		this.config           = configuration;
		this.listener         = listener;
		this.fromAddress      = new a(configuration.identityUri);
		this.contactAddress   = new a(configuration.sipDomain);
		this.retryAttempts    = 0;
		this.nonce            = null;
		this.state            = 1;
		this.expires          = org.a.b.b.i.k_2;
	}
	
	public final void cancel()
	{
		if (transaction != null) {
			transaction.b();	
		}
	}
	
	/**
	 * Sends a REGISTER request; a non-positive value unregisters.

	 * @param seconds
	 */
	public final void register(int seconds)
	{
		if (userAgent != null) {
			
			retryAttempts = 0;
			
			if (seconds > 0) {
				
				if (state == 4) {
					if (transaction != null) {
						transaction.b();
					}
					a(transaction);
				}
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
				
				if (state == 2) {
					if (transaction != null) {
						transaction.b();
					}
					a(transaction);
				}
				if (!((state == 3) || 
					 (state == 0)))
				{
					return;
				}
				expires = 0;
				state   = 4;
			}

			// 发送注册请求
			org.a.b.b.j ua  = userAgent; 
			a from    = fromAddress; 
			a to      = fromAddress; 
			a contact = contactAddress;
			
			org.a.b.d.b fromUrl = from.a();
			org.a.b.d.b requestUri =  new org.a.b.d.b(fromUrl.b(), fromUrl.c());
			
			String localHost = ua.b();
			int localPort = ua.c();
			boolean useTls = ua.e();
			String transport = fromUrl.e() ? fromUrl.d() : ua.d();
			String branch = ua.j();
			org.a.b.f.a request = org.a.b.f.g.a("REGISTER", requestUri, from, to, contact, transport, localHost, localPort, useTls, branch, 1L, 
									   org.a.b.b.j.i(), null, null, null);
			
			if (contact == null) {
				request.b(new ac());
			}
			
			// Add the Expires header field
			request.a(new org.a.b.a.l (String.valueOf(expires)));
			
			// Add authentication
			if (nonce != null) {
				
				ah auth = new ah ("Digest");
				auth.f(config.userName);
				auth.c(config.authUserName);
				auth.d(nonce);
				auth.g(request.H().b().toString());

				auth.j(authScheme);
				org.a.b.g.a base64 = 
					new org.a.b.g.a ("REGISTER", auth, config.nonce);
				auth.h(base64.c());

				request.a(auth);
			}
			transaction = new org.a.b.e.g (userAgent, request, this, 30000);
			transaction.a();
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
	 * @see org.a.b.e.d#a(org.a.b.e.g)
	 */
	@Override
	public final void a(org.a.b.e.g t)
	{
		if ((t != null) && 
			(t.d().equals("REGISTER"))) {
				
			SipLog.errorNoThrowable(logTag, "REGISTER timerout");
			state = 0;
			if (listener != null) {
				listener.onError("REGISTER Timeout");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.a.b.e.d#a(org.a.b.e.g, org.a.b.f.a)
	 */
	@Override
	public final void a(org.a.b.e.g t, org.a.b.f.a response)
	{
		if (t.d().equals("REGISTER")) {
			boolean retrying = false;
			aa h = response.K();
			int status = h.a();
			SipLog.info(logTag, "REGISTER failed:" + status + h.b());
			if (retryAttempts < 3) {
				
				retryAttempts++;
				org.a.b.f.a request = t.c();
				request.a(request.af().c());
				org.a.b.a.h via =  request.W();
				via.a("branch",org.a.b.b.j.h());
				request.X();
				request.a(via);
				switch (status) {

				case 401: 
					if (response.aw() && (response.ax().a().length() > 0)) {

						config.authUserName = response.ax().a();
						x hw = response.ax();
						authScheme = hw.k() != null ? "auth" : null;
						org.a.b.g.a base64 = 
							new org.a.b.g.a (request.M(), request.H().b().toString(), hw,
									authScheme, config.userName, config.nonce);
						ah auth = base64.a();
						request.a(auth);
						retrying = true;
					}
					break;

                case 407:
						if (response.ay() && (response.az().a().length() > 0)) {
	
							config.authUserName = response.az().a();
							aj hw = response.az();
							authScheme = hw.k() != null ? "auth" : null;
							org.a.b.g.a base64 = 
								new org.a.b.g.a (request.M(), request.H().b().toString(), hw,
										authScheme, config.userName, config.nonce);
							org.a.b.a.f auth = base64.b();
							System.out.println("2");
							request.a(auth);
							retrying = true;
						}
						break;
				}
				if (retrying) {
					System.out.println("1");
					transaction = new org.a.b.e.g (userAgent, request, this, 30000);
					transaction.a();
				}
			}
			if (!retrying) {
				String errorMsg = "REGISTER " + status + " " + h.b();
				state = 1;
				if (listener != null) {
					listener.onError(errorMsg);
				}
			} 
		}
		if (t.d().equals("PUBLISH"))
		{
			aa h = response.K();
			String errorMsg = "PUBLISH " + h.a() + " " + h.b();
			SipLog.info(logTag, "PUBLISH failed:" + errorMsg);
			config.published = false;
			state = 1;
			if (listener != null) {
				listener.onError(errorMsg);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.a.b.e.d#b(org.a.b.e.g, org.a.b.f.a)
	 */
	@Override
	public final void b(org.a.b.e.g t, org.a.b.f.a response)
	{
		
	}
	
	/* (non-Javadoc)
	 * @see org.a.b.e.d#c(org.a.b.e.g, org.a.b.f.a)
	 */
	@Override
	public final void c(org.a.b.e.g t, org.a.b.f.a response)
	{
		if (t.d().equals("REGISTER")) 
		{
			int expireSeconds = 0;

			if (response.au()) {
				
				nonce = response.av().j();
			}
			response.K();
				
			if (response.ai()) {
				expireSeconds = response.aj().a();
			}
			else {
				if (response.S()) {
					Vector contactList = response.U().c();
					for (int i = 0; i < contactList.size(); i++) {
						org.a.b.a.o next = (org.a.b.a.o)contactList.elementAt(i);
						ac contactHeader = new ac (next);
						String e = contactHeader.a("expires");
						int expiryVal = -1;
						if (e != null) {
							if (e.indexOf("GMT") >= 0) {
								org.a.a.p expiryTime = 
									new org.a.a.p(e);
								expiryVal = 
									(int)(((new org.a.b.b.l(expiryTime.D())).l().getTime() - 
										  System.currentTimeMillis()) / 1000L);
		
								if (expiryVal < 0) {
									expiryVal = 0;
								}
		
							} else {
								org.a.b.b.l expiry = 
									new org.a.b.b.l (e);
								expiryVal = expiry.B();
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

			if (state == 2) {
				state = 3;
			} else {
				state = 1;
			}

			// Publish PoC settings in response to successful registration
			if (expireSeconds > 0 && !config.published) {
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

				org.a.b.b.j ua = userAgent;
				a publisher = fromAddress;
				String localId = publisher.a().a();
				a publication = 
					new a (new org.a.b.d.b(localId, ua.b(), ua.c()));

				org.a.b.f.a req = org.a.b.f.g.a(ua, "PUBLISH", 
								   publisher.a(),
								   publisher, 
								   publisher, 
								   publication);
				
			    req.b("application/poc-settings+xml", pidf);
				
				// Add caller capabilities
				org.a.b.a.e feature = new org.a.b.a.e();
				feature.a("+g.poc.talkburst;require;explicit", null);
				req.a(feature);

				// Add supported options
				req.a(new org.a.b.a.c("100rel,eventlist"), false);

				// Add headers
				req.a(new org.a.b.a.l(String.valueOf(expires)));
				req.a(new org.a.b.a.m("poc-settings"));

				transaction = null;
				transaction = new org.a.b.e.g (userAgent, req, this, 30000);
				transaction.a();
				SipLog.info(logTag, "Send PUBLISH");
			}
		}
		if (t.d().equals("PUBLISH"))
		{
			aa h = response.K();
			String errorMsgs = h.a() + " " + h.b();
			SipLog.info(logTag, "PUBLISH success");
			config.published = true;
			if (listener != null) {
				listener.onPublishSuccess();	
			}
		}
	}
	
}
