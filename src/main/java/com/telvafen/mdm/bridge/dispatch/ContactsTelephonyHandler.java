/*
 * Routes HTTP requests under the contacts and telephony prefixes to one lazily created
 * ContactsHandler, and turns each result into a response through the inherited sendMap,
 * sendCollection, sendSuccess and sendError helpers. handle first claims any URI that starts with
 * either prefix. It then checks a global contacts permission flag, then picks a branch by exact,
 * case-insensitive match on the URI. The phone status route and the call, answer, refuse and
 * silence actions also require session access for the exchange. The same ContactsHandler serves
 * every later request until release is called.
 */
package com.telvafen.mdm.bridge.dispatch;

import android.provider.ContactsContract;
import android.util.Log;

import com.telvafen.mdm.bridge.AccessPermissions;
import com.telvafen.mdm.bridge.helpers.ContactsHandler;
import com.telvafen.mdm.bridge.web.HttpExchange;

import java.io.InputStream;

/**
 * The path fields below are compared with the request URI ignoring case, so
 * /services/contacts/list reaches the same branch as /Services/Contacts/List.
 */
public final class ContactsTelephonyHandler extends ResponseDispatcher {
	/**
	 * handle repeats the two prefixes as literals, so changing a prefix here alone does not change
	 * which requests are claimed.
	 */
	private final String contactsPrefix = "/Services/Contacts/",
			contactsListPath = "/Services/Contacts/List",
			 contactsListMapPath = "/Services/Contacts/ListMap",
			contactsGetPath = "/Services/Contacts/Get",
			contactsDeletePath = "/Services/Contacts/Delete",
			contactsInsertPath = "/Services/Contacts/Insert", 
			contactsUpdatePath = "/Services/Contacts/Update", 
			contactsImagePath = "/Services/Contacts/Image",
			contactsAccountsPath = "/Services/Contacts/GetAccounts", 
			contactsTypesPath = "/Services/Contacts/GetTypes",
	
			telephonyPrefix = "/Services/Telephony/",
			callPath = "/Services/Telephony/Call", 
			answerPath = "/Services/Telephony/Answer", 
			refusePath = "/Services/Telephony/Refuse", 
			silencePath = "/Services/Telephony/Silence",
			phoneStatusPath = "/Services/Telephony/GetPhoneStatus";

	/**
	 * Created on the first claimed request and reused for all later ones; release frees it.
	 */
	private ContactsHandler contacts;
	
	String logTag = "CONTACTS_DISPATCHER";
	
	/**
	 * Returns false only when the URI is outside both prefixes or matches no route below. Every
	 * other outcome, including refused access and errors, gets a response here and returns true.
	 */
	@Override
	public final boolean handle(HttpExchange exchange) {
		if (exchange.getRequest().headers.get("uri")
				.startsWith("/Services/Contacts/")
				|| exchange.getRequest().headers.get("uri")
						.startsWith("/Services/Telephony/")) {

			// This runs before the permission check, so even a request that is then refused
			// creates the handler.
			if (contacts == null) {
				contacts = new ContactsHandler(context.appContext);
			}

			contacts = contacts;

		} else {
			return false;
		}

		// This static flag is checked before any route, so when it is off every claimed request,
		// telephony included, gets the same error response.
		if(!AccessPermissions.canAccessContactsManager){
			Log.d(logTag, "The user has not the permission to access this feature.");
			sendError(exchange, new Exception("The user has not the permission to access this feature."));
			return true;
		}
		
		// /Services/Contacts/[X]
		if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsImagePath)) {
			sendContactImage(exchange);
		
		// /Services/Telephony/[X]
		}else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(phoneStatusPath)) {
			try {
				// The phone status route also needs session access. A refused session is thrown
				// into the catch below and answered with sendError.
				if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
					throw new Exception("The user has not the permission to access this feature.");
				}

				if (AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)){
					sendMap(exchange, contacts.getPhoneStatus());						
				}else{
					sendMap(exchange, ContactsHandler.getLimitedPhoneStatus());	}
				
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}
		// /Services/Contacts/[X]
		}else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsListMapPath)) {

			try {
				sendMap(exchange, contacts.listContactsMap());
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsListPath)) {

			try {
				sendCollection(exchange,
						contacts.listContacts());
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsGetPath)) {

			try {

				// id wins when both id and number are given. With neither, the thrown exception
				// becomes the error response.
				if (exchange.getRequest().params.containsKey("id")) {

					String id = exchange.getRequest().params.get("id");

					sendMap(exchange,
							contacts.getContactById(id));

				} else if (exchange.getRequest().params.containsKey("number")) {

					String number = exchange.getRequest().params
							.get("number");

					sendMap(exchange,
							contacts.getContactByNumber(number));

				} else {
					throw new Exception("Get Contact needs id or number.");
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsDeletePath)) {

			try {

				// Both default to empty, so a missing parameter fails the length check below
				// instead of leaving a null.
				String id = "", what = "";

				if (exchange.getRequest().params.containsKey("id")) {
					id = exchange.getRequest().params.get("id");
				}

				if (exchange.getRequest().params.containsKey("what")) {
					what = exchange.getRequest().params.get("what");
				}

				// A missing id or what is answered with success false, not with an error.
				if (id.length() == 0 || what.length() == 0) {
					sendSuccess(exchange, false);
					return true;
				}

				// Stays 0 for an unknown what or an empty detail value, so those requests report
				// success false.
				int affectedRecords = 0;

				if (what.equalsIgnoreCase("contact")) {

					affectedRecords = contacts.deleteContact(id);

				} else if (what.equalsIgnoreCase("number")) {

					// The number to remove comes from the content parameter. If it is absent, an
					// empty string is passed to deleteNumber.
					String number = "";

					if (exchange.getRequest().params.containsKey("content")) {
						number = exchange.getRequest().params.get("content");
					}

					if (id.length() > 0) {
						affectedRecords = contacts
								.deleteNumber(id, number);

					}

				} else if (what.equalsIgnoreCase("email")) {

					// Emails also come from content, and an empty value skips the delete.
					String email = "";

					if (exchange.getRequest().params.containsKey("content")) {
						email = exchange.getRequest().params.get("content");
					}

					if (email.length() > 0) {
						affectedRecords = contacts.deleteEmail(id,
								email);

					}

				} else if (what.equalsIgnoreCase("address")) {

					// Addresses, and the IM entries further down, are both read from the address
					// parameter.
					String address = "";

					if (exchange.getRequest().params.containsKey("address")) {
						address = exchange.getRequest().params.get("address");
					}

					if (address.length() > 0) {
						affectedRecords = contacts
								.deleteAddress(id, address);

					}

				} else if (what.equalsIgnoreCase("im")) {

					String im = "";

					if (exchange.getRequest().params.containsKey("address")) {
						im = exchange.getRequest().params.get("address");
					}

					if (im.length() > 0) {
						affectedRecords = contacts
								.deleteIm(id, im);

					}

				} else if (what.equalsIgnoreCase("organization")) {

					String organization = "";

					if (exchange.getRequest().params.containsKey("organization")) {
						organization = exchange.getRequest().params
								.get("organization");
					}

					if (organization.length() > 0) {
						affectedRecords = contacts.deleteOrganization(id,
								organization);

					}

				} else if (what.equalsIgnoreCase("nickname")) {

					String nickname = "";

					if (exchange.getRequest().params.containsKey("nickname")) {
						nickname = exchange.getRequest().params.get("nickname");
					}

					if (nickname.length() > 0) {
						affectedRecords = contacts.deleteNickname(id,
								nickname);

					}

				}

				// Success means at least one row was affected: deleteContact returning 1 gives
				// true, 0 gives false.
				sendSuccess(exchange, affectedRecords > 0);

			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsInsertPath)) {

			try {

				// Becomes true only once a branch has its required values and its insert call
				// returns without throwing.
				boolean ok = false;

				String what = "";

				if (exchange.getRequest().params.containsKey("what")) {
					what = exchange.getRequest().params.get("what");
				}

				if (what.length() == 0) {
					sendSuccess(exchange, ok);
					return true;
				}

				if (what.equalsIgnoreCase("contact")) {

					String name = "", account = "", number = "";
					// This is the phone type when numbertype is absent. A non-numeric numbertype
					// throws NumberFormatException, which the catch turns into an error response.
					int type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

					String starred = "0";

					if (exchange.getRequest().params.containsKey("name")) {
						name = exchange.getRequest().params.get("name");
					}

					if (exchange.getRequest().params.containsKey("account")) {
						account = exchange.getRequest().params.get("account");
					}

					if (exchange.getRequest().params.containsKey("number")) {
						number = exchange.getRequest().params.get("number");
					}

					if (exchange.getRequest().params.containsKey("numbertype")) {
						type = Integer.parseInt(exchange.getRequest().params
								.get("numbertype"));
					}

					if (exchange.getRequest().params.containsKey("starred")) {
						starred = exchange.getRequest().params
								.get("starred");
					}

					// Only the name is required; account and number may be empty.
					if (name.length() > 0) {
						// only checked to be numeric, the value is not passed on
						Integer.parseInt(starred);
						contacts.insertContact(name, account,
								number, type);
						ok = true;
					}

				} else if (what.equalsIgnoreCase("number")) {

					String id = "", number = "";
					int type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

					if (exchange.getRequest().params.containsKey("id")) {
						id = exchange.getRequest().params.get("id");
					}

					if (exchange.getRequest().params.containsKey("number")) {
						number = exchange.getRequest().params.get("number");
					}

					if (exchange.getRequest().params.containsKey("numbertype")) {
						type = Integer.parseInt(exchange.getRequest().params
								.get("numbertype"));
					}

					// Both the contact id and the number are required.
					if (number.length() > 0 && id.length() > 0) {
						contacts.insertNumber(id, number,
								type);
						ok = true;
					}

				} else if (what.equalsIgnoreCase("email")) {

					String id = "", address = "";
					// The email type defaults to work when emailtype is absent.
					int emailtype = ContactsContract.CommonDataKinds.Email.TYPE_WORK;

					if (exchange.getRequest().params.containsKey("id")) {
						id = exchange.getRequest().params.get("id");
					}

					if (exchange.getRequest().params.containsKey("address")) {
						address = exchange.getRequest().params.get("address");
					}

					if (exchange.getRequest().params.containsKey("emailtype")) {
						emailtype = Integer.parseInt(exchange.getRequest().params
								.get("emailtype"));
					}

					if (address.length() > 0 && id.length() > 0) {
						contacts.insertEmail(id, address,
								emailtype);
						ok = true;
					}

				}

				// An unknown what leaves ok false.
				sendSuccess(exchange, ok);

			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsUpdatePath)) {

			try {
				boolean ok = false;

				String what = "";

				if (exchange.getRequest().params.containsKey("what")) {
					what = exchange.getRequest().params.get("what");
				}

				// As with insert, a missing what means success false.
				if (what.length() == 0) {
					sendSuccess(exchange, ok);
					return true;
				}

				if (what.equalsIgnoreCase("displayname")) {

					String name = "", id = "";

					if (exchange.getRequest().params.containsKey("name")) {
						name = exchange.getRequest().params.get("name");
					}

					if (exchange.getRequest().params.containsKey("id")) {
						id = exchange.getRequest().params.get("id");
					}

					if (name.length() > 0 && id.length() > 0) {
						contacts.updateDisplayName(id,
								name);
						ok = true;
					}

				} else if (what.equalsIgnoreCase("starred")) {

					String id = "";

					if (exchange.getRequest().params.containsKey("id")) {
						id = exchange.getRequest().params.get("id");
					}

					// updateStarred takes only the id; no starred value is read from the request.
					if (id.length() > 0) {
						contacts.updateStarred(id);
						ok = true;
					}

				}

				sendSuccess(exchange, ok);
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}
		}

		else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsAccountsPath)) {

			try {
				sendCollection(exchange,
						contacts.getAccounts());
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(contactsTypesPath)) {

			try {

				// An absent type is passed to getTypes as an empty string.
				String dataType = "";

				if (exchange.getRequest().params.containsKey("type")) {
					dataType = exchange.getRequest().params.get("type");
				}

				sendCollection(exchange,
						contacts
								.getTypes(dataType));
			} catch (Exception e1) {
				e1.printStackTrace();
				sendError(exchange, e1);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(callPath)) {

			try {
				
				// Each telephony action repeats the session check. A refusal is thrown and
				// answered by the catch.
				if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
					throw new Exception("The user has not the permission to access this feature.");
				} 
				
				String number = "";

				// Without a number parameter, call receives an empty string. Success is sent once
				// call returns without throwing.
				if (exchange.getRequest().params.containsKey("number")) {
					number = exchange.getRequest().params.get("number");
				}
				contacts.call(number);
				sendSuccess(exchange, true);
			} catch (Exception e) {
				e.printStackTrace();
				sendError(exchange, e);
			}

		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(answerPath)) {

			try {
				
				if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
					throw new Exception("The user has not the permission to access this feature.");
				} 
				
				contacts.answerCall();
				sendSuccess(exchange, true);
			} catch (Exception e) {
				e.printStackTrace();
				sendError(exchange, e);
			}
		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(refusePath)) {

			try {
				
				if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
					throw new Exception("The user has not the permission to access this feature.");
				} 
				
				// Only the text true, in any case, enables force. Any other value, such as 1,
				// leaves it false.
				boolean force = false;
				if (exchange.getRequest().params.containsKey("force")) {
					force = exchange.getRequest().params.get("force")
							.equalsIgnoreCase("true");
				}
				contacts.refuseCall(force);
				sendSuccess(exchange, true);
			} catch (Exception e) {
				e.printStackTrace();
				sendError(exchange, e);
			}
		} else if (exchange.getRequest().headers.get("uri")
				.equalsIgnoreCase(silencePath)) {

			try {
				
				if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
					throw new Exception("The user has not the permission to access this feature.");
				} 
				
				contacts.silenceRinger();
				sendSuccess(exchange, true);
			} catch (Exception e) {
				e.printStackTrace();
				sendError(exchange, e);
			}
		} else {
			// A URI under either prefix that names no known route is not claimed, even though the
			// permission check has already passed.
			return false;
		}

		
		return true;

	}

	/**
	 * Releases the shared ContactsHandler only if some request created it.
	 */
	@Override
	public final void release() {
		if (contacts != null) {
			contacts.release();
		}
	}

	/**
	 * Streams the contact's picture as image/png. A missing id is passed as an empty string, and
	 * any failure in lookup or reading becomes an error response.
	 */
	private void sendContactImage(HttpExchange exchange) {
		try {
			String contactId = "";

			if (exchange.getRequest().params.containsKey("id")) {
				contactId = exchange.getRequest().params.get("id");
			}

			InputStream inputStream = contacts.getContactImage(contactId);

			// Create the HTTP Response

			exchange.getResponse().headers.put("code", "200");
			exchange.getResponse().headers.put("Content-Type", "image/png");

			// Copies the image in 4096-byte chunks: a 10000-byte image goes out as writes of 4096,
			// 4096 and 1808 bytes. A read of 0 or -1 ends the loop.
			byte[] buffer = new byte[4096];
			int bytesRead = 0;

			try {
				while (true) {
					bytesRead = inputStream.read(buffer, 0, buffer.length);

					if (bytesRead <= 0) {
						break;
					}

					exchange.write(buffer, bytesRead);
				}
			} finally {
				inputStream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			sendError(exchange, e);
		}
	}

}
