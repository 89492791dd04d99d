/*
 * Serves files from a configured personal web root on disk for URIs under /Personal or
 * /Services/Personal/, after checking session access. resolveFile maps the URI onto the root and
 * rejects paths that canonicalise outside it. It returns either a file path or a marker string for
 * not found, a directory redirect or an HTML listing, and handle turns these into a file stream, a
 * 302 or a 200 page. The Check route reports whether a root is configured or resolvable. handle
 * returns false when nothing is found or an error occurs.
 */
package com.telvafen.mdm.bridge.dispatch;

import android.util.Log;

import com.telvafen.mdm.bridge.AccessPermissions;
import com.telvafen.mdm.bridge.BridgeSettings;
import com.telvafen.mdm.bridge.ServerService;
import com.telvafen.mdm.bridge.helpers.Utils;
import com.telvafen.mdm.bridge.web.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

public final class PersonalFileHandler extends ResponseDispatcher {

	/**
	 * personalRootPath is matched as a bare prefix, so whatever follows it is treated as a path
	 * under the root.
	 */
	private final String personalPrefix = "/Services/Personal/",
			personalRootPath = "/Personal",
			checkPath = "/Services/Personal/Check";

	String logTag = "EXTERNAL_FILE_DISPATCHER";

	@Override
	public final boolean handle(HttpExchange exchange) {

		if (exchange.getRequest().headers.get("uri")
				.startsWith(personalPrefix)
				|| exchange.getRequest().headers.get("uri")
						.startsWith(personalRootPath)) {

		} else {
			return false;
		}
		
		
		// Every personal route, Check included, needs session access. A refusal is answered here
		// and the request counts as handled.
		if(!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)){
			Log.d(logTag, "The user has not the permission to access this feature.");
			sendError(exchange, new Exception("The user has not the permission to access this feature."));
			return true;
		}

		if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(checkPath)) {

			try {
				// Resolving the bare prefix tests the root directory itself: it is found when it
				// holds an index file, or when listings are enabled.
				boolean fileRootNotFound = resolveFile(exchange,
						personalPrefix, false).equalsIgnoreCase("NOTFOUND");
				// True when the root setting is non-empty or the root resolved to something.
				sendSuccess(
						exchange,
						(BridgeSettings.getPersonalWebServerSetting(ServerService.instance)
								.length() > 0) 
								|| !fileRootNotFound);
				
				
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else {
			try {
				boolean isPersonalRoot = exchange.getRequest().headers.get("uri")
						.startsWith(personalRootPath);
				String path = exchange.getRequest().headers.get("uri");

				String resolveResp = resolveFile(exchange, path, isPersonalRoot);

				// Not found, or any exception below, returns false, so this dispatcher leaves the
				// request unanswered.
				if (resolveResp.equalsIgnoreCase("NOTFOUND")) {
					return false;
				} else if (resolveResp.startsWith("LISTING_FILES_IN_THE_FOLDER - ")) {
					// 30 is the length of the LISTING_FILES_IN_THE_FOLDER - marker, so only the
					// HTML remains.
					resolveResp = resolveResp.substring(30);
					
					exchange.getResponse().headers.put("code", "200");
					exchange.getResponse().headers.put("Content-Type", "text/html");
					
					byte[] response = EncodingUtils.getBytes(resolveResp, "UTF-8");
					exchange.write(response, response.length);
					
				} else if (resolveResp.equalsIgnoreCase("REDIRECT_TO_DIRECTORY")) {
					// A directory requested without a trailing slash is redirected to the same
					// path plus a slash, so /Personal/docs becomes /Personal/docs/. The next
					// request then takes resolveFile's trailing-slash branch.
					path+="/";
					
					exchange.getResponse().headers.put("code", "302");
					exchange.getResponse().headers.put("Location", path);
					
					// The body is a single '0' character
					try {
						byte[] response = new byte[1];
						response[0] = (byte) '0';
						
						exchange.write(response, response.length);
					} catch (Exception e1) { e1.printStackTrace(); }
					
				}else{
					// Any other result is a real file path; it is streamed with a MIME type
					// derived from the name.
					InputStream inputStream = new FileInputStream(resolveResp);
					exchange.writeStream(inputStream, Utils.getMimeType(resolveResp));
				}
				

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Turns the URI into a disk path under the configured root and returns it, or returns a marker
	 * string that handle compares against.
	 */
	private String resolveFile(HttpExchange exchange, String path,
			boolean isPersonalRoot) throws IOException {
		String rootDir = BridgeSettings
				.getPersonalWebServerSetting(ServerService.instance);

		// Ensures a separator between the root and the rest: root /sdcard/www with URI
		// /Services/Personal/docs/a%20b.txt gives /sdcard/www/docs/a b.txt.
		if (!rootDir.endsWith("/")) {
			rootDir += "/";
		}

		String decodedPath;

		if (isPersonalRoot) {
			decodedPath = rootDir
					+ path.substring(path.indexOf(personalRootPath)
							+ personalRootPath.length());
		} else {
			decodedPath = rootDir
					+ path.substring(path.indexOf(personalPrefix)
							+ personalPrefix.length());
		}

		// a plus sign in a path is the character itself, not a space
		decodedPath = URLDecoder.decode(decodedPath.replace("+", "%2B"));

		// Compares canonical forms, so .. segments or links that end outside the root give
		// NOTFOUND.
		if (!isWithinRoot(rootDir, decodedPath)) {
			return "NOTFOUND";
		}

		// A trailing slash means a directory. The first index file name, in settings order, that
		// exists is served; otherwise the result is a listing or not found, depending on the
		// setting.
		if (decodedPath.endsWith("/")) {
			for(String indexFileName : BridgeSettings.indexFileNames){
				if (new File(decodedPath + indexFileName).exists()) {
					return decodedPath + indexFileName;
				}
			}

			if (BridgeSettings.showFilesListInWebServer) {
				return writeJson(exchange, path);
			} else {
				return "NOTFOUND";
			}

		} else {
			File fileF = new File(decodedPath);

			// An existing directory without a trailing slash gets the redirect marker; a missing
			// path is not found.
			if (fileF.exists()) {
				if (fileF.isDirectory()) {
					return "REDIRECT_TO_DIRECTORY";
				}
				return decodedPath;
			} else {
				return "NOTFOUND";
			}
		}

	}

	/**
	 * Builds an HTML index page for the directory named by basePath, returned behind the listing
	 * marker that handle strips.
	 */
	private String writeJson(HttpExchange exchange, String basePath) throws IOException {
		// canonical, as pathRoot below is, so the root compares equal to it
		String rootDir = new File(BridgeSettings
				.getPersonalWebServerSetting(ServerService.instance)).getCanonicalPath();

		if (!rootDir.endsWith("/")) {
			rootDir += "/";
		}

		// the folder comes after whichever prefix the request used
		String prefix = basePath.startsWith(personalRootPath) ? personalRootPath : personalPrefix;
		String decodedPath = rootDir
				+ URLDecoder.decode(basePath.substring(basePath
						.indexOf(prefix) + prefix.length()).replace("+", "%2B"));

		// The same containment check as resolveFile; failing it throws, which handle turns into
		// false.
		if (!isWithinRoot(rootDir, decodedPath)) {
			throw new IOException("NOTFOUND");
		}

		String pathRoot = new File(decodedPath).getCanonicalPath() + "";

		if (!pathRoot.endsWith("/")) {
			pathRoot += "/";
		}
		
		String parentPathHTML = "";
		
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">");
		html.append("<html>");
		html.append("<head>");

		html.append("<title>Index of " + Utils.toHtml(pathRoot) + "</title>");
		html.append("</head>");
		html.append("<body>");

		html.append("<h1>Index of " + Utils.toHtml(pathRoot) + "</h1>");
		html.append("<table><tr><th></th><th>Name</th><th>Last modified</th><th>Size</th><th>Description</th></tr><tr><th colspan=\"5\"><hr></th></tr>");

		// The root itself gets no parent link. With root /sdcard/www/ and pathRoot
		// /sdcard/www/a/b/, the parent /sdcard/www/a minus its first 11 characters is /a, trimmed
		// to a/, so the link is /Services/Personal/a/. One level down the remainder is empty and
		// the link is the prefix itself.
		if(!pathRoot.equalsIgnoreCase(rootDir)){
			parentPathHTML = new File(pathRoot).getParent().substring(rootDir.length()-1);
			
			if(parentPathHTML.equalsIgnoreCase("/")){
				parentPathHTML = "";
			}
			
			if (parentPathHTML.length() > 0) {
				parentPathHTML = parentPathHTML.substring(1);
				
				if(!parentPathHTML.endsWith("/")){
					parentPathHTML+="/";
				}
			}
			
			html.append("<tr>" +
					"<td valign=\"top\"></td>" +
					"<td><a href=\""+personalPrefix+parentPathHTML+"\">Parent Directory</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
					"<td>&nbsp;</td>" +
					"<td align=\"right\">-</td>" +
					"<td>&nbsp;</td>" +
				"</tr>");
		}
		
		// Entries appear in the order listFiles returns them.
		for (File fileF : new File(pathRoot).listFiles()) {
			String _length = "-";

			if (!fileF.isDirectory()) {
				// Sizes above 1024 bytes show in whole kilobytes, so 2500 bytes shows as 2K, while
				// exactly 1024 shows as 1024b. Directories show a dash.
				if (fileF.length() > 1024) {
					_length = (fileF.length() / 1024) + "K";
				} else {
					_length = fileF.length() + "b";
				}
			}
			
			String absPath = fileF.getAbsolutePath();
			String fileType = fileF.isDirectory() ? "Directory" : Utils.getMimeType(absPath);

			// Links always use the /Services/Personal/ prefix plus the request's remainder and the
			// entry name, with a trailing slash for directories.
			html.append("<tr>" +
					"<td valign=\"top\"></td>" +
					"<td><a href=\""+personalPrefix+ Utils.toHtml(basePath.substring(basePath.indexOf(prefix)+prefix.length()) +fileF.getName())+ (fileF.isDirectory() ? "/" : "")+"\">"+ 
						Utils.toHtml(fileF.getName()) +
					"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
					"<td align=\"right\">" + Utils.formatDate(context.appContext, fileF.lastModified()) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
					"<td align=\"right\">"+ _length +"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
					"<td>"+ fileType +"</td>" +
				"</tr>");
		}
		html.append("<tr><th colspan=\"5\"><hr></th></tr>");
		html.append(" </table>");
		html.append("<address>Example Device Manager/1.0 (Android) Server at "+exchange.getLocalAddress().getHostAddress()+" Port "+exchange.getPort()+"</address>");
		html.append("</body>");
		html.append("</html>");

		return "LISTING_FILES_IN_THE_FOLDER - " + html.toString();
	}

	private static boolean isWithinRoot(String rootDir, String candidate) throws IOException {
		String root = new File(rootDir).getCanonicalPath();
		String target = new File(candidate).getCanonicalPath();
		if (target.equals(root)) {
			return true;
		}
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		return target.startsWith(root);
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	@Override
	public final void release() {
	}

	private final String nbspPadding = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

}
