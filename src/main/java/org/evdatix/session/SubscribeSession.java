/*
 * Keeps a presence subscription through a Subscriber and forwards parsed NOTIFY bodies to the
 * listener. Each subscribe call reuses the branch and From/To tags taken from the previous
 * matching response, so refreshes stay in one dialog. onResponse updates those values and can
 * clear active, after which subscribe sends nothing. The session vector is shared with the parent
 * agent: a 2xx with Expires "0" removes "SUB" and calls parentAgent.stopAll once the vector is
 * empty.
 */
package org.evdatix.session;

import java.util.Vector;

import org.stack.sip.core.SipProvider;
import org.stack.sip.address.NameAddress;
import org.stack.sip.address.SipUri;
import org.stack.sip.message.MessageFactory;
import org.stack.sip.message.SipMessage;
import org.stack.sip.subscribe.Subscriber;
import org.stack.sip.subscribe.SubscriberListener;
import org.presence.model.GroupsListing;
import org.wellador.util.SessionConfig;
import org.wellador.util.SipLog;

public final class SubscribeSession implements SubscriberListener
{
	private String subscribeBranch;
	private String subscribeCallId;
	private String eTag = null;
	/**
	 * branch, fromTag and toTag are null until the first matching response. They are then passed
	 * into every later createSubscribe.
	 */
	private String branch = null;
	private String fromTag = null;
	private String toTag = null;
	private NameAddress contactAddress;
	private NameAddress localAddress;
	private SessionConfig config;
	private PresenceListener listener;
	private SipProvider profile;
	/**
	 * Starts true and is never set back. Any non-2xx response, or a 2xx with Expires "0", clears
	 * it permanently.
	 */
	private boolean active = true;
	/**
	 * The parent's activeSessions instance, so removals here are seen by PocSessionAgent.
	 */
	private Vector sessionList = null;
	private PocSessionAgent parentAgent;

	private Subscriber subscribeClient;

	private String localUri;

	public SubscribeSession(SipProvider profile, SessionConfig config,
			PresenceListener listener, Vector sessionList,
			PocSessionAgent parentAgent)
	{
		this.profile = profile;
		this.parentAgent = parentAgent;
		this.config = config;
		this.listener = listener;
		this.localAddress = new NameAddress(config.identityUri);
		this.contactAddress = new NameAddress(config.contactAddress);
		// This object is registered as listener, so Subscriber callbacks arrive at onNotify and
		// onResponse.
		this.subscribeClient = new Subscriber(profile, "conference",
				this);
		this.localUri = new SipUri(config.identityUri).toString();
		// proxyAddress must contain ':'; "host:port" becomes "<sip:host;lr>".
		this.routeHeader = "<sip:"
				+ config.proxyAddress.substring(0, config.proxyAddress.indexOf(":"))
				+ ";lr>";
		this.domain = config.proxyAddress.substring(0, config.proxyAddress
				.indexOf(":"));
		this.sessionList = sessionList;
	}

	public void stopSubscription()
	{
		subscribeClient.stop();
	}

	/**
	 * An expire of 0 is how logout ends the subscription. Call-ID and branch are recorded before
	 * sending so onResponse can match the reply.
	 */
	public void subscribe(int expire)
	{
		if (active)
		{
			SipMessage subscribe = MessageFactory.createSubscribe(this.profile,
					this.localAddress, this.branch, this.fromTag, this.toTag,
					this.routeHeader, expire);
			subscribeCallId = subscribe.getCallIdHeader().getValue();
			subscribeBranch = subscribe.getViaHeader().getParameter("branch");
			subscribeClient.send(subscribe);
		}
	}

	@Override
	public void onNotify(String body)
	{
		SipLog.info("PSSubscribe", "received Notify");
		listener.onPresenceUpdate(parseNotifyBody(body));
	}

	private static GroupsListing parseNotifyBody(String body)
	{
		SipLog.info("PSSubscribe", "开始处理notify返回消息");
		GroupsListing members = new GroupsListing();
		String[] bodies = body.split("\r\n\r\n");
		Vector<String> presence = new Vector<String>();
		for (int i = 0; i < bodies.length; i++)
		{
			if (bodies[i].contains("<presence xmlns="))
			{
				presence.add(bodies[i]);
			}
		}

		for (String str : presence)
		{
			String[] entities = str.split("\r?\n");
			if (entities.length > 4)
			{
				members.getPresenceMap().put(
						entities[1].substring(entities[1].indexOf("sip:") + 4,
								entities[1].length() - 2),
						entities[4]
								.substring("<basic>".length() + 6,
										entities[4].length() - 8));
				SipLog.info("PSSubscribe", "*****"
						+ entities[1].substring(entities[1].indexOf("sip:") + 4,
								entities[1].length() - 2) + "*****"
						+ entities[4].substring("<basic>".length() + 6,
								entities[4].length() - 8));
			}
		}
		SipLog.info("PSSubscribe", "have prsence size:"
				+ String.valueOf(members.getPresenceMap().size()));
		return members;
	}

	private String routeHeader;
	private String domain;

	@Override
	public void onResponse(SipMessage msg)
	{
		SipLog.info("PSSubscribe", msg.toMessageString());

		// 处理返回的消息
		if (msg.getViaHeader().getParameter("branch").equals(subscribeBranch))
		{

			subscribeBranch = msg.getViaHeader().getParameter("branch");
			branch = msg.getViaHeader().getParameter("branch");
			fromTag = msg.getFromHeader().getTag();
			toTag = msg.getToHeader().getTag();

			// Classed by hundreds digit: 481 / 100 is 4, so the session is deactivated, while 200
			// and 202 both give 2.
			if (msg.getStatusLine().getCode() / 100 != 2)
			{
				active = false;
			} else if (msg.getStatusLine().getCode() / 100 == 2
					&& msg.getExpiresHeader().getValue().equals("0"))
			{
				sessionList.removeElement("SUB");
				active = false;
				SipLog.info("PSSubscribe", "*****Remove SUB Session*****Session Size:"
						+ sessionList.size());
				if (sessionList.size() == 0)
				{
					parentAgent.stopAll();
				}
			} else if (msg.getStatusLine().getCode() / 100 == 2 && active)
			{
				SipLog.info("PSSubscribe", "*****ADD Sub To Session*****");
			}
		}
	}
}
