/*
 * Performs blocking HTTP GET and POST requests with Apache HttpClient, either buffering the
 * response body in memory (decoded from gzip when needed) or, for downloadFile, streaming it to a
 * file on disk. Each public request method first calls reset, builds a new client from the shared
 * timeout params and adds headers through applyHeaders. The response then passes through
 * readEntity, checkResponse and readHeaders, which leave the outcome in the public result,
 * httpCode, message and headers fields. When useCookie is on, cookies from Set-Cookie headers stay
 * in the instance for later requests, and cancel aborts whichever request is held in the request
 * field.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class XConnection {

	/**
	 * Length reported by the last entity, or the decoded byte count when that was below 1; reset
	 * sets it to -1 and it is only used in the debug log.
	 */
	private long contentLength = 0;
	/**
	 * Cleared by setTimeout, so once a caller chooses a read timeout, doPost no longer widens it
	 * for large bodies.
	 */
	private boolean autoTimeout = true;
	private byte[] responseBody;
	/**
	 * Set by cancel and cleared by reset; the catch blocks read it to report 65538 instead of
	 * 73728.
	 */
	private boolean cancelled;
	/**
	 * Timeout settings shared by every DefaultHttpClient this instance creates, so a changed
	 * timeout also applies to later requests.
	 */
	private HttpParams params;
	/** 结果。0为成功；其它为出错。 */
	public int result;
	/** Http异常的出错信息。 */
	public String message;
	/** 请求结束后，记录Http返回错误码。 */
	public int httpCode;
	/** 请求结束后，记录Http返回的所有报头。 */
	public HashMap<String,String> headers;
	
	private String userAgent;
	private String postContentType = null;
	private XHttpParams httpParams = null; //null=Use getInstance().getConfig().getHttpParams()
	private boolean useCookie = false;
	/**
	 * Maps cookie name to value; storeCookie creates it on the first stored cookie, and
	 * applyHeaders sends it as a single Cookie header.
	 */
	private HashMap<String, String> cookies = null;
	private boolean connected;
	/**
	 * Holds the request in flight so cancel can abort it; each request method sets it back to null
	 * when it finishes.
	 */
	private HttpRequestBase request;
	
	public static boolean mLogHttp = false; //Debug log辅助工具
	
	/**
	 * Defaults are a 20 s connect timeout and a 30 s socket read timeout.
	 */
	public XConnection() {
		this.params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20*1000);
		HttpConnectionParams.setSoTimeout(params, 30*1000);
	}

	/**
	 * Changes only the socket read timeout, in milliseconds; the connect timeout stays at 20 s.
	 */
	public void setTimeout(int newTimeout) {
		autoTimeout = false;
		HttpConnectionParams.setSoTimeout(params, newTimeout);
	}
	
	public void setUserAgent(String s) {
		userAgent = s;
	}
	
	public void setPostContentType(String v) {
		postContentType = v;
		// An empty string is stored as null, so doPost falls back to text/xml.
		if(postContentType!=null && postContentType.length()<=0)
			postContentType = null;
	}
	
	public void setHttpParams(XHttpParams netParams) {
		httpParams = netParams;
	}
	
	public void setUseCookie(boolean v) {
		useCookie = v;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public HashMap<String,String> getResponseHeaders(){
		return headers;
	}
	
	public byte[] getResponseBody() {
		return responseBody;
	}
	
	public void cancel() {
		// The flag is set before aborting so that the exception the abort causes is reported as
		// 65538; with no request in flight only the flag changes, and the next reset clears it.
		cancelled = true;
		if(request!=null) 
			request.abort();
	}

	/**
	 * Returns the body, or null on error, on a failed response check, or when the cache is still
	 * fresh; in that last case httpCode becomes 304 and the caller must take the data from the
	 * cache. A null or empty url gives result 65540 with no request.
	 */
	public byte[] doGet(String url, XUrlCache cache) {
		byte[] data = null;
		XLog.getLog().debug("doGet: " + url);
		if(url!=null && url.length()!=0) {
			reset();
			// A missing or expired cache triggers a network request, and a stored ETag makes it
			// conditional.
			if(cache==null || cache.isTimeout()) {
				HttpClient client = new DefaultHttpClient(params);
				HttpGet request = new HttpGet(buildUrl(url));
				this.request = request;
				applyHeaders(request);
				if(cache!=null && cache.etag!=null) {
					request.addHeader("If-None-Match", cache.etag);
				}
				request.addHeader("Accept-Encoding","gzip, deflate");
				// n starts at 1 and drops before each attempt, so one exception allows exactly one
				// retry: after the second failure n is -1 and the loop ends.
				int n = 1;
				while(n>=0) {
					try {
						n--;
						HttpResponse response = client.execute(request);
						HttpEntity entity = response.getEntity();
						if(entity!=null) {
							readEntity(entity);
						}						
						connected = true;						
						result = 0;
						// checkResponse returns true on error; headers are captured, cookies
						// stored and the cache updated only on success, otherwise the body is
						// dropped so null is returned.
						if(!checkResponse(response, false)) {
							readHeaders(response);
							if(cache!=null){
								cache.setCache(url, response, null);
							}
						}
						else {
							responseBody = null;
						}
						break;
					}
					catch(Exception e) {
						XLog.getLog().error("doGet error:", e);
						message = e.getMessage();
						headers = null;
						if(cancelled) result = 65538;
						else result = 73728;
					}
				}
				
				this.request = null;
				data = responseBody;
			}
			else {
				XLog.getLog().debug("doGet from cache.");
				httpCode = HttpStatus.SC_NOT_MODIFIED;
			}
		}
		else {
			result = 65540;
		}
		return data;
	}
	
	/**
	 * 执行一次post。
	 */
	public byte[] doPost(String url, String action, byte[] postData) {
		// Sends postData as the raw entity and returns the response body, or null on error or
		// failed check; a null or empty url gives 65540.
		XLog.getLog().debug("doPost: " + url);
		byte[] data = null;
		if(url!=null && url.length()!=0) {
			reset();
			// Bodies over 100 KB get a longer read timeout unless one was set: 30 s plus 60 ms per
			// KB, e.g. 204800 bytes gives 30000 + 200*60 = 42000 ms, which stays in params for
			// later requests.
			if(postData!=null && postData.length>102400 && autoTimeout) {
				setTimeout(30*1000 + (postData.length/1024)*60);
			}
			HttpClient client = new DefaultHttpClient(params);
			HttpPost request = new HttpPost(buildUrl(url));
			this.request = request;
			try {								
				if(postData!=null && postData.length>0){
					request.setEntity(new ByteArrayEntity(postData));
				}
				applyHeaders(request);
				request.addHeader("XPS-Action", action);
				if(postContentType!=null) {
					request.addHeader("Content-Type",postContentType);
				}
				else {
					request.addHeader("Content-Type","text/xml");
				}
				request.addHeader("Accept-Encoding","gzip, deflate");
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				if(entity!=null) {
					readEntity(entity);
				}
				connected = true;
				if(!checkResponse(response, false)) {
					readHeaders(response);	
				}
				else {
					responseBody = null;
				}
			}
			catch(Exception e) {
				XLog.getLog().error("doPost", e);
				message = e.getMessage();
				if(cancelled) result = 65538;
				else result = 73728;
			}
			this.request = null;
			data = responseBody;
		}
		else {
			result = 65540;
		}
		return data;
	}
	
	/**
	 * 下载文件到Cache中。如果能从Cache中读取到，则不会重新下载。
	 */
	public boolean downloadFile(String url, String file) {
		// Returns true when the cached copy could be used, or when result ends at 0 after the
		// network request.
		XLog.getLog().debug("downloadFile: " + url);
		boolean rc = false;
		if(url!=null && url.length()>0) {
			reset();
			XUrlCache cache = new XUrlCache();
			// A cached copy that exists, has not expired and is copied to file ends the call with
			// httpCode 304 and no network access.
			if(cache.getCache(url) && !cache.isTimeout() && cache.pasteTo(file)) {
				httpCode = HttpStatus.SC_NOT_MODIFIED;
				rc = true;
			}
			else {
				HttpClient client = new DefaultHttpClient(params);
				try {
					// Unlike doGet, the URL is only trimmed and buildUrl's extra parameters are
					// not added; a malformed URL makes the HttpGet constructor throw, which is
					// reported as 65540.
					request = new HttpGet(url.trim());
					applyHeaders(request);
					request.addHeader("Accept-Encoding","gzip, deflate");
					if(cache.etag!=null) {
						request.addHeader("If-None-Match", cache.etag);
					}
				}
				catch(Exception e) {
					result = 65540;
					message = e.getMessage();
					return false;
				}
				HttpResponse response = null;
				File tmp = null;
				try {
					response = client.execute(request);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						contentLength = entity.getContentLength();
						// The body goes to file.tmp; a gzip body is decompressed into file.tmp2
						// and file.tmp is deleted, so tmp names the file holding the decoded body.
						File f = new File(file+".tmp");
						tmp = f;
						FileOutputStream out = new FileOutputStream(f);						
						entity.writeTo(out);		//输出
						out.flush();
					    out.close();
					    
					    Header h = entity.getContentEncoding();
						if(h!=null && h.getValue()!=null && "gzip".equalsIgnoreCase(h.getValue())) {
						    GZIPInputStream zipin = new GZIPInputStream(new FileInputStream(f));
						    f = new File(file+".tmp2");						
							out = new FileOutputStream(f);						
							byte[] buff = new byte[1024*4];
							int n = 1;
							while(n>0) {									
								n = zipin.read(buff);
								if(n>0) {
									out.write(buff, 0, n);
									out.flush();
								}
							}							
							out.flush();
						    out.close();
						    zipin.close();
						    
						    tmp.delete();
						    tmp = f;
						}
					    
					}
					connected = true;
					if(!checkResponse(response, false)) {
						// Only a 200 replaces the target file: result is preset to 65545 and
						// becomes 0 only if the rename succeeds.
						if(HttpStatus.SC_OK==httpCode) {							
							File f = new File(file);
							try {
								result = 65545;
								if(f.exists()) {
									f.delete();
								}
								if(tmp.renameTo(f)) {
									result = 0;
								}
							}
							catch(Throwable err) {
								XLog.getLog().error("Rename file error: ", err);
							}
							// the temporary file is kept from here on, even if the rename failed
							tmp = null;
							cache.setCache(url, response, file);
						}
						else if(HttpStatus.SC_NOT_MODIFIED==httpCode) {
							XLog.getLog().debug("From Cache: " + cache.file);
							cache.pasteTo(file);
						}
					}
				}
				catch(Exception e) {
					XLog.getLog().error("downloadFile error: ", e);
					message = e.getMessage();
					if(cancelled) result = 65538;
					else result = 73728;
				}
				finally{
					if(tmp!=null) tmp.delete(); //delete tmp file
				}
				request = null;
				rc = result==0;
			}
		}
		else {
			result = 65540;
		}
		return rc;
	}
	
	/**
	 * Clears per-request state before each request; cookies, timeouts, user agent, content type
	 * and XHttpParams are kept.
	 */
	private void reset() {
		result = 0;
		httpCode = 0;
		message = null;
		responseBody = null;
		cancelled = false;
		connected = false;
		contentLength = -1;
		headers = null;
	}
	
	/**
	 * Cookies are joined as name=value pairs separated by "; " in HashMap iteration order. An
	 * explicit user agent replaces the configured header set; otherwise the instance's
	 * XHttpParams, or else the global config's, add the headers.
	 */
	private void applyHeaders(HttpRequestBase r) {
		if(useCookie && cookies!=null) {
			StringBuilder sb = new StringBuilder(128);
			for(String key : cookies.keySet()) {
				if(sb.length()>0) sb.append("; ");
				sb.append(key).append('=').append(cookies.get(key));
			}
			r.addHeader("Cookie", sb.toString());
		}
		if(userAgent!=null) {
			r.addHeader("User-Agent", userAgent);
		}
		else if(httpParams!=null) {
			httpParams.setHeaders(r);
		}
		else {
			XDataService.getInstance().getConfig().getHttpParams().setHeaders(r);
		}
	}
	
	/**
	 * Records httpCode and returns true on error. A present XPS-Error header alone decides: a
	 * non-zero value gives 69632, which the code raises to the sum only for error codes 104 and
	 * 202 (69736, 69834), with the message parsed from the XML body; a non-numeric value throws
	 * into the caller's catch. Without that header, 200 and 304 succeed unless assertBody is set,
	 * 401 gives 65543 and anything else gives 69632.
	 */
	private boolean checkResponse(HttpResponse response, boolean assertBody){
		boolean isError = true;		
		httpCode = response.getStatusLine().getStatusCode();
		XLog.getLog().debug("HTTP code: " + httpCode + " len=" + contentLength);
		Header[] ds = response.getHeaders("XPS-Error");
		if(ds==null) {
			ds = response.getHeaders("Xps-Error");
		}
		if(ds!=null && ds.length>0) {
			int errcode = Integer.parseInt(ds[0].getValue());
			if(errcode!=0) {
				result = 69632;
				if(69736==result+errcode || 69834==result+errcode)
					result += errcode;
				if(responseBody!=null) {
					try {
						XXmlParser parser = new XXmlParser();
						XXmlParser.XErrorHandler h = new XXmlParser.XErrorHandler();
						ByteArrayInputStream in = new ByteArrayInputStream(responseBody);
						parser.parseDatas(in, h);
						in.close();
						message = h.getErrorText();
					}
					catch(Exception e) {
					}
				}
			}
			else {
				isError = false;
			}
		}
		else if(!assertBody && (HttpStatus.SC_OK==httpCode || HttpStatus.SC_NOT_MODIFIED==httpCode)) {
			isError = false;
		}
		else if(HttpStatus.SC_UNAUTHORIZED==httpCode) {
			result = 65543;
		}
		else {
			result = 69632;
		}
		if(isError) {
			// The message falls back to the reason phrase, then to the body decoded as UTF-8.
			if(message==null)
				message = response.getStatusLine().getReasonPhrase();
			if((message==null || message.length()<=0) && responseBody!=null && responseBody.length>0) {
				try {
					message = new String(responseBody, "UTF-8");		//UTF8
				} 
				catch (UnsupportedEncodingException e) {}
			}
			XLog.getLog().debug(message);
		}
		return isError;
	}
	
	private String buildUrl(String u) {		
		if(u!=null){
			if(XDataService.getInstance().getConfig().ConnectionAddOnsParams==null){
				u = u.trim();
			}
			else{
				StringBuilder sb = new StringBuilder(256);
				sb.append(u.trim());
				if(u.indexOf('?')>0){
					sb.append('&');
				}
				else{
					sb.append('?');
				}
				sb.append(XDataService.getInstance().getConfig().ConnectionAddOnsParams);
				u = sb.toString();
			}
		}
		return u;
	}
	
	/**
	 * Buffers the whole body, gunzipping it only when Content-Encoding is gzip; deflate and other
	 * encodings are kept as received. With mLogHttp set, a copy is written to the cache path under
	 * a name built from the current time.
	 */
	private void readEntity(HttpEntity entity) throws IOException {
		contentLength = entity.getContentLength();
	    Header h = entity.getContentEncoding();
		if(h!=null && h.getValue()!=null && "gzip".equalsIgnoreCase(h.getValue())) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    GZIPInputStream zipin = new GZIPInputStream(entity.getContent());		    		    
			byte[] buff = new byte[1024*4];
			int n = 1;
			while(n>0) {
				n = zipin.read(buff);
				if(n>0) {
					bos.write(buff, 0, n);
				}
			}							
			bos.flush();
		    bos.close();
		    zipin.close();	
		    responseBody = bos.toByteArray();
		}
		else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.writeTo(out);
			out.flush();
		    out.close();		   
		    responseBody = out.toByteArray();
		}
	    if(contentLength<1 && responseBody!=null) {
	    	contentLength = responseBody.length;
	    }
	    if(mLogHttp) {
	    	try {
				String lf = XDataService.getInstance().getConfig().getCachePath() + System.currentTimeMillis() + ".xc.log";
				FileOutputStream f = new FileOutputStream(lf);
				f.write(responseBody);
				f.flush();
				f.close();
			} catch (Exception e) {
			}
	    }
	}
	
	/**
	 * A repeated header name keeps only its last value in the map, but every Set-Cookie is still
	 * passed to storeCookie when useCookie is on.
	 */
	private void readHeaders(HttpResponse response) {
		Header[] hs = response.getAllHeaders();
		if(hs!=null && hs.length>0) {
			headers = new HashMap<String,String>(hs.length);
			for(Header h : hs) {
				if(useCookie && "Set-Cookie".equals(h.getName())) {
					storeCookie(h.getValue());
				}
				headers.put(h.getName(), h.getValue());
			}
		}
	}
	
	/**
	 * The name is taken up to the first '=' and the value up to the first ';', dropping any
	 * attributes; an empty value deletes the cookie, e.g. "sid=; Path=/" has n=3 and n2=4, so
	 * n2<=n+1 and sid is removed. A string with no '=' or a leading '=' is ignored.
	 */
	private void storeCookie(String cookie) {
		if(cookie!=null && cookie.length()>0){
			int n = cookie.indexOf('=');
			if(n>0) {
				int n2 = cookie.indexOf(';');
				if(n2<0) n2 = cookie.length();
				if(cookies==null) {
					cookies = new HashMap<String,String>(4);
				}
				if(n2<=n+1){
					cookies.remove(cookie.substring(0, n));
				}
				else{
					cookies.put(cookie.substring(0, n), cookie.substring(n+1, n2));
				}
			}
		}
	}

}
