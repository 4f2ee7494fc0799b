/*
 * Sends single XCAP HTTP requests with Apache Commons HttpClient. Each call builds a new
 * HttpClient, installs its header list as that client's default headers, executes one method and
 * releases the connection in a finally block. Failures are logged and returned as a status of 0 or
 * a null body rather than thrown.
 */
package org.wellador.presence;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.wellador.util.SipLog;

public final class XcapHttpClient {

	/**
	 * Returns the HTTP status, or 0 if building or sending the request throws.
	 */
	public static int post(String uri, String postContent){
		final HttpClient httpClient = new HttpClient();

		PostMethod httpPost = null;
		int httpRetCode = 0;

		try {
	        SipLog.debug("PoC", uri);	        
	        SipLog.debug("PoC", postContent);	        

	        final byte []bytes = postContent.getBytes("UTF-8");

	        httpPost = new PostMethod(uri);

	        final List<Header> headers = new ArrayList<Header>();
	        headers.add(new Header("Content-Type", "application/x-www-form-urlencoded"));
	        // Content-Length is the UTF-8 byte count, not the character count, so a body of é is
	        // sent with length 2.
	        headers.add(new Header("Content-Length", String.valueOf(bytes.length)));

	        // These default headers go with every request of this client, and because each call
	        // creates its own client they do not carry over between calls.
	        httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers );
	        httpPost.setRequestBody(new ByteArrayInputStream( bytes ));
	        httpRetCode = httpClient.executeMethod(httpPost);

	        SipLog.debug("PoC",httpPost.getResponseBodyAsString());
	        SipLog.debug("PoC","HttpReturncode:"+String.valueOf(httpRetCode));
	        
		} catch (Exception e) {
			SipLog.errorNoThrowable("PoC", "http " + e.getStackTrace().toString()); 
		} finally {
			if (httpPost != null) {
				httpPost.releaseConnection();
			}
		}
		return httpRetCode;		
	}	

	
	/**
	 * Takes the body before the URI, the reverse of post. The Content-Type header is sent only
	 * when contenType is non-null, and the caller's identity goes in X-XCAP-Asserted-Identity.
	 */
	public static int put(String postContent, String uri, String host, String xAssertedIdentity, String contenType){

		final HttpClient httpClient = new HttpClient();

		PutMethod httpPut = null;
		int httpRetCode = 0;

		try {
	        SipLog.debug("PoC", uri);	        
	        SipLog.debug("PoC", postContent);	        

	        final byte []bytes = postContent.getBytes("UTF-8");

	        httpPut = new PutMethod(uri);
			final List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Host", host));
			headers.add(new Header("User-Agent", "XDM-Client/OMA1.0"));
			headers.add(new Header("X-XCAP-Asserted-Identity", xAssertedIdentity));
			if (contenType != null) {
				headers.add(new Header("Content-Type", contenType));
			}
			headers.add(new Header("Content-Length", String.valueOf(bytes.length)));

	        httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers );	        
	        httpPut.setRequestBody(new ByteArrayInputStream( bytes ));
	        
	        httpRetCode = httpClient.executeMethod(httpPut);
	        
	        SipLog.debug("PoC","HttpReturncode:"+String.valueOf(httpRetCode));
	        
		} catch (Exception e) {
			SipLog.errorNoThrowable("PoC", "http " + e.getStackTrace().toString()); 
		} finally {
			if (httpPut != null) {
				httpPut.releaseConnection();
			}
		}		
		return httpRetCode;		
	}	
	
	/**
	 * Returns the body decoded as UTF-8 only for status 200 or 201. Any other status, or a thrown
	 * exception, gives null, so a caller cannot tell an error status from a failed request.
	 */
	public static String get(String uri, String host, String xIntendedIdentity) {
		String xmlContent = null;
		GetMethod httpGet = null;
		try {
			                
			SipLog.debug("PoC", uri);
			
			int httpRetCode = 0;
			final HttpClient httpClient = new HttpClient();			
	        httpGet = new GetMethod(uri);

			final List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Host", host));
			headers.add(new Header("X-3GPP-Intended-Identity", xIntendedIdentity));
			headers.add(new Header("User-Agent", "XDM-client/OMA1.0"));
			headers.add(new Header("Content-Length", "0"));
			
	        httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers );	        
	        
	        httpRetCode = httpClient.executeMethod(httpGet);
	        
	        SipLog.debug("PoC",String.valueOf(httpRetCode));
	        
	        if( (httpRetCode == HttpStatus.SC_OK) || (httpRetCode ==HttpStatus.SC_CREATED) ){
	                xmlContent = new String(httpGet.getResponseBody(), "UTF-8");                
	                SipLog.debug("PoC",xmlContent);
	        }
			
		} catch (Exception e) {
			
			SipLog.errorNoThrowable("PoC", e.getStackTrace().toString());
		} finally {
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
		
		return xmlContent;
	}

	
	/**
	 * Sends the same identity and agent headers as get and returns the status, or 0 if an
	 * exception is thrown.
	 */
	public static int delete(String uri, String host, String xIntendedIdentity) {
		int httpRetCode = 0;
		final HttpClient httpClient = new HttpClient();			
		DeleteMethod httpDelete = null;
		try {

			SipLog.debug("PoC", uri);
			httpDelete = new DeleteMethod(uri);
			
			final List<Header> headers = new ArrayList<Header>();
			headers.add(new Header("Host", host));
			headers.add(new Header("X-3GPP-Intended-Identity", xIntendedIdentity));
			headers.add(new Header("User-Agent", "XDM-client/OMA1.0"));
			headers.add(new Header("Content-Length", "0"));
			
	        httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers );	        
	        
	        httpRetCode = httpClient.executeMethod(httpDelete);
	        
	        SipLog.debug("PoC","HttpReturncode:"+String.valueOf(httpRetCode));
			
		} catch (Exception e) {
			SipLog.errorNoThrowable("PoC", "http " + e.getStackTrace().toString()); 
		} finally {
			if (httpDelete != null) {
				httpDelete.releaseConnection();
			}
		}		
		return httpRetCode;		
	}	
	
	
	
	/**
	 * Sends the same form-encoded POST as post, but returns the response text only for status 200.
	 * Any other status or an exception leaves the result null, and an exception is logged at debug
	 * level by its localized message.
	 */
	public static String postForBody(String uri, String postContent){
		final HttpClient httpClient = new HttpClient();

		PostMethod httpPost = null;

		String responseBody = null;
		try {
	        SipLog.debug("PoC", uri);	        
	        SipLog.debug("PoC", postContent);	        

	        final byte[] bytes = postContent.getBytes("UTF-8");

	        httpPost = new PostMethod(uri);

	        final List<Header> headers = new ArrayList<Header>();
	        headers.add(new Header("Content-Type", "application/x-www-form-urlencoded"));
	        headers.add(new Header("Content-Length", String.valueOf(bytes.length)));

	        httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers );
	        httpPost.setRequestBody(new ByteArrayInputStream( bytes ));

	        // Execute POST Method
	        if (httpClient.executeMethod(httpPost) == HttpStatus.SC_OK) {
					responseBody = httpPost.getResponseBodyAsString();			
			}

		} catch (Exception e) {
			SipLog.debug("PoC", e.getLocalizedMessage());
		} finally {
			if (httpPost != null) {
				httpPost.releaseConnection();
			}
		}
        // The string was read before releaseConnection, so logging it here does not touch the
        // connection.
        SipLog.debug("PoC",responseBody);
		return responseBody;		
	}	
	
	
	
}
