/*
 * Splits a raw HTTP response into headers and body. For a 200 response with a non-empty body, it
 * chooses a PresenceXml parser by exact Content-Type match and attaches the header map to the
 * parsed object.
 */
package org.wellador.presence;

import java.util.HashMap;
import java.util.Map;

import org.presence.model.AuthPolicy;
import org.presence.model.PocGroup;
import org.presence.model.ResourceLists;
import org.presence.model.XcapDirectory;

public final class ResponseHandler {
	
	private ResponseListener listener;
	
	
	/**
	 * Constructs a new handler for responses
	 * 
	 * @param listener Listener instance for callback of incoming responses
	 * 
	 */
	public ResponseHandler(ResponseListener listener) {
		listener = listener;
	}
	

	/**
	 * The headers end at the first CRLF CRLF, and the body is everything after it, trimmed. A line
	 * containing HTTP/1.1 is treated as the status line, and its second space-separated token is
	 * stored under code, so HTTP/1.1 200 OK gives 200.
	 */
	public final void handle(String msg) {

		String header = msg.substring(0,msg.indexOf("\r\n\r\n"));
		String body = msg.substring(msg.indexOf("\r\n\r\n")).trim();
		Map<String,String> headerMap = new HashMap<String, String>();

		String[] headerLines = header.split("\r\n");
		for (String headerLine : headerLines) {
			if (headerLine.contains("HTTP/1.1")) {
				headerMap.put("code", headerLine.split(" ")[1]);
			} else if (headerLine.contains("Etag")) {
				String[] value = headerLine.split(":");
				// Etag values lose their first and last characters, the quotes, so "abc" is stored
				// as abc. For every header, only the text between the first and second colon is
				// kept.
				headerMap.put(value[0].trim(), value[1].trim().substring(1, value[1].trim().length()-1));				
			} else {
				String[] value = headerLine.split(":");
				headerMap.put(value[0].trim(), value[1].trim());
			}
		}
			
		// The Content-Type must equal one of the listed strings exactly; a different charset
		// parameter or casing matches no branch.
		String cType = headerMap.get("Content-Type");
		if (headerMap.get("code").equals("200")) {
			if (body.length() > 0) { 
				if (cType.equals("application/vnd.oma.xcap-directory+xml")) {
					// XCAP Directory
	
					final XcapDirectory xcapDir = PresenceXml.parseDirectory(body);
					xcapDir.headers = headerMap;
					listener.onDirectory(xcapDir);
				} else
				if (cType.equals("application/resource-lists+xml;charset=UTF-8")) {
					// ResourceLists
					ResourceLists rl = PresenceXml.parseResourceLists(body);
					rl.headers = headerMap;
					listener.onResourceLists(rl);
				} else
				if (cType.equals("application/auth-policy+xml")) {
					// AuthSettings
					AuthPolicy au = PresenceXml.parseAuthPolicy(body);
					au.headers = headerMap;
					listener.onAuthPolicy(au);
				}  else
				if (cType.equals("application/vnd.oma.poc.groups+xml")) {
					// POC-Groups
					PocGroup poc = PresenceXml.parseGroup(body);
					poc.headers = headerMap;		
				}
			}
				
		}			
	}

}
