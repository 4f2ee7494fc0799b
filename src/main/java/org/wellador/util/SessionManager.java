/*
 * Manages the SIP side of call setup for one configuration. The constructor opens a SipProvider on
 * the configured host and port, retrying once two ports higher, points it at the outbound proxy
 * and builds the SDP offer that INVITEs reuse. createMessage makes a one-to-one INVITE or an
 * ad-hoc group INVITE whose multipart body adds a resource list, createListSubscription sends such
 * a list in a REFER inside an existing dialog, and fillMediaInfo reads the peer's media address
 * back. The mode field picks between this SIP path (1) and a TLV path that builds TlvMessage
 * requests and takes media details from the configuration.
 */
package org.wellador.util;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import org.dalvinix.core.call.SessionCallback;
import org.dalvinix.core.call.SipSession;
import org.dalvinix.core.dialog.SipDialog;
import org.quaroro.transport.Endpoint;
import org.sipdroid.codecs.Codec;
import org.sipdroid.codecs.Codecs;
import org.stack.sip.address.NameAddress;
import org.stack.sip.address.SipUri;
import org.stack.sip.core.Parser;
import org.stack.sip.core.SipProvider;
import org.stack.sip.message.AttributeField;
import org.stack.sip.message.MediaDescriptor;
import org.stack.sip.message.MediaField;
import org.stack.sip.message.MessageFactory;
import org.stack.sip.message.SessionDescriptor;
import org.stack.sip.message.SipMessage;
import org.evdatix.tlv.TlvMessage;
import org.evdatix.tlv.TlvProvider;
import org.evdatix.tlv.agent.SessionHandler;

/**
 * 会话信息管理
 * 
 */
public final class SessionManager 
{
	// 用户代理
	SipProvider userAgent = null;
	
	/*
	 * 会话栈
	 */
	TlvProvider sessionStack = null;

	/*
	 * 会话参数
	 */
	SessionConfig config= null;

	// 消息体编码
	private String sdp = null;

	// 工作模式，1为SIP协议栈
	int mode = 1;

	/**
	 * 会话信息管理
	 * 
	 * @param config 会话配置
	 */
	public SessionManager(SessionConfig config) throws UnknownHostException, SocketException
	{
		boolean ok = false;
		this.config = config;
		mode = 1;
		
		try {
			userAgent = new SipProvider(config.host, config.port);
			ok = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// 端口被占用时换用下一个端口
		if (!ok) {
			// Only one retry, two ports up; config.port is changed so it names the port actually
			// bound, and a second failure becomes a SocketException.
			config.port += 2;
			try {
				userAgent = new SipProvider(config.host, config.port);
			} catch (IOException ex) {
				throw new SocketException(ex.getMessage());
			}
		}
		userAgent.setOutboundProxy(new Endpoint(config.proxyAddress));
		buildSdp();
	}

	/**
	 * Each member string m is written as an entry with uri sip:m, so members are given without a
	 * scheme; an empty vector gives an empty list.
	 */
	private static String buildResourceList(Vector users)
	{
		String content = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
			"<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"\n" +
			"    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
			"  <list>\n";
	
		for (int i = 0; i < users.size(); i++) {
			
			String member = (String)users.get(i);
			content += "<entry uri=\"sip:" + member +  "\"/>\n";
		}
	
		content += "</list>\n" + "</resource-lists>\r\n";
		
		return content;
	 }

	/**
	 * Starts from a bare descriptor for the identity and local host, then, if media is enabled,
	 * adds an audio line listing every payload type Codecs reports plus AMR, and a TBCP
	 * application line on the next port with an empty format list. With audioPort 21000 the audio
	 * line uses 21000 and TBCP 21001. The result is stored in sdp and returned.
	 */
	private String buildSdp() 
	{
		// 构建SDP
		sdp = 
			new SessionDescriptor(config.identityUri, userAgent.getHost()).toString();
		
		if (config.mediaEnabled) {
			
			int port = config.audioPort;
			SessionDescriptor d = new SessionDescriptor(sdp);

			Vector fmt = new Vector();
			Vector rtpmap = new Vector();
			int supportedCodecs[] = Codecs.getPayloadTypes();
			for (int i = 0; i < supportedCodecs.length; i++) {
				
				int payloadType = supportedCodecs[i];
				Codec codec = 
					Codecs.getCodec(payloadType);
				
				// 初始化编码
				if (payloadType == 0) {
					codec.init();
				}
				
				fmt.add(String.valueOf(payloadType));
				rtpmap.add(new AttributeField("rtpmap", 
						   String.format("%d %s/%d", payloadType, codec.getName(), codec.getSampleRate())));
			}
			
			// 添加自定义编码
			if (config.amrPayloadType != 0) {
				
				fmt.add(String.valueOf(config.amrPayloadType));
				rtpmap.add(new AttributeField("rtpmap", 
						   String.format("%d AMR/%d", config.amrPayloadType, config.amrClockRate)));
				rtpmap.add(new AttributeField("fmtp", 
				   String.format("%d 0-15 octet-align=1", config.amrPayloadType)));
			} 
			d.addMedia(new MediaField("audio", port, "RTP/AVP", fmt), rtpmap);
			
			rtpmap.clear();
			fmt.clear();
			rtpmap.add(
				new AttributeField("fmtp", "TBCP queuing=0; tb_priority=1; timestamp=0; poc_sess_priority=0; poc_lock=0"));
			d.addMedia(new MediaField("application", ++port, "udp TBCP", fmt), rtpmap);
			
			sdp = d.toString();
		}
		return sdp;
	}

	/**
	 * 返回用户代理
	 * 
	 * @return 用户代理
	 */
	public SipProvider getUserAgent() 
	{
		return userAgent;
	}

	/**
	 * 创建消息
	 * 
	 * @param calleeUri 点到点呼叫URI
	 * @param resourceList 群组呼叫成员列表
	 * @return 请求消息句柄
	 */
	public SipMessage createMessage(String calleeUri, Vector resourceList) 
	{
		SipMessage request = null;
		
		// Outside SIP mode the TlvMessage itself is returned as the request. memberCount is cast
		// to byte, so a list of 300 members is recorded as 44.
		if (!(mode == 1)) {
			
			TlvMessage message = new TlvMessage();
			message.sipUri = config.identityUri;
			if (resourceList != null) {
				message.callType = TlvMessage.roleCaller;
				message.memberCount = (byte)resourceList.size(); 
				message.groupMembers = resourceList;
				message.groupName = "ADHOC";
				message.buildInvite();
			} 
			else {
				message.callType = TlvMessage.roleCallee;
				message.groupUrl = calleeUri;
				message.groupName = calleeUri;
				message.buildInvite();
			}
			request = message;
		}
		else {
			// Rebuilds the offer if none exists yet.
			if (sdp == null) {
				buildSdp();
			}
			if (resourceList != null) {
				
				// Group calls go to adhoc at the identity's host; the body holds the SDP and the
				// resource list, the latter marked as the recipient list.
				String calleeAddr = "adhoc@" + new SipUri(config.identityUri).getHost();
				NameAddress to = new NameAddress(calleeAddr);
				NameAddress from = new NameAddress(config.identityUri);
				NameAddress contact = new NameAddress(config.contactAddress);
				
				SipUri url = to.getAddress();
				request = MessageFactory.createInviteRequest(userAgent, url ,to, from, contact, sdp);
				String boundary = "--Q3ViaWNhbCBTb2x1dGlvbnMgTHRk";
				
				// Each delimiter line is the boundary value as written and the closing one appends
				// --; the Content-Type parameter below names the same value without its leading
				// dashes.
				String mimeSdp = boundary + "\r\n";
				mimeSdp += "Content-Type: application/sdp\r\n\r\n";
				mimeSdp += sdp + "\r\n";
				mimeSdp += boundary + "\r\n";
				mimeSdp += "Content-Type: application/resource-lists+xml\r\n";
				mimeSdp += "Content-Disposition: recipient-list\r\n\r\n";
				mimeSdp += buildResourceList(resourceList);
				mimeSdp += boundary + "--\r\n";
				
				request.setBody("multipart/mixed; boundary=Q3ViaWNhbCBTb2x1dGlvbnMgTHRk", mimeSdp);
			}
			else {
				// For a one-to-one call the callee URI is both the request URI and To.
				NameAddress to = new NameAddress(calleeUri);
				NameAddress from = new NameAddress(config.identityUri);
				SipUri url = to.getAddress();
				NameAddress contact = new NameAddress(config.contactAddress);

				request = MessageFactory.createInviteRequest(userAgent, url, to, from, contact, sdp);
			}	
		}
		return request;
	}

	/**
	 * 订阅
	 * 
	 * @param sipSession SIP会话
	 * @param userList 用户列表
	 * @return 请求消息
	 */
	public SipMessage createListSubscription(SessionCallback sipSession, Vector userList) 
	{
		SipMessage request = null;
		
		// Only the SIP path builds a REFER, sent in the dialog of the given session; otherwise
		// null is returned. The cast requires the callback to be a SipSession.
		if (mode == 1) {
			
			SipDialog sipDialog = ((SipSession)sipSession).getDialog();
	
			String calleeAddr = "cid:qwertyu" + new SipUri(config.identityUri).getHost();
			NameAddress addr = new NameAddress(calleeAddr);
			request = MessageFactory.createReferRequest(sipDialog, addr);
			request.setBody("application/resource-lists+xml", "Content-Disposition: recipient-list\r\n\r\n" + buildResourceList(userList));
		}
		return request;
	}

	/**
	 * 填充会话参数
	 * 
	 * @param sipSession SIP会话
	 * @param info 会话信息
	 */
	public final void fillMediaInfo(SessionCallback sipSession, SipCall info) 
	{
		if (mode == 1) {
			
			SipSession mediaSession = (SipSession)sipSession;
			SessionDescriptor sdp = new SessionDescriptor(mediaSession.getRemoteSdp());
			Parser address = 
				new Parser(sdp.getConnection().toString());
			// The connection field reads network type, address type, address, so skipping two
			// tokens leaves the media host.
			info.mediaHost = address.skipString().skipString().getString();
	
			// media detection
			Enumeration list = sdp.getMediaDescriptors().elements();
			// If several audio lines exist the last one wins; RTCP is taken as the RTP port plus
			// one.
			while (list.hasMoreElements()) {
				MediaField mediaAttributes = ((MediaDescriptor)list.nextElement()).getMedia();
				if (mediaAttributes.getMedia().equals("audio")) {
					info.rtpPort = mediaAttributes.getPort(); 			
					info.rtcpPort = mediaAttributes.getPort() + 1; 			
				}
			}
		}
		else {
			
			SessionHandler mediaSession = (SessionHandler)sipSession;
			// The host is the part of proxyAddress before the first colon; without a colon indexOf
			// returns -1 and substring throws.
			info.mediaHost = config.proxyAddress.substring(0, config.proxyAddress.indexOf(':'));
			info.rtpPort = config.serverRtpPort;
			info.rtcpPort = config.serverRtcpPort;
			info.tlvSsrc = mediaSession.getSsrc();
		}
	}

	/**
	 * 关闭会话,并释放资源
	 */
	public final void close() 
	{
		// Halts the SIP provider and resets the TLV stack, whichever exist.
		if (userAgent != null) {
			userAgent.halt();	
		}
		if (sessionStack != null) {
			sessionStack.reset();
		}
	}

	/**
	 * 返回SDP编码
	 * 
	 * @return SDP编码串
	 */
	public final String getSdp() 
	{
		String sdpValue = null;
		
		// Outside SIP mode no SDP is exposed and null is returned.
		if (mode == 1) {
			sdpValue = sdp;
		}
		return sdpValue;
	}
}
