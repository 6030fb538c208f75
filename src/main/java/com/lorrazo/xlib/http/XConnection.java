/*
 * Sends HTTP GET or POST requests with the Apache client and keeps the outcome in the instance:
 * body bytes, response headers, HTTP status, a result code and a message. Each call first runs
 * reset, then builds a new client from the shared timeout params and adds headers through
 * applyHeaders. It reads and, if needed, ungzips the body in readBody, then lets processResponse
 * decide between success, which keeps the headers, and error, which drops the body. cancel, called
 * while a request blocks, aborts it. Every call overwrites the previous results, so read them
 * before sending another request.
 */
package com.lorrazo.xlib.http;

import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Http请求处理 */
public class XConnection {
	/**
	 * When set, each response body is also written to a file whose path is this prefix, a
	 * millisecond timestamp and ".xc.log".
	 */
	public static String LogPath;
	public static String UrlAddOnsParams;
	
	private HashMap<String, String> responseHeaders;
	/**
	 * 返回的结果，可能保存到文件
	 */
	private byte[] responseBody;
	/**
	 * Set by cancel and cleared by reset; it decides which code a failed request gets.
	 */
	private boolean cancelled;
	/**
	 * Request that is executing, kept so that cancel can abort it; it is null between calls.
	 */
	private HttpRequestBase currentRequest;
	/** 是否连接成功 */
	private boolean connected;
	/** 结果代码 */
	public int result;
	/** HTTP返回的代码 */
	public int httpCode;
	/** 返回消息 */
	public String message;
	/** 默认值是20秒 */
	private int connectTimeout = 20*1000;
	/** 默认值是30秒 */
	private int soTimeout = 30*1000;
	/**
	 * Entity length of the last response, -1 after reset; when the server gives none, the body
	 * length is used.
	 */
	private long contentLength = 0;
	private XHttpParams httpParams = null;
	/**
	 * Timeouts shared by every client this instance creates.
	 */
	private HttpParams clientParams = new BasicHttpParams();
	private String postContentType = null;
	
	private String userAgent;
	
	public XConnection() {
        HttpConnectionParams.setConnectionTimeout(clientParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(clientParams, soTimeout);
        httpParams = XHttpParams.getInstance();
	}
	
	/**
	 * Takes milliseconds and changes only the socket timeout. It affects later requests only,
	 * since each request builds its client from clientParams.
	 */
	public void setTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
		HttpConnectionParams.setSoTimeout(clientParams, this.soTimeout);
	}
	
	public void setUserAgent(String ua) {
		userAgent = ua;
	}
	
	public void setHttpParams(XHttpParams params) {
		httpParams = params;
	}
	
	/**
	 * 设置POST时的Content-Type，仅用于doPost
	 * 默认为text/xml
	 */
	public void setPostContentType(String contentType) {
		// An empty string counts as null, so doPost falls back to text/xml.
		this.postContentType = contentType;
		if (contentType != null && contentType.length() <= 0)
			postContentType = null;
	}

	public boolean isConnected() {
		return connected;
	}

	public HashMap<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}
	
	/**
	 * 取消当前操作
	 */
	public void cancel() {
		cancelled = true;
		if (currentRequest != null)
			currentRequest.abort();
	}
	
    /**
     * Returns the body, or null on an error result, an empty URL or an exception. A non-null
     * if_none_match is sent as If-None-Match, and a 304 counts as success just like a 200.
     */
    public byte[] doGet(String url, String if_none_match) {
    	XLog.getLog().debug("doGet: " + url);
    	byte[] rst = null;
    	if (url != null && url.length() > 0){
    		reset();
    		HttpClient httpClient = new DefaultHttpClient(clientParams);
    		HttpGet httpget = new HttpGet(httpParams.getUrl(url));
    		currentRequest = httpget;
    		applyHeaders(httpget);
    		if (if_none_match != null)
    			httpget.addHeader("If-None-Match", if_none_match);
    		httpget.addHeader("Accept-Encoding", "gzip, deflate");
    		httpget.addHeader("Content-Type", "text/xml");
    		// retry starts at 1 and is decremented before each try, going 1 to 0 on the first and
    		// 0 to -1 on the second. An exception therefore leads to at most one more attempt
    		// before the loop ends.
    		int retry = 1;
    		while (retry >= 0) {
	    		retry--;
    			try {
    				// Read the contents of the body.
    				HttpResponse httpResponse = httpClient.execute(httpget);
    				HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null)
						readBody(httpEntity);
    				
					// A response arrived, so connected stays true even when processResponse then
					// reports an error.
					connected = true;
					result = 0;
    				// false means success, so the headers are saved and the body is kept.
    				// Otherwise the body, already used as the fallback message, is dropped.
    				if (!processResponse(httpResponse, false)) {
    					saveResponseHeaders(httpResponse);
    				} else
        				responseBody = null;   					
    				break;
                } catch (Exception e){
                	XLog.getLog().error("doGet error:", e);
                	message = e.getMessage();
                	// An abort through cancel gets a different code from any other failure.
                	responseHeaders = null;
                	if (cancelled)
                		result = 65538;
                	else {
						result = 73728;
					}
                }
    		}
    		
    		currentRequest = null;
    		rst = responseBody;
    	} else {
    		result = 65540;
    	}
    	return rst;
    }
    
    /**
     * POSTs body with verb as the XPS-Action header and returns the response body or null. Unlike
     * doGet, there is no retry. A post succeeds only with an XPS-Error header of 0, because
     * processResponse does not treat HTTP 200 as success for posts.
     */
    public byte[] doPost(String url, String verb, byte[] body) {
    	XLog.getLog().debug("doPost: " + url);
    	byte[] rst = null;
    	if (url != null && url.length() > 0){
    		reset();
    		HttpClient httpClient = new DefaultHttpClient(clientParams);
    		HttpPost httpPost = new HttpPost(httpParams.getUrl(url));
    		currentRequest = httpPost;
            // The entity is set before applyHeaders because XHttpParams.setHeaders reads the POST
            // body to sign it.
            try {
            	// set Entity
            	if (body != null && body.length > 0)
					httpPost.setEntity(new ByteArrayEntity(body));
				// set headers
    			applyHeaders(httpPost);
    			httpPost.addHeader("XPS-Action", verb);
    			if (postContentType != null)
    				httpPost.addHeader("Content-Type", postContentType);
    			else
    				httpPost.addHeader("Content-Type", "text/xml");
    			httpPost.addHeader("Accept-Encoding", "gzip, deflate");
    			HttpResponse httpPostResponse = httpClient.execute(httpPost);
    			HttpEntity httpEntity = httpPostResponse.getEntity();
    			if (httpEntity != null)
					readBody(httpEntity);

    			connected = true;
    			if (!processResponse(httpPostResponse, true)) {
    				saveResponseHeaders(httpPostResponse);
    			} else
    				responseBody = null;
            }
            catch (Exception e){
            	XLog.getLog().error("doPost", e);
            	message = e.getMessage();
            	if (cancelled)
            		result = 65538;
            	else
            		result = 73728;
            }
            
            currentRequest = null;
            rst = responseBody;
    	} else {
    		result = 65540;
    	}
        return rst;
    }

    /**
	 * reset all value
	 */
	private void reset() {
		// Clears every outcome field so that one call's results never mix with the previous one's.
		result = 0;
		httpCode = 0;
		message = null;
		responseBody = null;
		cancelled = false;
		connected = false;
		contentLength = -1;
		responseHeaders = null;
	}

	private void applyHeaders(HttpRequestBase base) {
    	// A custom user agent replaces the whole XHttpParams header set. In that case auth, token,
    	// language, device id and signature headers are not sent.
    	if (userAgent != null)
    		base.addHeader("User-Agent", userAgent);
    	else
    		httpParams.setHeaders(base);
	}
	
	/**
	 * Returns true for an error. An XPS-Error header wins: 0 means success for any method or
	 * status, while any other value sets result to 69632, raised to 69736 for 104 and to 69834 for
	 * 202. Without the header, a GET with 200 or 304 succeeds, 401 gives 65543, and anything else,
	 * including every POST status, gives 69632.
	 */
	private boolean processResponse(HttpResponse httpResponse, boolean isPost) {
		boolean ret = true;
		httpCode = httpResponse.getStatusLine().getStatusCode();
		XLog.getLog().debug("HTTP code: " + httpCode + " len=" + contentLength);

		// The lookup with the other casing runs only when the first one returns null.
		Header[] mdlossHeaders = httpResponse.getHeaders("XPS-Error");
		if (mdlossHeaders == null)
			mdlossHeaders = httpResponse.getHeaders("Xps-Error");
		if (mdlossHeaders != null && mdlossHeaders.length > 0) {
			// A non-numeric header value throws NumberFormatException, which the caller's catch
			// turns into a failure result.
			int mdlc = Integer.parseInt(mdlossHeaders[0].getValue());
			if (mdlc != 0) {
				result = 69632;
				if (69736 == (result + mdlc) || 69834 == (result + mdlc))
					result += mdlc;
			} else
				ret = false;
		} else if (!isPost && (HttpURLConnection.HTTP_OK == httpCode || HttpURLConnection.HTTP_NOT_MODIFIED == httpCode)) {
			// Get而且HTTP 200或304
			ret = false;
		} else if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
			result = 65543;
		} else {
			result = 69632;
		}
		
		// On error, the message is the status reason phrase or, when that is empty, the body
		// decoded as UTF-8.
		if (ret) {
			message = httpResponse.getStatusLine().getReasonPhrase();
			if (message == null || message.length() <= 0) {
				if (responseBody != null && responseBody.length > 0) {
					try {
						message = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
			XLog.getLog().debug(message);
		}
		return ret;
	}

	/**
	 * Reads the whole entity into responseBody, gunzipping it when Content-Encoding is gzip in any
	 * letter case. Any other encoding, deflate included, is stored as received.
	 */
	private void readBody(HttpEntity httpEntity) throws IOException {
		contentLength = httpEntity.getContentLength();
		Header header = httpEntity.getContentEncoding();
		if (header != null && header.getValue() != null && "gzip".equalsIgnoreCase(header.getValue())) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPInputStream zipInputStream = new GZIPInputStream(httpEntity.getContent());
			byte[] buffer = new byte[1024 * 4];
			int n = 1;
			// n starts at 1 only to enter the loop; reading stops at end of stream (-1) or at a
			// zero-length read.
			while (n > 0) {
				n = zipInputStream.read(buffer);
				if (n > 0)
					baos.write(buffer, 0, n);
			}
			baos.flush();
			baos.close();
			zipInputStream.close();
			responseBody = baos.toByteArray();
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpEntity.writeTo(baos);
			baos.flush();
			baos.close();
			responseBody = baos.toByteArray();
		}
		// A length of 0 or -1 (unknown) is replaced by the body length, which for gzip is the
		// decompressed size.
		if (contentLength < 1 && responseBody != null)
			contentLength = responseBody.length;
		// Failures while writing the log file are swallowed so they never affect the request.
		if (LogPath != null) {
			try {
				String path = LogPath + String.valueOf(System.currentTimeMillis()) + ".xc.log";
				FileOutputStream fos = new FileOutputStream(path);
				fos.write(responseBody);
				fos.flush();
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A later header with the same name overwrites an earlier one; with no headers at all,
	 * responseHeaders stays null.
	 */
	private void saveResponseHeaders(HttpResponse httpResponse) {
		Header[] httpHeaders = httpResponse.getAllHeaders();
		if (httpHeaders != null && httpHeaders.length > 0) {
			responseHeaders = new HashMap<String, String>(httpHeaders.length);
			for (Header h : httpHeaders)
				responseHeaders.put(h.getName(), h.getValue());
		}
	}
    
}
