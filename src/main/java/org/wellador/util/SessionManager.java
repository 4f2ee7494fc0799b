package org.wellador.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.a.b.f.a;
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
	org.a.b.b.j userAgent = null;
	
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
	public SessionManager(SessionConfig config) 
	{
		boolean ok = false;
		this.config = config;
		mode = 1;
		
		try {
			userAgent = new org.a.b.b.j(config.host, config.port);
			ok = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// 端口被占用时换用下一个端口
		if (!ok) {
			config.port += 2;
			try {
				userAgent = new org.a.b.b.j(config.host, config.port);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		userAgent.a(new org.a.c.g(config.algorithm));
		buildSdp();
	}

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

	private String buildSdp() 
	{
		// 构建SDP
		sdp = 
			new org.a.d.e(config.identityUri, userAgent.b()).toString();
		
		if (config.mediaEnabled) {
			
			int port = config.audioPort;
			org.a.d.e d = new org.a.d.e(sdp);

			Vector fmt = new Vector();
			Vector rtpmap = new Vector();
			int supportedCodecs[] = org.sipdroid.codecs.d.a();
			for (int i = 0; i < supportedCodecs.length; i++) {
				
				int payloadType = supportedCodecs[i];
				org.sipdroid.codecs.c codec = 
					org.sipdroid.codecs.d.a(payloadType);
				
				// 初始化编码
				if (payloadType == 0) {
					codec.h();
				}
				
				fmt.add(String.valueOf(payloadType));
				rtpmap.add(new org.a.d.d("rtpmap", 
						   String.format("%d %s/%d", payloadType, codec.f(), codec.b())));
			}
			
			// 添加自定义编码
			if (config.amrPayloadType != 0) {
				
				fmt.add(String.valueOf(config.amrPayloadType));
				rtpmap.add(new org.a.d.d("rtpmap", 
						   String.format("%d AMR/%d", config.amrPayloadType, config.amrClockRate)));
				rtpmap.add(new org.a.d.d("fmtp", 
				   String.format("%d 0-15 octet-align=1", config.amrPayloadType)));
			} 
			d.a(new org.a.d.f("audio", port, "RTP/AVP", fmt), rtpmap);
			
			rtpmap.clear();
			fmt.clear();
			rtpmap.add(
				new org.a.d.d("fmtp", "TBCP queuing=0; tb_priority=1; timestamp=0; poc_sess_priority=0; poc_lock=0"));
			d.a(new org.a.d.f("application", ++port, "udp TBCP", fmt), rtpmap);
			
			sdp = d.toString();
		}
		return sdp;
	}

	/**
	 * 返回用户代理
	 * 
	 * @return 用户代理
	 */
	public org.a.b.b.j getUserAgent() 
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
	public a createMessage(String calleeUri, Vector resourceList) 
	{
		a request = null;
		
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
			if (sdp == null) {
				buildSdp();
			}
			if (resourceList != null) {
				
				String calleeAddr = "adhoc@" + new org.a.b.d.b(config.identityUri).b();
				org.a.b.d.a to = new org.a.b.d.a(calleeAddr);
				org.a.b.d.a from = new org.a.b.d.a(config.identityUri);
				org.a.b.d.a contact = new org.a.b.d.a(config.sipDomain);
				
				org.a.b.d.b url = to.a();
				request = org.a.b.f.b.a(userAgent, url ,to, from, contact, sdp);
				String boundary = "--Q3ViaWNhbCBTb2x1dGlvbnMgTHRk";
				
				String mimeSdp = boundary + "\r\n";
				mimeSdp += "Content-Type: application/sdp\r\n\r\n";
				mimeSdp += sdp + "\r\n";
				mimeSdp += boundary + "\r\n";
				mimeSdp += "Content-Type: application/resource-lists+xml\r\n";
				mimeSdp += "Content-Disposition: recipient-list\r\n\r\n";
				mimeSdp += buildResourceList(resourceList);
				mimeSdp += boundary + "--\r\n";
				
				request.b("multipart/mixed; boundary=Q3ViaWNhbCBTb2x1dGlvbnMgTHRk", mimeSdp);
			}
			else {
				org.a.b.d.a to = new org.a.b.d.a(calleeUri);
				org.a.b.d.a from = new org.a.b.d.a(config.identityUri);
				org.a.b.d.b url = to.a();
				org.a.b.d.a contact = new org.a.b.d.a(config.sipDomain);

				request = org.a.b.f.b.a(userAgent, url, to, from, contact, sdp);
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
	public a createListSubscription(org.a.b.h.b sipSession, Vector userList) 
	{
		a request = null;
		
		if (mode == 1) {
			
			org.a.b.c.d sipDialog = (org.a.b.c.d)((org.a.b.h.e)sipSession).g();
	
			String calleeAddr = "cid:qwertyu" + new org.a.b.d.b(config.identityUri).b();
			org.a.b.d.a addr = new org.a.b.d.a(calleeAddr);
			request = org.a.b.f.b.a(sipDialog, addr);
			request.b("application/resource-lists+xml", "Content-Disposition: recipient-list\r\n\r\n" + buildResourceList(userList));
		}
		return request;
	}

	/**
	 * 填充会话参数
	 * 
	 * @param sipSession SIP会话
	 * @param info 会话信息
	 */
	public final void fillMediaInfo(org.a.b.h.b sipSession, SipCall info) 
	{
		if (mode == 1) {
			
			org.a.b.h.e mediaSession = (org.a.b.h.e)sipSession;
			org.a.d.e sdp = new org.a.d.e(mediaSession.a());
			org.a.a.p address = 
				new org.a.a.p(sdp.a().toString());
			info.callUri = address.z().z().A();
	
			// media detection
			Enumeration list = sdp.b().elements();
			while (list.hasMoreElements()) {
				org.a.d.f mediaAttributes = ((org.a.d.j)list.nextElement()).a();
				if (mediaAttributes.a().equals("audio")) {
					info.retries = mediaAttributes.b(); 			
					info.flags = mediaAttributes.b() + 1; 			
				}
			}
		}
		else {
			
			SessionHandler mediaSession = (SessionHandler)sipSession;
			info.callUri = config.algorithm.substring(0, config.algorithm.indexOf(':'));
			info.retries = config.transportMode;
			info.flags = config.rtpPort;
			info.errorCount = mediaSession.g();
		}
	}

	/**
	 * 关闭会话,并释放资源
	 */
	public final void close() 
	{
		if (userAgent != null) {
			userAgent.a();	
		}
		if (sessionStack != null) {
			sessionStack.a();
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
		
		if (mode == 1) {
			sdpValue = sdp;
		}
		return sdpValue;
	}
}
