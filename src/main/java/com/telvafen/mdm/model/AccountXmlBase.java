/*
 * Base for account models that write their settings as XML. It holds the element and attribute
 * names, maps settings to their text values, and adds a per-account attachment folder node.
 * Subclasses supply the id, display name, prefix, server type, host and security flag that these
 * helpers read.
 */
package com.telvafen.mdm.model;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import com.telvafen.mdm.ProtocolLog;

import xml.ReportElement;

import java.io.File;

@SuppressLint("NewApi")
public abstract class AccountXmlBase {

	protected final String accountListTag = "accountList";
	protected final String accountTag = "account";

	protected final String nameTag = "name";
	protected final String typeTag = "type";
	protected final String usernameTag = "username";
	protected final String userEmailTag = "useremail";
	protected final String noSendTag = "nosend";

	protected final String incomingTag = "incoming";
	protected final String outgoingTag = "outgoing";
	protected final String serverTag = "server";
	protected final String portTag = "port";
	protected final String securityTag = "security";
	protected final String loginNeededTag = "login_needed";
	protected final String passwordTag = "password";
	protected final String sendDisabledTag = "nosend";

	protected final String exchangeTag = "exchange";

	public abstract long getAccountId();
	public abstract String getDisplayName();
	public abstract String getPrefix();



	/**
	 * Secure connections map to "sslRelaxed", all others to "none".
	 */
	protected static String securityValueOf(boolean secure) {
		return (secure)? "sslRelaxed" : "none";
	}

	/**
	 * Only code 1 maps to "none"; any other code, including 0 or negatives, maps to "auto".
	 */
	protected static String authValueOf(int authMethod) {
		String result;

		switch (authMethod) {
			case 1:
                result = "none";
		        break;

			default:
                result = "auto";
		}

		return result;
	}

	/**
	 * Both null and the empty string come back as null; any other string, even whitespace only, is
	 * returned unchanged.
	 */
	protected static String nullIfEmpty(String value) {
		String result = value;

		if (value == null) {
			result = null;
		} else if (value.length() == 0) {
			result = null;
		}

		return result;
	}

	public abstract String getServerType();
	public abstract String getHost();
	public abstract boolean isSecure();

	protected final void addSpecialStorage(ReportElement parentNode) {
		try {
			// storage
			if (Build.VERSION.SDK_INT >= 8) {
				File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				String sRoot = root.getCanonicalPath();
				// Prefix and account id are joined without a separator, so prefix "ex" and id 7
				// give the last segment "ex7".
				String sDataRoot = "MDMAquaMail/" + getPrefix() + getAccountId();
				File dataRoot = new File(sRoot, sDataRoot);

				dataRoot.mkdirs();
				ReportElement node = new ReportElement("specialStorage");
				node.addAttribute("prefsSpecialStorageRoot", dataRoot.getAbsolutePath());
				parentNode.addChild(node);
			}
		} catch (Exception e) {
			// Any failure, such as a path error, is only logged, and the parent gets no
			// specialStorage child.
			ProtocolLog.logError("Error creating attachment folder for : " + getDisplayName() + " - " + e.getMessage());
		}
	}
}
