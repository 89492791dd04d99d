/*
 * Answers any request with a 404 HTML page. The page echoes the requested URI, HTML-escaped, and
 * names the local address and port the exchange arrived on; the request always counts as handled.
 */
package com.telvafen.mdm.bridge.dispatch;

import android.text.TextUtils;

import com.telvafen.mdm.bridge.web.HttpExchange;

import org.apache.http.util.EncodingUtils;

public final class NotFoundHandler extends AbstractDispatcher {
	@Override
	public final boolean handle(HttpExchange exchange) {
		// String.valueOf turns a missing uri header into the text null instead of throwing.
		String content = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">" +
				"<html>" +
				"        <head>" +
				"        <meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\">" +
				"        <title>404 Not Found</title>" +
				"    </head>" +
				"        <body>" +
				"        <h1>Not Found</h1>" +
				"        <p>The requested URL " + TextUtils.htmlEncode(String.valueOf(exchange.getRequest().headers.get("uri"))) + " was not found on this server.</p>" +
				"        <hr>        <address>Example Device Manager/1.0 (Android) Server at "+exchange.getLocalAddress().getHostAddress()+" Port "+exchange.getPort()+"</address>" +
				"    </body>" +
				"    </html>";
		
		// ASCII bytes make the Content-Length below equal to the number of bytes written.
		byte[] response = EncodingUtils.getAsciiBytes(content);
		
		exchange.getResponse().headers.put("code", "404");
		exchange.getResponse().headers.put("Connection", "close");
		exchange.getResponse().headers.put("Content-Type", "text/html; charset=iso-8859-1");
		exchange.getResponse().headers.put("Content-Length", String.valueOf(response.length));
		
		// A write failure is only printed; the method still returns true.
		try {
			exchange.write(response, response.length);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return true;
	}

	@Override
	public final void release(){}
}
