/*
 * Publishes this user's PIDF presence and drives a SubscribeSession, reacting to responses
 * delivered through the TransactionListener callbacks. Responses are matched to requests by the
 * Via branch parameter recorded when each request was sent. The agent and its SubscribeSession
 * share the activeSessions vector. A 200 PUBLISH response adds "PUBLISH", and a response with
 * Expires "0" removes it. Once the vector is empty, stopAll terminates the current transaction,
 * stops the subscription and reports the end to the listener. logout sends expire-0 requests, arms
 * a one-shot logout timer and cancels the refresh timer.
 */
package org.evdatix.session;

import java.util.Timer;
import java.util.Vector;

import org.stack.sip.header.ViaHeader;
import org.stack.sip.core.SipProvider;
import org.stack.sip.transaction.ClientTransaction;
import org.stack.sip.transaction.TransactionListener;
import org.stack.sip.address.NameAddress;
import org.stack.sip.address.SipUri;
import org.stack.sip.message.MessageFactory;
import org.stack.sip.message.SipMessage;
import org.presence.model.GroupsListing;
import org.wellador.util.SessionConfig;
import org.wellador.util.SipLog;
import orange.poc.client.android.engine.PoCEngineImpl;

public final class PocSessionAgent implements TransactionListener
{
	/**
	 * Tokens of live sessions. The same Vector instance is handed to subscribeSession, which
	 * removes "SUB" from it, and whichever side empties it calls stopAll.
	 */
	private Vector activeSessions = new Vector();
	
	protected PoCEngineImpl clientCallback;
	/**
	 * Holds only the most recently started transaction. publish and NOTIFY handling both overwrite
	 * it, so stopAll can terminate just that one.
	 */
	private ClientTransaction clientTransaction;

	private String subscribeBranch;
	/**
	 * Starts null and is passed to every createPublish. It is replaced each time a PUBLISH
	 * response carries SIP-ETag, so later publishes refer to the server's latest entity tag.
	 */
	private String publishETag = null;
	private String subscribeRouteBranch = null;
	private String subscribeFromTag = null;
	private String subscribeToTag = null;

	private NameAddress fromAddress;
	private NameAddress contactAddress;
	private String routeHeader;

	private String publishBranch;
	private String callId;
	private String domain;
	private SessionConfig config;
	private SipProvider sipProfile;
	protected SubscribeSession subscribeSession;
	private PresenceListener presenceListener;
	private Timer refreshTimer = null;
	private Timer logoutTimer = null;
	/**
	 * Set on the first 200 PUBLISH response and cleared by an Expires "0" response. logout sends
	 * publish(0) only while it is true.
	 */
	private boolean publishActive = false;
	private String entityUri;
	
	public PocSessionAgent(SipProvider profile, SessionConfig config,
			PresenceListener listener, PoCEngineImpl callback)
	{

		this.sipProfile = profile;
		this.config = config;
		this.presenceListener = listener;
		
		this.clientCallback = callback;
		this.fromAddress = new NameAddress(config.identityUri);
		this.contactAddress = new NameAddress(config.contactAddress);
		this.entityUri = new SipUri(config.identityUri).toString();
		
		this.routeHeader = "<sip:"
				+ config.proxyAddress.substring(0, config.proxyAddress.indexOf(":"))
				+ ";lr>";
		this.domain = config.proxyAddress.substring(0, config.proxyAddress
				.indexOf(":"));

		// Receives this agent and the shared vector, so its own unsubscribe response can end the
		// whole agent.
		subscribeSession = new SubscribeSession(sipProfile, config, listener,
				activeSessions, this);

	}

	public void startRefresh()
	{
		if (refreshTimer == null)
		{
			refreshTimer = new Timer();
		}
		// First run after 1 s, then every 1,800,000 ms (30 minutes). Each call adds another task,
		// so calling it twice runs two refresh cycles on the same timer.
		refreshTimer.schedule(new RefreshTask(this), 1000, 1800000);
	}

	public void startKeepAlive()
	{
		if (refreshTimer == null)
		{
			refreshTimer = new Timer();
		}
		// Shares refreshTimer with the refresh task. The first run is after 5 s, then every
		// 600,000 ms (10 minutes), and logout cancels both tasks together.
		refreshTimer.schedule(new KeepAliveTask(this), 5000, 600000);
	}

	public void publish(int expire)
	{
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
				+ "xmlns:op=\"urn:oma:xml:prs:pidf:oma-pres\" entity=" + "\""
				+ this.entityUri + "\">"
				+ "  <tuple id=\""
				+ this.config.identityUri
				+ "\">"
				+ "\t<status>"
				+ "\t  <basic>open</basic>"
				+ "\t</status>"
				+ "\t<op:registration-state>active</op:registration-state>"
				+ "\t<op:barring-state>terminated</op:barring-state>"
				+ "\t<op:service-description>"
				+ "\t  <op:service-id>org.openmobilealliance:PoC-session</op:service-id>"
				+ "\t  <op:version>1.0</op:version>"
				+ "\t  <op:description>POC</op:description>"
				+ "\t</op:service-description>"
				+ "  </tuple>"
				+ "</presence>";

		SipMessage publishMessage = null;
		// An expire of 0 sends no body; logout uses this to end the publication identified by
		// publishETag.
		if (expire != 0)
			publishMessage = MessageFactory.createPublish(sipProfile,
					fromAddress, body, expire, routeHeader, publishETag);
		else
			publishMessage = MessageFactory.createPublish(sipProfile,
					fromAddress, null, expire, routeHeader, publishETag);

		// Recorded so onTransResponse can tell this PUBLISH's response apart from others reaching
		// the same listener.
		publishBranch = publishMessage.getViaHeader().getParameter(
				"branch");
		callId = publishMessage.getCallIdHeader().getValue();
		clientTransaction = new ClientTransaction(sipProfile,
				publishMessage, this, 30000);

		clientTransaction.start();
	}

	@Override
	public void onTransTimeout(ClientTransaction transaction)
	{
		// Timeouts are only logged: there is no retry and activeSessions is left unchanged.
		SipLog.info("PoC", "XDMS onTransTimeout");

	}

	@Override
	public void onTransFailureResponse(ClientTransaction transaction,
			SipMessage message)
	{
		SipLog.info("PoC_onTransFailureResponse", transaction.getMethod());
	}

	@Override
	public void onTransProvisionalResponse(ClientTransaction transaction,
			SipMessage message)
	{
		SipLog.info("PoC_onTransProvisionalResponse", transaction.getMethod());
	}

	@Override
	public void onTransResponse(ClientTransaction transaction,
			SipMessage message)
	{
		SipLog.info("PoC_TransactionClient", transaction.getMethod());
		//PUBLISH响应
		if ((transaction.getMethod().equals("PUBLISH"))
				&& (message.getViaHeader().getParameter("branch").equals(this.publishBranch)))
		{
			//拿到ETag
			if (message.getHeader("SIP-ETag") != null)
			{
				// The ETag is kept from any matching response that carries it, but the session is
				// registered only once, on the first 200.
				publishETag = message.getHeader("SIP-ETag").getValue();
				//是否accept
				if ((message.getStatusLine().getCode() == 200) && (!publishActive))
				{
					publishActive = true;
					activeSessions.add("PUBLISH");
				}
			}
			//判断是否是一次标识为0的expire
			if (message.getExpiresHeader().getValue().equals("0"))
			{
				activeSessions.removeElement("PUBLISH");
				publishActive = false;
				SipLog
						.info("PUB", "*****Remove PUBLISH Session*****Session Size:"
								+ activeSessions.size());
				// Empty means the subscription was already removed as well, so everything is shut
				// down.
				if (activeSessions.size() == 0)
				{
					stopAll();
				}
			}
			SipLog.info("PoC_PUBLISH", "***************receive pubish**************"
					+ publishActive);
			//SUBSCRIBE响应
		} else if (transaction.getMethod().equals("SUBSCRIBE")
				&& message.getViaHeader().getParameter("branch").equals(this.subscribeBranch))
		{
			ViaHeader header = message.getViaHeader();
			if (header != null)
			{
				this.subscribeRouteBranch = header.getParameter("branch");
			}
			// 拿到from和to的tag
			this.subscribeFromTag = message.getFromHeader().getTag();
			this.subscribeToTag = message.getToHeader().getTag();
			SipLog.info("PoC_SUBSCRIBE", "receive subscribe");
			//NOTIFY
		} else if (transaction.getMethod().equals("NOTIFY"))
		{
			String body = message.getBody();
			message.getContactHeader().getTag();
			// Answers the NOTIFY with a 200 OK in a new transaction that replaces
			// clientTransaction. Only then is the body parsed and pushed to the listener.
			SipMessage ok = MessageFactory.createOkResponse(message,
					this.domain);

			this.clientTransaction = new ClientTransaction(this.sipProfile,
					ok, this, 3000);
			this.clientTransaction.start();
			SipLog.info("PoC_NOTIFY", "receive Notify");
			presenceListener.onPresenceUpdate(parseNotifyBody(body));
		}
	}

	private static GroupsListing parseNotifyBody(String body)
	{//处理Notify消息
		SipLog.info("PSAgent", "处理Notify返回信息");
		GroupsListing members = new GroupsListing();
		//根据“\r\n\r\n”拆分
		String[] bodies = body.split("\r\n\r\n");
		Vector<String> presence = new Vector<String>();
		for (int i = 0; i < bodies.length; i++)
		{
			if (bodies[i].contains("<presence xmlns="))
			{
				presence.add(bodies[i]);
			}
		}

		for (String element : presence)
		{
			String[] entities = element.split("\r\n");
			if (entities.length > 4)
			{
				members.getPresenceMap().put(
						entities[1].substring(entities[1].indexOf("sip:") + 4,
								entities[1].length() - 2),
						entities[4]
								.substring("<basic>".length() + 6,
										entities[4].length() - 8));
			}
		}

		return members;

	}

	/**
	 * Order matters: end the publication if one is active, then unsubscribe (ignored once the
	 * subscription is inactive), then arm a single LogoutTask 6 s later. A second logout schedules
	 * no further task.
	 */
	public void logout()
	{
		try
		{
			if (publishActive)
			{
				publish(0);	
			}
			
			subscribeSession.subscribe(0);
			
			if (logoutTimer == null)
			{
				logoutTimer = new Timer();
				SipLog.info("PoC", "******Run Logout Timer........");
				logoutTimer.schedule(new LogoutTask(this), 6000);
			}
			// 如果刷新的TimerTask还运行则取消刷新任务
			if (refreshTimer != null)
			{
				// A cancelled Timer takes no new tasks, so startRefresh or startKeepAlive after
				// logout throws IllegalStateException.
				refreshTimer.cancel();
			}
		} catch (Exception e)
		{
			// Any exception is only logged, and the remaining steps are skipped.
			SipLog.errorNoThrowable("PSAgent", e.getLocalizedMessage());
		}

	}
	/**
	 * Reached when activeSessions empties, from a PUBLISH response here or from a SUBSCRIBE
	 * response in subscribeSession. The listener is told last, after the transaction and
	 * subscription are stopped.
	 */
	public void stopAll()
	{
		SipLog.info("POC", "*****Begin timerina....................");
		if (clientTransaction!=null)
		{
			clientTransaction.terminate();	
		}
		subscribeSession.stopSubscription();
		
		if (logoutTimer != null)
		{
			try
			{
				logoutTimer.cancel();
			}
			catch (Exception e)
			{
				SipLog.errorNoThrowable("PSAgent", e.getLocalizedMessage());
			}				
		}

		presenceListener.onSessionEnd();
	}
}
