/*
 * Holds the account, network and media settings shared by the SIP components, many of them public
 * so other classes read and write them directly. The constructor derives defaults: realm from the
 * host of contactAddress, userName from its user part or "user" when there is none, and any
 * header-style field equal to Configuration.NONE, compared ignoring case, is cleared to null.
 */
package org.wellador.util;

import org.stack.sip.address.NameAddress;
import org.stack.sip.core.Configuration;

public final class SessionConfig extends Configuration
{
	private static String libraryPath = "lib/ua.jar";
	private static String contactsFile = "contacts.lst";
	
	// Authentication
	private String authRealm = null;
	private String password = null;
	public String identityUri = null;
	public String contactAddress = null;
	public String userName = null;
	/**
	 * Overwritten by RegistrationAgent with the realm of each 401 or 407 challenge, and reused for
	 * preemptive Authorization.
	 */
	public String realm = null;

	public int serverVersion;
	public String host;
	/**
	 * SessionManager adds 2 to this if the first bind fails, so it ends up holding the port
	 * actually used.
	 */
	public int port;
	
	private String contactUri = null;
	public String authPassword = null;
	public String proxyAddress = null;
	/**
	 * Set true by RegistrationAgent after a PUBLISH succeeds and false after one fails; while true
	 * no PUBLISH follows a registration.
	 */
	public boolean published = false;
	private String proxyUri = null;
	private boolean subscribeEnabled = false;
	private boolean tlsEnabled = false;
	private boolean keepAliveEnabled = false;
	private boolean reRegisterEnabled = false;
	private boolean forceRefresh = false;
	private int expiresSeconds = 3600;
	private long lastRegisterTime = 0;
	private String serviceRoute = null;
	private int sipPort = -1;
	private int tlsPort = -1;
	private int srtpPort = -1;
	private int mbcpPort = -1;
	private String contactHeader = null;
	private String routeHeader = null;
	private boolean useCompression = false;
	private boolean useSips = false;

	public boolean mediaEnabled = true;

	private boolean qualityEnabled = true;
	private boolean useNat = false;
	private boolean useSrtp = false;
	private boolean useRetransmit = false;
	private String pAccessNetwork = null;
	private String pVisitedNetwork = null;
	
	/**
	 * SessionManager advertises audio on this port and the TBCP application stream on the next
	 * one, e.g. 21000 and 21001.
	 */
	public int audioPort = 21000;
	private int[] codecIds = {3, 8, 0};

	/**
	 * Zero leaves AMR out of the SDP; otherwise it is offered with this payload type and
	 * amrClockRate.
	 */
	public int amrPayloadType = 106;
	public int amrClockRate = 8000;
	private int ptime = 1;
	private int packetSize = 160;
	
	private int mbcpBasePort = 21070;
	private int mbcpPayloadType = 103;
	public int xcapPort;
	
	public int serverRtcpPort;
	public int serverRtpPort;
	public int ssrc;
	public String xcapHost;
	
	public SessionConfig() {
		
		if ((realm == null) && (contactAddress != null)) {
	
			// Guess the realm from the contact address
			realm = new NameAddress(contactAddress).getAddress().getHost();
		}
		
		if (userName == null) {
			
			// Derive the user name from the contact address by default
			userName = (contactAddress != null) ? 
					new NameAddress(contactAddress).getAddress().getUser() : "user"; 
		}

		if ((serviceRoute != null) && 
			(serviceRoute.equalsIgnoreCase(Configuration.NONE))) {
				
			// 服务路由变为空
			serviceRoute = null;
		}
	
		if ((contactHeader != null) && 
			(contactHeader.equalsIgnoreCase(Configuration.NONE))) {
				
			// 联系人头变为空
			contactHeader = null;
		}
		
		if ((routeHeader != null) && 
			(routeHeader.equalsIgnoreCase(Configuration.NONE))) {
				
			// 路由头字域变为空
			routeHeader = null;
		}
		
		if ((pAccessNetwork != null) && 
			(pAccessNetwork.equalsIgnoreCase(Configuration.NONE))) {
				
			// 访问网络P头字域变为空
			pAccessNetwork = null;
		}
		
		if ((pVisitedNetwork != null) && 
			(pVisitedNetwork.equalsIgnoreCase(Configuration.NONE))) {
				
			// 拜访网络P头字域变为空
			pVisitedNetwork = null;
		}
	}
}
