/*
 * Runs one HTTP/1.1 client connection on a blocking socket: it polls the stream for bytes, gathers
 * them until the blank line that ends the headers, parses the request line, headers and cookies
 * into an HttpRequest, then reads any POST body. It then passes the exchange to the owning
 * HttpServer, whose handler fills the HttpResponse and writes through sendHeaders and writeChunk,
 * which frame the reply as chunks. serve keeps per-request state in fields and resets it at the
 * top of each keep-alive pass. Each pass deletes the temp files of its upload when it ends, and
 * the socket is closed when serve returns.
 */
package com.telvafen.mdm.bridge.http;

import android.annotation.SuppressLint;

import com.telvafen.mdm.bridge.BridgeSettings;
import com.telvafen.mdm.bridge.web.BaseRequest;
import com.telvafen.mdm.bridge.web.Cookie;
import com.telvafen.mdm.bridge.web.ExchangeState;
import com.telvafen.mdm.bridge.web.HttpExchange;
import com.telvafen.mdm.bridge.web.HttpResponse;
import com.telvafen.mdm.bridge.web.UploadedFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public final class ClientHttpConnection extends HttpExchange{
	private final String connType = "CLIENT_HTTP";
	private Socket socket;
	private HttpServer server;
	private HttpRequest request;
	private HttpResponse response;
	private OutputStream out;
	/**
	 * Reset to 0 at the start of each request; nothing in this class sets it to another value.
	 */
	public int phase = 0;
	boolean keepAlive = false;
	boolean open = true;
	/**
	 * Scratch buffer for each socket read, so at most 8192 bytes arrive per read call.
	 */
	byte[] readBuffer = new byte[8192];
	ByteArrayBuffer pending;
	/**
	 * Holds raw request bytes until the header terminator is found, then is replaced by a buffer
	 * holding only the bytes after it, which become the POST body.
	 */
	ByteArrayBuffer headerBuffer = new ByteArrayBuffer(8192);
	public final String path = "";
	
	public ClientHttpConnection(Socket s, HttpServer server) {
		this.socket = s;
		this.server = server;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public final void serve(){
		try {
			// Counts connections currently inside serve; the finally block below decrements it
			// whether serve ends normally or by exception.
			BridgeSettings.counter++;
			try {		
				InputStream in = this.socket.getInputStream();
				int count = 0;
				
				Arrays.fill(readBuffer, (byte)0);
				// Each pass handles one request; the pass repeats only when keep-alive is set
				// after a response.
				loop:for(;;){
					headerBuffer.clear();
					phase = 0;
					int bodyStart = 0;
					headersSent = false;
					request = null;
					response = null;
					keepAlive = false;
					boolean multiPart = false;
					int readCount = 0;
					int headersParsed = 0;
					boolean idle = false;
					
					// Reads until one request is complete, the stream ends, or the connection has
					// stayed quiet for retryDelay.
					Reader2:for(;;){
						long start = System.currentTimeMillis();
						do{
							// Polls every 25 ms. If no byte arrives within
							// BridgeSettings.retryDelay milliseconds, idle becomes true and the
							// connection is closed without a response.
							idle = System.currentTimeMillis()- start > BridgeSettings.retryDelay;
							Thread.sleep(25);
						}while(in.available()==0 && !idle);
						
						if(!idle){
							Thread.sleep(1);
							count = in.read(readBuffer);
							readCount = readCount + count;
							if(count == -1) break;
							// Once a multipart body has started, reads bypass headerBuffer and go
							// straight to the request, whose feed returns true when the whole body
							// has arrived.
							if(multiPart){
								if(request.feed(readBuffer, count)) break;
							}else{
								headerBuffer.append(readBuffer, 0, count);
							}
							
							if(headersParsed==0){// Look for the blank line that ends the headers
								// Rescans the whole buffer after every read, so a terminator that
								// is split across two reads is still found.
								for(int i = 0; i<headerBuffer.length() - 3 ;i++){
									if(headerBuffer.byteAt(i) == '\r' && headerBuffer.byteAt(i+1) == '\n' && headerBuffer.byteAt(i+2) == '\r' && headerBuffer.byteAt(i+3) == '\n'){
										byte input[] = headerBuffer.toByteArray();
										
										// Stops at i so the CRLF that ends the last header line,
										// at i and i+1, is still seen by the parser.
										int length = i+1;
										int fieldStart = 0;
										int uriStart = 0;
										String headerName = "";
										int parseState = 0;
										HttpRequest r = new HttpRequest();
										
										for(int k=0;k<length;k++){
											if(parseState==0){
												// The request line is the text before the first
												// CRLF. The method ends at the first space, and the
												// URI ends at the last space, before the version.
												if(input[k]=='\r' && input[k+1]=='\n'){ 
													// Request line: method, uri and optional query string
													for(int j = 0; j<k; j++){
														if(input[j]==' '){
															r.headers.put("method", EncodingUtils.getAsciiString(input, 0, j));
															uriStart = j+1;
															break;
														}
													}
													
													for(int j = k-1; j>=0; j--){
														if(input[j]==' '){
															int qend = j+1;
															// Example "GET /a?x=1 HTTP/1.1": uriStart is 4 and
															// the last space is at 10; the '?' at 6 gives qend
															// 7, so "x=1" is decoded as the query and the URI is
															// the 2 bytes "/a". With no '?', qend is j+1 and the
															// URI runs up to the space.
															for(int o = uriStart; o<j; o++){
																if(input[o]=='?'){
																	qend = o+1;
																	r.queryString = HttpRequest.decodeQuery(input, qend, j-qend);
																	break;
																}
															}
															r.headers.put("uri", EncodingUtils.getAsciiString(input, uriStart, qend-uriStart - 1));
															break;
														}
													}
													
													fieldStart = k + 2;
													parseState = 1;
												}
												else continue;
											}else if(parseState==1){
												if(input[k]==':'){
													// Header names are lower-cased, so lookups elsewhere
													// use "content-length" and "connection"; a repeated
													// header replaces the earlier value.
													headerName = EncodingUtils.getAsciiString(input, fieldStart, k-fieldStart).toLowerCase();
													// Skips the colon and one following byte, so exactly
													// one space after the colon is expected.
													fieldStart = k + 2;
													parseState = 2;
												}else continue;
											}
											else{
												if(input[k]=='\r' && input[k+1]=='\n'){
													// For an empty value such as "X:\r\n", fieldStart
													// lands on the '\n', one past k, so the difference
													// is -1 and the value becomes "".
													String v = k-fieldStart  == -1 ? "" : EncodingUtils.getAsciiString(input, fieldStart, k-fieldStart);
													
													if(headerName.equalsIgnoreCase("Cookie")){
														HashMap<String, Cookie> cookies = new HashMap<>();
														// Each pair is split at its first '=' only, so
														// values may contain '='. A name without '=' gets an
														// empty value, and a repeated name keeps its last
														// value. The Cookie header itself is not stored in
														// headers.
														for(String pair : v.split(";")){
															String[] parts = pair.trim().split("=", 2);
															Cookie cookie = new Cookie();
															cookie.name = parts[0];
															if(parts.length > 1){
																cookie.value = parts[1];
															}else{
																cookie.value = "";
															}
															cookies.put(cookie.name, cookie);
														}
														r.cookies.putAll(cookies);
													}else{
														r.headers.put(headerName, v);
													}
													
													fieldStart = k + 2;
													parseState = 1;
												}
											}
										}
										request = r;
										
										bodyStart = i+4;
										// Carries over any body bytes that arrived in the same
										// read as the headers, so the body buffer starts at offset
										// 0.
										this.pending = new ByteArrayBuffer(8192);
										pending.append(headerBuffer.toByteArray(), bodyStart, headerBuffer.length()-bodyStart);
										headerBuffer = null;
										headerBuffer = pending;
										headersParsed = 1;
										break;
									}								
								}
								if(headersParsed==1){
									// GET, HEAD and OPTIONS are complete once their headers are
									// in. For other methods, a multipart POST with a positive
									// length is streamed to feed; a POST without a positive
									// content-length ends here, and any other method throws.
									if(!request.headers.get("method").equalsIgnoreCase("GET")
											&& !request.headers.get("method").equalsIgnoreCase("HEAD")
											&& !request.headers.get("method").equalsIgnoreCase("OPTIONS")){
										if(request.headers.get("method").equalsIgnoreCase("POST") && request.headers.containsKey("content-length") && Integer.parseInt(request.headers.get("content-length"))>0 && request.headers.containsKey("content-type") && request.headers.get("content-type").toLowerCase().startsWith("multipart/form-data")){
											boolean complete = request.feed(headerBuffer.toByteArray(), headerBuffer.length());
											headerBuffer.clear();
											if(complete){
												break;
											}
											multiPart = true;
										}else if (!(request.headers.get("method").equalsIgnoreCase("POST") && request.headers.containsKey("content-length") && Integer.parseInt(request.headers.get("content-length"))>0)){
											if(!request.headers.get("method").equalsIgnoreCase("POST")){
												throw new Exception("Unsupported HTTP Request");
											}
											break;// a POST with no body is complete with its headers
										}
									}else{
										break;
									}
								}
							}
							// Also runs on the read that found the headers. readCount counts all
							// bytes read for this request and bodyStart is where the body began in
							// the first buffer, so their difference is the number of body bytes
							// received. Example: bodyStart 100 after 130 bytes read gives 30
							// bytes, complete if content-length is 30.
							if(headersParsed==1 && request.headers.get("method").equalsIgnoreCase("POST") && request.headers.containsKey("content-length") && Integer.parseInt(request.headers.get("content-length"))>0 ){
								if(!request.headers.containsKey("content-type") || (request.headers.containsKey("content-type") && !request.headers.get("content-type").toLowerCase().startsWith("multipart/form-data"))){
									// More bytes than content-length throws, leaving the loop
									// through the outer catch after the finally closes the socket.
									if(readCount-bodyStart > Integer.parseInt(request.headers.get("content-length"))){
										throw new Exception("Wrong Content-length");
									}else if(readCount-bodyStart == Integer.parseInt(request.headers.get("content-length"))){
										// A non-multipart body is decoded the same way as a URL
										// query string.
										request.body = HttpRequest.decodeQuery(headerBuffer.toByteArray(), 0, headerBuffer.length());
										break;
									}
								}
							}
						}else{
							break;
						}
					}
					
					if(!idle){
						if(headersParsed==1){
							try{
								// Keep-alive is only honoured when fullRcAccess is on. It then
								// defaults to true unless a Connection header names something
								// other than Keep-Alive.
								if(BridgeSettings.fullRcAccess){
									if (this.request.headers.containsKey("connection")) {
			                    		this.keepAlive = this.request.headers.get("connection").equalsIgnoreCase("Keep-Alive");
			                    	} else {
			                    		this.keepAlive = true;
			                    	}
								}else{
									this.keepAlive = false;
								}
								out = socket.getOutputStream();
								response = new HttpResponse();
								exchangeState = new ExchangeState();
								System.currentTimeMillis();
								// The handler runs on this thread and writes the reply through
								// this object. Headers are sent afterwards only if it wrote
								// nothing.
								this.server.handle(this);
								if (!headersSent) {
	                        		sendHeaders();
	                        	}
								try{
									// The zero-length chunk ends the chunked body. Write errors
									// here are ignored so temp-file cleanup and the keep-alive
									// decision still run.
									this.out.write(EncodingUtils.getAsciiBytes("0\r\n\r\n"));
									this.out.flush();
									this.out.flush();
								}catch(Exception e){
									
								}
							}finally{
								cleanupTempFiles();
							}
						}
						if(this.keepAlive){
							continue;
						}
					}
					
					// Reached after an idle timeout, end of stream, or a response without
					// keep-alive.
					break;
				}
			}catch(SocketException se){
				// A SocketException ends the connection quietly; any other exception is rethrown
				// by the outer catch after the finally has closed the socket.
				se.printStackTrace();
			}finally{
				cleanupTempFiles();
				this.socket.close();
				this.headerBuffer.clear();
				this.request = null;
				this.response = null;
				this.out = null;
				this.readBuffer = null;
				BridgeSettings.counter--;
			}
		}catch(Throwable t){
			throw rethrow(t);
		}
	}
	
	/**
	 * Deletes the request's temp file and every uploaded file still on disk. Failures to delete
	 * the temp file are only printed. It runs after each request and again on close, where a file
	 * that is already gone is skipped.
	 */
	private void cleanupTempFiles() {
		if(request!=null){
			if(request.tempFile != null){
				try{
					File tmpFile = new File(request.tempFile);
					tmpFile.delete();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			if(request.files!=null){
				for(UploadedFile entry : request.files.values()){
					File f = new File(entry.path);
					if(f.exists()) f.delete();
				}
			}
		}	
	}

	@Override
	public final void sendHeaders() {
		try {
			// Marked before writing, so later calls from serve or writeChunk do not send a second
			// header block.
			markHeadersSent();
			// Only pages this server serves itself may read its answers.
			response.headers.put("Access-Control-Allow-Origin", "http://" + request.headers.get("host"));
			response.headers.put("Access-Control-Allow-Methods", "*");
			response.headers.put("Access-Control-Allow-Credentials", "true");	
			response.headers.put("Access-Control-Allow-Headers", "X-Requested-With,Cache-Control,Content-Type,Authorization,*");
			
			String status = "Unkown Code";
			// The handler must put a numeric "code" into the response headers, or parseInt throws
			// and the exception is rethrown. Codes not listed keep the default reason text.
			switch (Integer.parseInt(response.headers.get("code"))) {
	            case 100:
	                status = "Continue";
	                break;
	
	            case 101:
	                status = "Switching Protocols";
	                break;
	
	            case 200:
	                status = "OK";
	                break;
	
	            case 201:
	                status = "Created";
	                break;
	
	            case 202:
	                status = "Accepted";
	                break;
	
	            case 203:
	                status = "Non-Authoritative Information";
	                break;
	
	            case 204:
	                status = "No Content";
	                break;
	
	            case 205:
	                status = "Reset Content";
	                break;
	
	            case 206:
	                status = "Partial Content";
	                break;
	
	            case 300:
	                status = "Multiple Choices";
	                break;
	
	            case 301:
	                status = "Moved Permanently";
	                break;
	
	            case 302:
	                status = "Found";
	                break;
	
	            case 303:
	                status = "See Other";
	                break;
	
	            case 304:
	                status = "Not Modified";
	                break;
	
	            case 305:
	                status = "Use Proxy";
	                break;
	
	            case 307:
	                status = "Temporary Redirect";
	                break;
	
	            case 400:
	                status = "Bad Request";
	                break;
	
	            case 401:
	                status = "Unauthorized";
	                break;
	
	            case 402:
	                status = "Payment Required";
	                break;
	
	            case 403:
	                status = "Forbidden";
	                break;
	
	            case 404:
	                status = "Not Found";
	                break;
	
	            case 405:
	                status = "Method Not Allowed";
	                break;
	
	            case 406:
	                status = "Not Acceptable";
	                break;
	
	            case 407:
	                status = "Proxy Authentication Required";
	                break;
	
	            case 408:
	                status = "Request Time-out";
	                break;
	
	            case 409:
	                status = "Conflict";
	                break;
	
	            case 410:
	                status = "Gone";
	                break;
	
	            case 411:
	                status = "Length Required";
	                break;
	
	            case 412:
	                status = "Precondition Failed";
	                break;
	
	            case 413:
	                status = "Request Entity Too Large";
	                break;
	
	            case 414:
	                status = "Request-URI Too Large";
	                break;
	
	            case 415:
	                status = "Unsupported Media Type";
	                break;
	
	            case 416:
	                status = "Requested range not satisfiable";
	                break;
	
	            case 417:
	                status = "Expectation Failed";
	                break;
	
	            case 500:
	                status = "Internal Server Error";
	                break;
	
	            case 501:
	                status = "Not Implemented";
	                break;
	
	            case 502:
	                status = "Bad Gateway";
	                break;
	
	            case 503:
	                status = "Service Unavailable";
	                break;
	
	            case 504:
	                status = "Gateway Time-out";
	                break;
	
	            case 505:
	                status = "HTTP Version not supported";
	                break;
	        }
			
			byte[] line;
			ByteArrayBuffer headers;
			headers = new ByteArrayBuffer(256);
			line = EncodingUtils.getAsciiBytes("HTTP/1.1 "+response.headers.get("code") + " " + status + "\r\n");
			headers.append(line, 0, line.length);
			
			// Every response header except the internal "code" entry becomes a header line, in the
			// map's iteration order.
			for(String entry : response.headers.keySet()) {
				if(entry.equalsIgnoreCase("code")) continue;
				line = EncodingUtils.getAsciiBytes(entry + ": " + response.headers.get(entry) + "\r\n");
				headers.append(line, 0, line.length);
			}
			for(String entry : response.cookies.keySet()) {
				Cookie cook = response.cookies.get(entry);
				// Cookie name and value are URL-encoded. Domain and path are added only when
				// non-empty and must not be null, and max-age only when positive.
				String cookie = "Set-Cookie: "+URLEncoder.encode(cook.name)+"="+URLEncoder.encode(cook.value)+(cook.domain.length()>0?"; domain="+cook.domain:"")+(cook.path.length()>0?"; path="+cook.path:"")+(cook.maxAge>0?"; max-age="+cook.maxAge:"")+"\r\n";
				line = EncodingUtils.getAsciiBytes(cookie);
				headers.append(line, 0, line.length);
			}
			line = EncodingUtils.getAsciiBytes("\r\n");
			headers.append(line, 0, line.length);
			out.write(headers.toByteArray());
		}catch(Throwable t){
			throw rethrow(t);
		}
	}

	@Override
	public final void writeChunk(byte[] data, int count) {
		try {
			if(!headersSent) sendHeaders();
			// The size line is hex: count 300 writes "12c\r\n". A count of 0 writes the same bytes
			// as the final chunk, which ends the body early.
			out.write(EncodingUtils.getAsciiBytes(Integer.toHexString(count) + "\r\n"));
			out.write(data, 0, count);
			out.write(EncodingUtils.getAsciiBytes("\r\n"));
			out.flush();
		}catch(Throwable t){
			throw rethrow(t);
		}
	}

	@Override
	public final InetAddress getLocalAddress() {
		// Address of this end of the socket, not the client's.
		return socket.getLocalAddress();
		
	}

	@Override
	public final int getPort() {
		// The port the server was configured with, read from the server rather than from the
		// socket.
		return server.port;
	}

	@Override
	public final BaseRequest getRequest() {
		return request;
	}

	@Override
	public final HttpResponse getResponse() {
		return response;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable passes
		// through unchanged. The RuntimeException return type only lets callers write "throw
		// rethrow(t)".
		throw (T) thrown;
	}

}
