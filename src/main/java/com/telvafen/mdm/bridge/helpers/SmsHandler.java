package com.telvafen.mdm.bridge.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage sms helper
 */
public class SmsHandler extends Thread {

    private final DateFormat dateFormat;
    private final DateFormat timeFormat;

    public final String tag = "SMS_HANDLER";

    Context context;
    SmsManager smsManager;
    Handler handler;

    volatile boolean sending = false;

    /**
     * Constructor, receive context and handler for the UI
     * @param context context for the app
     * @param handler handler for the UI thread communication
     */
    public SmsHandler(Context context, Handler handler) {
        this.context = context;
        this.smsManager = SmsManager.getDefault();
        this.handler = handler;

        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        try {
            this.context.unregisterReceiver(this.sentReceiver);
        } catch (Exception e) {}

        // register the sent action for the sms sending module; only this app's signature may send it
        this.context.registerReceiver(this.sentReceiver, new IntentFilter("com.example.smsbridge.SMS_SENT_ACTION"),
                "com.telvafen.mdm.permission.SMS_SENT", null);
    }

    /**
     * Unregister the sms send receiver
     */
    public final void unregister() {
        try {
            this.context.unregisterReceiver(this.sentReceiver);
        } catch (Exception e) {
            Log.d("SMS_HANDLER", "Cannot unregister receiver for sent sms");
        }
    }

    /**
     * Receiver logic for the sent sms result action
     */
    public BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Uri smsUri = Uri.parse(intent.getStringExtra("SMS_PROVIDER_URI"));
            String description = "Unkown";
            int resultCode = this.getResultCode();

            switch(resultCode) {
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    description = "Generic failure";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    description = "Radio off";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    description = "Null PDU";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    description = "No service";
                    break;
                case Activity.RESULT_OK:
                    description = "SMS sent";
                    break;
                default:
                    break;
            }

            // message types: 2 = sent, 5 = failed, 6 = queued
            if (resultCode == Activity.RESULT_OK) {
                updateMessageType(smsUri, 2);
            } else if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF || resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                updateMessageType(smsUri, 6);
            } else {
                updateMessageType(smsUri, 5);
            }

            Bundle data = new Bundle();
            data.putString("description", description);

            Message msg = new Message();
            msg.what = resultCode;
            msg.setData(data);

            sending = false;
            handler.sendMessage(msg);

        }
    };

    /**
     * Send a sms
     * @param numbers array of phone numbers
     * @param message message string
     * @param requestReport status for the requested report for this sms
     */
    public final void sendSms(final String[] numbers, final String message, final boolean requestReport) {

        new Thread() {

            public final void run() {

                ArrayList<String> messageList;

                if (message.length() == 0) {
                    messageList = new ArrayList<String>();
                    messageList.add(" ");
                } else {
                    messageList = smsManager.divideMessage(message);
                }

                for (String number_ : numbers) {

                    String number = number_.trim();

                    ContentValues values = new ContentValues(7);
                    values.put("address", number);
                    values.put("read", "1");
                    values.put("subject", "");
                    values.put("body", message);

                    if (requestReport) {
                        // pending delivery status
                        values.put("status", Integer.valueOf(64));
                    }
                    values.put("thread_id", getThreadId(number));

                    Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/outbox"), values);

                    ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
                    ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();

                    for (int i = 0; i < messageList.size(); i++) {

                        Intent sentIntent = new Intent("com.example.smsbridge.SMS_SENT_ACTION");
                        sentIntent.putExtra("SMS_PROVIDER_URI", uri.toString());
                        // one PendingIntent per message, so each result names its own message
                        PendingIntent sentPI = PendingIntent.getBroadcast(context, uri.hashCode(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        sentPIList.add(sentPI);

                        Intent deliveredIntent = new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", uri);
                        deliveredIntent.setClassName("com.android.mms", "com.android.mms.transaction.MessageStatusReceiver");
                        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, deliveredIntent, 0);
                        deliveredPIList.add(deliveredPI);

                    }

                    try {

                        int count = 0;

                        while (sending && count <= 50) {
                            count++;
                            Thread.sleep(200);
                        }

                        sending = true;
                        smsManager.sendMultipartTextMessage(
                                number,
                                null,
                                messageList,
                                sentPIList,
                                requestReport ? deliveredPIList : null
                        );

                        count = 0;

                        while (sending && count <= 50) {
                            count++;
                            Thread.sleep(200);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // not sent: the message is marked failed and the next one may go
                        updateMessageType(uri, 5);
                        sending = false;
                    }

                    deleteDrafts(getThreadId(number));
                }
            }
        }.start();
    }

    /**
     * Update the message type (eg: draft, outbox, sent, failed, queued) for a fixed message type
     * @param smsUri message uri
     * @param newType new message types
     * @return true if exactly one message was updated, false if not.
     */
    private boolean updateMessageType(Uri smsUri, int newType) {

        boolean success = false;
        if (smsUri == null) {
            return success;
        }

        ContentValues values = new ContentValues(2);
        values.put("type", newType);
        // outbox (4) and sent (2) messages are marked as read
        values.put("read", (newType == 4 || newType == 2) ? 1 : 0);

        try {
            success = this.context.getContentResolver().update(smsUri, values, null, null) == 1;
        } catch (Exception e) {}
        return success;
    }

    /**
     * Get phone number and retrive corresponding thread id
     * @param number phone number
     * @return thread id or null if none is found
     */
    final String getThreadId(String number) {
        Cursor cursor = this.context.getContentResolver().query(Uri.parse("content://sms/"), new String[]{"thread_id"}, "address = ?", new String[]{
            number
        }, null);
        String contactId = null;

        if (cursor.moveToFirst()) {
            contactId = cursor.getString(0);
        }
        cursor.close();
        return contactId;
    }

    /**
     * Save a message to drafts given a thread id
     * @param threadId thread id for correlation
     * @param message message string to be saved
     */
    public final void saveDraft(String threadId, String message) {

        deleteDrafts(threadId);
        if (message.length() == 0) {
            return;
        }

        ContentValues values = new ContentValues(7);
        values.put("read", "1");
        values.put("subject", "");
        values.put("body", message);
        values.put("thread_id", threadId);
        context.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
    }

    /**
     * Delete all the draft messages for a given thread id
     * @param threadId thread id for correlation
     */
    public final void deleteDrafts(String threadId) {
        context.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=? AND type=?", new String[]{
            threadId,
            String.valueOf(3)
        });
    }

    /**
     * Mark a sms as read
     * @param type message type
     * @param id message id
     * @return a success flag
     */
    public final boolean markRead(String type, String id) {
        Uri uri = Uri.parse("content://sms/" + (type.toLowerCase().length() > 0 ? type.toLowerCase() + "/" : "") + id);
        ContentValues values = new ContentValues();

        values.put("read", Integer.valueOf(1));

        this.context.getContentResolver().update(uri, values, "read=0", null);
        return true;
    }

    /**
     * Delete a message
     * @param type message type
     * @param id message id
     * @return a success flag
     */
    public final boolean deleteMessage(String type, String id) {

        Uri uri = Uri.parse("content://sms/" + type.toLowerCase() + "/" + id);
        return 0 < this.context.getContentResolver().delete(uri, null, null);
    }


    /**
     * Build the html page showing a conversation with a reply form
     * @param type message type
     * @param address conversation path part appended to the sms uri
     * @param close timeout in milliseconds before the page closes itself
     * @return the html page
     */
    public final String buildHtmlPage(String type, String address, int close) throws JSONException {

        StringBuilder builder = new StringBuilder();

        HashMap smsContacts = this.loadContacts();

        Uri smsUri = Uri.parse("content://sms/" + (type.length() == 0 ? "" : type + "/") + address);
        // the selection closes the provider's parenthesis, adds the ordering and comments out the rest
        Cursor cursor = this.context.getContentResolver().query(
                smsUri,
                new String[] { "*" },
                " type!=3 AND 1) ORDER BY date DESC ;--",
                null,
                null
        );

        builder.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">");
        builder.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">");

        builder.append("<head>");


        builder.append("<meta http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\" />");

        // java script code
        builder.append("<script type=\"text/javascript\">");

        builder.append("function handle()");
        builder.append("{");
        builder.append("\tvar phoneNumber = document.getElementById('phone-number').value;");
        builder.append("\tvar message = document.getElementById('message-text').value;");
        builder.append("\t");
        builder.append("\tvar responseDiv = document.getElementById('response-div');");
        builder.append("\tresponseDiv.style.visibility = 'visible';");
        builder.append("\tresponseDiv.style.display = 'block';");
        builder.append("\tresponseDiv.innerHTML = '<center>Sending Message...</center>';");
        builder.append("\tvar postMsg = 'phone-number=' + encodeURIComponent(phoneNumber) + '&message-text=' + encodeURIComponent(message);");
        builder.append("\tvar xhr = new XMLHttpRequest();");
        builder.append("\txhr.open('POST', '/Services/Sms/Send', false);");
        builder.append("\txhr.send(postMsg);");
        builder.append("\t");
        builder.append("\tvar reason = 'Cannot find the phone.';");
        builder.append("\t");
        builder.append("\tif (xhr.responseText)");
        builder.append("\t{");
        builder.append("\t\ttry");
        builder.append("\t\t{");
        builder.append("\t\t\tvar responseJSON;");
        builder.append("\t\t\teval('responseJSON = ' + xhr.responseText);");
        builder.append("\t\t\t");
        builder.append("\t\t\treason = responseJSON.success ? 'Message correctly sent.' : responseJSON.Custom.Description;");
        builder.append("\t\t}");
        builder.append("\t\tcatch (e)");
        builder.append("\t\t{");
        builder.append("\t\t}");
        builder.append("\t}");
        builder.append("\t");
        builder.append("\tresponseDiv.innerHTML = '<center>' + reason + '</center>';");
        builder.append("\t");
        builder.append("\tsetTimeout(function()");
        builder.append("\t\t{");
        builder.append("\t\t\twindow.close();");
        builder.append("\t\t},");
        builder.append("\t\t3000");
        builder.append("\t);");
        builder.append("\treturn false;");
        builder.append("}  \r\n");

        builder.append("var closeOn = true;");
        builder.append("var closeTimeout = setTimeout('window.close()', " + close + "); \r\n");
        builder.append("var idsToMark; \r\n");

        builder.append("function StopClosing() \r\n");
        builder.append("{ \r\n");
        builder.append("   if (closeOn) { \r\n");
        builder.append("   \r\n");
        builder.append("   \tclearTimeout(closeTimeout); \r\n");
        builder.append("   \tcloseOn = false; \r\n");
        builder.append("   \tif (!idsToMark) return; \r\n");
        builder.append("   \tfor(i=0; i<idsToMark.length; i++) \r\n");
        builder.append("   \t{ \r\n");
        builder.append("\t     \tvar xhr = new XMLHttpRequest(); \r\n");
        builder.append("\t     \txhr.open('GET', '/Services/Sms/MarkReaded?id=' + idsToMark[i], false); \r\n");
        builder.append("\t     \txhr.send();");
        builder.append("   \t} \r\n");
        builder.append("   } \r\n");
        builder.append("} \r\n");

        builder.append("function Send(e) \r\n");
        builder.append("{ \r\n");
        builder.append(" if ((e.keyCode == 10 || e.keyCode == 13) && e.ctrlKey == true) \r\n");
        builder.append("    handle(); \r\n");
        builder.append("} \r\n");

        builder.append("</script> \r\n");
        builder.append("</head>");

        builder.append("<body onclick=\"StopClosing()\" onkeydown=\"StopClosing()\" style=\"background: #FFF;\">");

        // response div
        builder.append("<div id=\"response-div\" style=\"padding:35px; font: 12px tahoma,arial,helvetica,sans-serif; font-weight: bold; position: absolute; display:none; visibility: hidden; top:0; bottom:0; left:0; right:0; z-index: 9999; background-color: white;\"></div>");


        builder.append("<div style=\"font: 11px tahoma,arial,helvetica,sans-serif;\">");

        ArrayList<String> idsToMark = new ArrayList<String>();
        String phoneNumber = "";

        if (cursor.moveToLast()) {

            do {
                JSONObject message = new JSONObject(toMessageMap(cursor, smsContacts));
                idsToMark.add(message.getString("_id"));

                String threadId = message.getString("person_thread");
                int msgType = message.getInt("type");
                boolean hasPhoto = message.getBoolean("hasPhoto");
                int status = message.getInt("status");
                int read = message.getInt("read");

                // message type 1 = inbox
                if (msgType == 1) {
                    phoneNumber = message.getString("address");
                }

                if (read == 0) {
                    builder.append("<div class=\"ld-sms-listview-body-item\">");
                }

                builder.append("<div class=\"thumb-wrap\"><div class=\"thumb\">");

                if (msgType == 1) {
                    builder.append("<img style=\"float: left; padding: 5px;\" src=\"/Services/Contacts/Image?id=" + (hasPhoto ? threadId : 0) + "\" width=\"48px\" height=\"48px\" title=\"{name}\" />");
                } else {
                    builder.append("<img style=\"float: right; padding: 5px;\" src=\"/Services/Contacts/Image?id=0\" width=\"48px\" height=\"48px\" title=\"{name}\" />");
                }

                builder.append("</div></div>");

                if (msgType == 1) {
                    builder.append("<div style=\"text-align: left;  margin-left: 53px\">");
                } else {
                    builder.append("<div style=\"text-align: right;  margin-left: 53px\">");
                }

                if (msgType != 1 && status == 0) {
                    builder.append("<b>" + "DELIVERED" + "</b> - ");
                } else if (msgType != 1 && status == 64) {
                    builder.append("<b>" + "PENDING" + "</b> - ");
                } else if (msgType != 1 && status == 128) {
                    builder.append("<b>" + "NOT DELIVERED" + "</b> - ");
                }

                builder.append(message.getString("formattedDate") + "<br>" + "<b>");

                if (msgType == 1) {
                    builder.append(Utils.toHtml(message.getString("name")) + " ");
                } else if (msgType == 3) {
                    builder.append("<b>" + "[DRAFT]" + "</b> ");
                } else if (msgType == 4) {
                    builder.append("<b>" + "[OUTBOX]" + "</b> ");
                } else if (msgType == 5) {
                    builder.append("<b>" + "[FAILED]" + "</b> ");
                } else if (msgType == 6) {
                    builder.append("<b>" + "[QUEUED]" + "</b> ");
                } else if (msgType != 1) {
                    builder.append("Me "); // SENT
                }

                builder.append(" :</b><br>" + Utils.toHtml(message.getString("body")));
                builder.append("</div><br><div style=\"clear: both;\"></div>");

                if (read == 0) {
                    builder.append("</div>");
                }

            } while (cursor.moveToPrevious());

        }

        String phoneNumberInput = "<input id=\"phone-number\" type=\"hidden\" name=\"phone-number\" value=\"" + Utils.toHtml(phoneNumber) + "\" />";

        builder.append(phoneNumberInput);

        String messageTextArea = "<textarea onkeypress=\"Send(event)\" id=\"message-text\" name=\"message-text\" rows=\"2\" cols=\"20\" style=\"width: 100%; resize: none;\"></textarea>";
        String sendButton = "<input type=\"submit\" name=\"submit\" value=\"Send\" onclick=\"handle()\"/>";

        builder.append("<table style=\"width: 100%\">")
            .append("<tr>")
            .append("<td style=\"width: 82%\">")
            .append(messageTextArea)
            .append("</td>")
            .append("<td style=\"width: 18%\" valign=\"top\">")
            .append(sendButton)
            .append("</td>")
            .append("</tr>")
            .append("</table>")
            .append("</div>");

        String ids = "";
        for (String id : idsToMark) {
            ids += id + ",";
        }

        if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
        }


        builder.append("<script type=\"text/javascript\">")
            .append("   idsToMark = [" + ids + "]")
            .append("</script>")
            .append("</body></html>");

        cursor.close();
        return builder.toString();

    }


    /**
     * Query messages as json objects
     * @return list of messages
     */
    public final ArrayList queryMessages(String displayType, String uid, boolean showUnreadOnly, String contactId, int offset, int limit, String group, String sort) {

        ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
        HashMap smsContacts = this.loadContacts();

        Uri uri = Uri.parse(
            "content://sms/" + displayType.toLowerCase() + (contactId.length() > 0 ? "/" + contactId : "")
        );

        if ((group.length() > 0 && !isColumnList(group, false)) || (sort.length() > 0 && !isColumnList(sort, true))) {
            return messages;
        }

        String where = "";
        ArrayList<String> selectionArgs = new ArrayList<String>();

        if (uid.length() > 0) {
            where += "date>=? AND ";
            selectionArgs.add(uid);
        }

        if (showUnreadOnly) {
            where += "read=0 AND ";
            where += "type=1 AND ";
        }

        // NOT DRAFTS
        if (group.length() > 0) {
            where += "type!=3 AND ";
        }

        // close the parenthesis opened by the provider around the selection
        where += "1) ";

        if (group.length() > 0) {
            where += " GROUP BY " + group;
        }

        if (sort.length() > 0) {
            where += " ORDER BY " + sort;
        }

        if (limit > 0) {
            where += " LIMIT " + limit;
        }

        if (offset > 0) {
            where += " OFFSET " + offset;
        }

        // comment out whatever the provider appends after the selection
        where += ";--";

        String[] projection = group.length() > 0 ? new String[] { "*", "COUNT(*) AS count" } : null;

        Cursor cursor = this.context.getContentResolver().query(
            uri,
            projection,
            where,
            selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]),
            null
        );

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    HashMap message = this.toMessageMap(cursor, smsContacts);
                    messages.add(new JSONObject(message));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return messages;
    }


    /**
     * Check that a value is a comma separated list of column names, each optionally followed by ASC or DESC
     * @param value column list
     * @param allowDirection whether a sort direction may follow each column
     * @return true if the value is such a list
     */
    private static boolean isColumnList(String value, boolean allowDirection) {
        for (String part : value.split(",", -1)) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens.length > (allowDirection ? 2 : 1) || !tokens[0].matches("[A-Za-z_][A-Za-z0-9_]*")) {
                return false;
            }
            if (tokens.length == 2 && !tokens[1].equalsIgnoreCase("ASC") && !tokens[1].equalsIgnoreCase("DESC")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load the sms contact's
     * @return HashMap sms contact
     */
    private HashMap loadContacts() {

        HashMap smsContacts = new HashMap();

        Cursor contactQueryCursor = this.context.getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID
            },
            null,
            null, 
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        );

        if (contactQueryCursor != null) {

            if (contactQueryCursor.moveToFirst()) {
                do {

                    String number = contactQueryCursor.getString(contactQueryCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = contactQueryCursor.getString(contactQueryCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String contactId = contactQueryCursor.getString(contactQueryCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    boolean hasPhoto = contactQueryCursor.getString(contactQueryCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID)) != null;

                    smsContacts.put(number, new SmsContact(contactId, name, number, hasPhoto));

                } while (contactQueryCursor.moveToNext());
            }
            contactQueryCursor.close();
        }

        return smsContacts;
    }

    /**
     * Compose message map from cursor and contacts
     * @param messageCursor message cursor
     * @param smsContacts contacts
     * @return message map, HashMap
     */
    private HashMap toMessageMap(Cursor messageCursor, HashMap smsContacts) {

        HashMap message = new HashMap();

        for (int index = 0; index < messageCursor.getColumnCount(); index++) {
            message.put(messageCursor.getColumnName(index), messageCursor.getString(index));
        }

        Date messageDate = new Date(Long.parseLong((String) message.get("date")));
        message.put("formattedDate", dateFormat.format(messageDate) + " " + timeFormat.format(messageDate));

        String number = messageCursor.getString(messageCursor.getColumnIndex("address"));
        boolean hasContact = false;

        if (smsContacts.containsKey(number)) {
            message.put("person_thread", ((SmsContact) smsContacts.get(number)).contactId);
            message.put("name", ((SmsContact) smsContacts.get(number)).name);
            message.put("hasPhoto", ((SmsContact) smsContacts.get(number)).hasPhoto);
            hasContact = true;

        } else {
            for (Object o : smsContacts.values()) {
                SmsContact smsContact = (SmsContact) o;

                if (Utils.isSameNumber(number, smsContact.number)) {
                    message.put("person_thread", smsContact.contactId);
                    message.put("name", smsContact.name);
                    message.put("hasPhoto", smsContact.hasPhoto);
                    hasContact = true;
                    break;
                }

            }
        }

        if (!hasContact) {
            message.put("person_thread", "0");
            message.put("name", "Unkown");
            message.put("hasPhoto", false);
        }

        return message;

    }

    public class SmsContact {
        public String number;
        public String contactId;
        public String name;
        public boolean hasPhoto;

        public SmsContact(String contactId, String name, String number, boolean hasPhoto) {
            this.contactId = contactId;
            this.name = name;
            this.hasPhoto = hasPhoto;
            this.number = number;
        }
    }

}
