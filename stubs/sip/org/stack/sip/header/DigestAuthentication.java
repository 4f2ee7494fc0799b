/*
 * Stands in for the SIP library the app was built on (not in the first commit):
 * the SIP work is handed to JAIN-SIP (javax.sip).
 */
package org.stack.sip.header;

import java.security.MessageDigest;

/**
 * HTTP Digest (RFC 2617, MD5) over the fields the caller passes.
 */
public final class DigestAuthentication
{
	private String method;
	private String uri;
	private WwwAuthenticateHeader challenge;
	private String qop;
	private String userName;
	private String password;
	private AuthorizationHeader credentials;

	/** The response for credentials filled in by the caller. */
	public DigestAuthentication(String method, AuthorizationHeader credentials, String password)
	{
		this.method = method;
		this.credentials = credentials;
		this.password = password;
	}

	/** Credentials answering a challenge. */
	public DigestAuthentication(String method, String uri, WwwAuthenticateHeader challenge, 
			String qop, String userName, String password)
	{
		this.method = method;
		this.uri = uri;
		this.challenge = challenge;
		this.qop = qop;
		this.userName = userName;
		this.password = password;
	}

	public String getResponse()
	{
		return response(credentials);
	}

	public AuthorizationHeader getAuthorizationHeader()
	{
		return answer(new AuthorizationHeader("Digest"));
	}

	public ProxyAuthorizationHeader getProxyAuthorizationHeader()
	{
		return (ProxyAuthorizationHeader) answer(new ProxyAuthorizationHeader("Digest"));
	}

	private AuthorizationHeader answer(AuthorizationHeader header)
	{
		header.setUsername(userName);
		header.setRealm(challenge.getRealm());
		header.setNonce(challenge.getParameter("nonce"));
		header.setUri(uri);
		header.setQop(qop);
		if (challenge.getParameter("opaque") != null) {
			header.setParameter("opaque", challenge.getParameter("opaque"));
		}
		header.setResponse(response(header));
		return header;
	}

	private String response(AuthorizationHeader header)
	{
		String a1 = md5(header.getParameter("username") + ":" + header.getParameter("realm") + ":" + password);
		String a2 = md5(method + ":" + header.getParameter("uri"));
		String nonce = header.getParameter("nonce");
		if (header.getParameter("qop") != null) {
			nonce += ":" + header.getParameter("nc") + ":" + header.getParameter("cnonce") + ":" + header.getParameter("qop");
		}
		return md5(a1 + ":" + nonce + ":" + a2);
	}

	private static String md5(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
