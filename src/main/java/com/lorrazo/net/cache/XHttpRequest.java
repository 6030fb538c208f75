package com.lorrazo.net.cache;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import com.lorrazo.util.Logger;

/**
 * Http/Https client.<br/>
 * Need allow INTERNET permission for http connection.<br/>
 * <br/>
 * <p>Example: Get the content of a web page.</p>
 * <pre>
 * XHttpRequest request = new XHttpRequest();
 * byte[] data = request.get("http://www.baidu.com");
 * if (data != null) {
 *    String html = new String(data, "UTF-8");
 *    ...
 * } else {
 *    //check request.errorCode and request.errorMessage
 * }
 * </pre>
 */
public final class XHttpRequest {
	
	/**
	 * Directory path of file saving responsed data.
	 * Set the value to null will disable it.
	 */
	public static String logDir = null;
	
	/** Error type of from server or client. */
	public int errorCode;
	/** Error log. */
	public String errorMessage;
	/** Status code from server. */
	public int statusCode;
	
	/** 
	 * Set to true only if the reason of error is that a network socket explicitly 
	 * reset by a remote source.
	 */
	private boolean retryable;
	/** If has received server response. */
	private boolean responseReceived;
	/** Data content. */
	private byte[] responseBody;
	/** Length of content-body. */
	private long contentLength = 0;
	/** Custom user-agent header. */
	private String userAgent;
	/** Custom Content-Type header for POST method. */
	private String contentType = null;
	/** Timeout for establish a connection. */
	private int connectTimeout = 20000;
	/** Timeout for maintaining a connection. The timeout for waiting for data. */
	private int socketTimeout = 30000;
	/** Http response headers. */
	private HashMap<String, String> responseHeaders;
	/** Instance of {@link XHttpParams2}. */
	private XHttpParams2 requestParams = null;
	/** Instance of {@link HttpParams}. */
	private HttpParams httpParams = new BasicHttpParams();
	/** Instance of current http Request. */
	private HttpRequestBase currentRequest;
	
	public XHttpRequest(){
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		
		if(requestParams==null){
			requestParams = XHttpParams2.getInstance();
		}
	}
	
	/**
	 * Sets a custom {@link com.lorrazo.net.cache.XHttpParams2} instance.
	 * @param params {@link com.lorrazo.net.cache.XHttpParams2} instance
	 */
	public final void setRequestParams(XHttpParams2 params) {
		this.requestParams = params;
	}
	
	/**
     * Executes the GET method and returns the responsed data.
     * @param url Target url
     * @return The responsed data or null.
     */
    final public byte[] get(String url){
    	Logger.getCurrent().debug("doGet: " + url);
    	byte[] data = null;
    	if (url != null && url.length() > 0){
    		reset();
    		HttpClient httpClient = new DefaultHttpClient(httpParams);
    		int retry = 1;
    		HttpGet request = new HttpGet(requestParams.appendQuery(url));
    		currentRequest = request;
    		applyHeaders(request);
    		request.addHeader("Accept-Encoding", "gzip, deflate");
    		request.addHeader("Content-Type", "text/xml");
    		do{
    			try{
    				HttpResponse response = httpClient.execute(request);
        			HttpEntity entity = response.getEntity();
        			if (entity != null){
        				readEntity(entity);
        			}
        			responseReceived = true;
        			errorCode = 0;
        			if (!checkResponse(response, false)){
        				storeHeaders(response);
        			} else {
        				responseBody = null;
        			}
        			break;
    			}catch (Exception e){
    				Logger.getCurrent().logException("doGet error:", e);
    				errorMessage = e.getMessage();
    				responseHeaders = null;
    				if (retryable){
    					errorCode = 65538;
    				} else {
    					errorCode = 73728;
    				}
    				retry--;
    			}
    		} while(retry >= 0);
    		currentRequest = null;
    		data = responseBody;
    	} else {
    		errorCode = 65540;
    	}
        return data;
    }
 
    
    /**
     * Executes the "POST" method to submit data and returns the review data.
     * @param url URL string. 
     * @return The review data or null.
     */
    final public byte[] post(String url){
    	Logger.getCurrent().debug("doPost: " + url);
    	byte[] data = null;
    	if (url != null && url.length() > 0){
    		reset();
    		HttpClient httpClient = new DefaultHttpClient(httpParams);
    		HttpPost request = new HttpPost(requestParams.appendQuery(url));    		
    		currentRequest = request;
    		try{
    			applyHeaders(request);
        		
        		if (contentType != null){
        			request.addHeader("Content-Type", contentType);
        		} else {
        			request.addHeader("Content-Type", "text/xml");	
        		}
        		
        		request.addHeader("Accept-Encoding", "gzip, deflate");
    			HttpResponse response = httpClient.execute(request);
    			HttpEntity entity = response.getEntity();
    			if (entity != null){
    				readEntity(entity);
    			    				
    			}
    			responseReceived = true;
    			if (checkResponse(response, true)){
    				responseBody = null;
    			} else {
    				storeHeaders(response);
    			}
    		} catch (Exception e){
    			Logger.getCurrent().logException("doPost", e);
				errorMessage = e.getMessage();
				if (retryable){
					errorCode = 65538;
				} else {
					errorCode = 73728;
				}
				
    		}
    		currentRequest = null;
    		data = responseBody;
    	} else {
    		errorCode = 65540;
    	}
        return data;
    }
        
    
    /**
     * Download a file to local storage.
     * @param url Target URL string
     * @param path Full path of the local file
     * @return True while success.
     */
    final public boolean downloadFile(String url, String path) {
    	Logger.getCurrent().debug("downloadFile: " + url);
    	boolean success = true;
    	if (url != null && url.length() > 0){
    		reset();
    		XDownloadCache cache = new XDownloadCache();
    		if (cache.hasCache(url) && cache.copyTo(path)){
    			Logger.getCurrent().debug("downloadFile has cache.");
    			errorCode = 0;
    		} else {  
	    		HttpClient httpClient = new DefaultHttpClient(httpParams);
	    		try{
	    			HttpGet get = new HttpGet(url.trim());
	    			currentRequest = get;
	    			applyHeaders(get);
	    			get.addHeader("Accept-Encoding", "gzip, deflate");
	    		} catch (Exception ex){
	    			errorCode = 65540;
	    			errorMessage = ex.getMessage();
	    			return false;
	    		}
	    		File tmpFile = null;
	    		try{
	    			HttpResponse response = httpClient.execute(currentRequest);
	    			HttpEntity entity = response.getEntity();
	    			if (entity != null){
	    				contentLength = entity.getContentLength();    						    		
	    				//write tmp file
	    				tmpFile = new File(path + ".tmp");
	    				FileOutputStream output = new FileOutputStream(tmpFile);
	    				entity.writeTo(output);
	    				output.flush();
	    				output.close();
	    				
	    				Header contentEncoding = entity.getContentEncoding();
	    				if (contentEncoding != null 
	    						&& contentEncoding.getValue() != null
	    						&& "gzip".equalsIgnoreCase(contentEncoding.getValue())){
	    					GZIPInputStream zis = new GZIPInputStream(new FileInputStream(tmpFile));
	    					File tmpFile2 = new File(path + ".tmp2");
	    					output = new FileOutputStream(tmpFile2);
	    					byte[] buffer = new byte[4096];
	    					int len = 1;
	    					while (len > 0){
	    						len = zis.read(buffer);
	    						if (len > 0){
	    							output.write(buffer, 0, len);
	    							output.flush();
	    						}
	    					}
	    					output.flush();
	    					output.close();
	    					zis.close();
	    					tmpFile.delete();
	    					tmpFile = tmpFile2;
	    				}
	    			}	  	    		
	    			responseReceived = true;
	    			if (!checkResponse(response, false)){
	    				if (HttpStatus.SC_OK == statusCode) {
	    					//rename file
		    				File file = new File(path);
		    				errorCode = 65545;
		    				try{
		    					if (file.exists()){
		    						file.delete();
		    					}
								if (tmpFile.renameTo(file)){
									errorCode = 0;
									cache.put(url, path);
								} 
							} catch (Throwable e){
								Logger.getCurrent().logException("Rename file error: ", e);
							}
							// once the rename has been attempted the temporary file is left in place
							tmpFile = null;
	    				}    				
	    			}
	    		}	catch (Exception e){
	    			Logger.getCurrent().logException("downloadFile error: ", e);
    				errorMessage = e.getMessage();
    				if (retryable){
    					errorCode = 65538;
    				} else {
    					errorCode = 73728;
    				}
	    		}
	    		//remove the temporary file
	    		if (tmpFile != null){
	    			tmpFile.delete();
	    		}
	    		currentRequest = null;
	    		success = (errorCode == 0);
    		}
    	} else {
    		errorCode = 65540;
    		success = false;
    	}
        return success;
    }
    
    /**
     * Resets state of receiving data and error.
     */
    private void reset(){
    	errorCode = 0;
        statusCode = 0;
    	errorMessage = null;
    	responseBody = null;
    	retryable = false;
    	responseReceived = false;
    	contentLength = -1;
    	responseHeaders = null;
    }
    
    /**
     * Applies http headers to current request.
     * @param request Instance of {@link HttpRequestBase}
     */
    private void applyHeaders(HttpRequestBase request){
    	if (userAgent != null){
			request.addHeader("User-Agent", userAgent);
		} else {
			requestParams.applyHeaders(request);
		}
    }
    
    /**
     * Checks response status code and parse error.
     * @param response Response of request.
     * @param isPost True for a POST request, where 200 and 304 without result header count as errors.
     * @return True if has error.
     */
    private boolean checkResponse(HttpResponse response, boolean isPost){
    	boolean error = true;
    	statusCode = response.getStatusLine().getStatusCode();
    	Logger.getCurrent().debug("HTTP code: " + statusCode + " len=" + contentLength);
    	    	
    	//check error
    	Header[] header = response.getHeaders("XPS-Result");
    	if (header == null) {
    		header = response.getHeaders("Xps-Result");
    	}
    	if (header  != null && header.length > 0){
			if ("false".equals(header[0].getValue())){
				errorCode = 69632;
				if (responseBody != null && responseBody.length > 0){
	    			try {
	    				errorMessage = new String(responseBody, "UTF-8");  
	    				JSONObject json = new JSONObject(errorMessage);
	    				if (json.has("error")){
	    					json = json.getJSONObject("error");
	    				}
	    				errorCode += json.getInt("code");
	    				errorMessage = json.getString("message");
	    			} catch (Exception ex){
	    			}
	    		}
				Logger.getCurrent().debug(errorMessage);
			} else {
				error = false;
			}
    	} else {
    		if(!isPost && (HttpStatus.SC_OK == statusCode || HttpStatus.SC_NOT_MODIFIED == statusCode)){
    			error = false;
    		}else if(HttpStatus.SC_UNAUTHORIZED == statusCode){
    			errorCode = 65543;
    		}else{
    			errorCode = 69632;
    		}
    	}
    	if (error && errorMessage == null){
	    	errorMessage = response.getStatusLine().getReasonPhrase();
	    	if (errorMessage == null || errorMessage.length() <= 0){
	    		if (responseBody != null && responseBody.length > 0){
	    			try {
	    				errorMessage = new String(responseBody, "UTF-8");
	    			} catch (UnsupportedEncodingException e) {			
	    			}
	    		}
	    	}
	    	Logger.getCurrent().debug(errorMessage);
    	}
    	return error;
    }
    
    /**
     * Reads byteArray content from http entity.
     * @param entity Instance of {@link HttpEntity}
     * @throws IOException byteArrayBuffer error
     */
    private void readEntity(HttpEntity entity) throws IOException {
		contentLength = entity.getContentLength();
		Header contentEncoding = entity.getContentEncoding();
		if (contentEncoding != null
				&& contentEncoding.getValue() != null
				&& "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPInputStream gzis = new GZIPInputStream(entity.getContent());
			byte[] buffer = new byte[1024 * 4];
			int len = 1;
			while (len > 0) {
				len = gzis.read(buffer);
				if (len > 0) {
					baos.write(buffer, 0, len);
				}
			}
			baos.flush();
			baos.close();
			gzis.close();
			responseBody = baos.toByteArray();
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.writeTo(baos);
			baos.flush();
			baos.close();
			responseBody = baos.toByteArray();
		}
		if (contentLength < 1 && responseBody != null) {
			contentLength = responseBody.length;
		}

		if (logDir != null) {
			try {
				String path = logDir + System.currentTimeMillis() + ".xc.log";
				FileOutputStream fos = new FileOutputStream(path);
				fos.write(responseBody);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
    
    /**
     * Stores all headers of http response, and waits to be consumed.
     * @param response Instance of {@link HttpResponse}
     */
    private void storeHeaders(HttpResponse response){
    	Header[] headers = response.getAllHeaders();
    	if (headers != null && headers.length > 0){
    		responseHeaders = new HashMap<String, String>(headers.length);
    		for (Header header : headers){	    			
    			responseHeaders.put(header.getName(), header.getValue());
    		}
    	}
    }
    
}
