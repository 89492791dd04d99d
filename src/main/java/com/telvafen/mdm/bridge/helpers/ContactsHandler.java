package com.telvafen.mdm.bridge.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts and telephony for the bridge: read and change contacts, place and answer calls. */
public class ContactsHandler {
    private final Context context;
    private final ContentResolver resolver;

    public ContactsHandler(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /** What may be told without a login. */
    public static Map<String, Object> getLimitedPhoneStatus() {
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("available", true);
        return status;
    }

    public Map<String, Object> getPhoneStatus() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Map<String, Object> status = getLimitedPhoneStatus();
        status.put("callState", tm.getCallState());
        status.put("operator", tm.getNetworkOperatorName());
        status.put("simState", tm.getSimState());
        return status;
    }

    private Map<String, Object> contact(Cursor c) {
        Map<String, Object> contact = new LinkedHashMap<String, Object>();
        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
        contact.put("id", id);
        contact.put("name", c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        contact.put("starred", c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)) != 0);
        contact.put("numbers", data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
        contact.put("emails", data(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS));
        return contact;
    }

    private List<String> data(String contactId, String mimeType, String column) {
        List<String> values = new ArrayList<String>();
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { column }, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[] { contactId, mimeType }, null);
        while (c != null && c.moveToNext()) {
            values.add(c.getString(0));
        }
        if (c != null) {
            c.close();
        }
        return values;
    }

    private List<Map<String, Object>> contacts(String selection, String[] args) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, args,
                ContactsContract.Contacts.DISPLAY_NAME);
        while (c != null && c.moveToNext()) {
            list.add(contact(c));
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    public List<Map<String, Object>> listContacts() {
        return contacts(null, null);
    }

    /** Names by contact id. */
    public Map<String, Object> listContactsMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map<String, Object> contact : listContacts()) {
            map.put((String) contact.get("id"), contact.get("name"));
        }
        return map;
    }

    public Map<String, Object> getContactById(String id) throws Exception {
        List<Map<String, Object>> found = contacts(ContactsContract.Contacts._ID + " = ?", new String[] { id });
        if (found.isEmpty()) {
            throw new Exception("No contact " + id);
        }
        return found.get(0);
    }

    public Map<String, Object> getContactByNumber(String number) throws Exception {
        Cursor c = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                throw new Exception("No contact with " + number);
            }
            return getContactById(c.getString(0));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private String rawContactId(String contactId) throws Exception {
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + " = ?",
                new String[] { contactId }, null);
        try {
            if (c == null || !c.moveToFirst()) {
                throw new Exception("No contact " + contactId);
            }
            return c.getString(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int deleteContact(String id) {
        return resolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?", new String[] { id });
    }

    private int deleteData(String id, String mimeType, String column, String value) {
        return resolver.delete(Data.CONTENT_URI, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + column + " = ?",
                new String[] { id, mimeType, value });
    }

    public int deleteNumber(String id, String number) {
        return deleteData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, number);
    }

    public int deleteEmail(String id, String email) {
        return deleteData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, email);
    }

    public int deleteAddress(String id, String address) {
        return deleteData(id, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
    }

    public int deleteIm(String id, String im) {
        return deleteData(id, CommonDataKinds.Im.CONTENT_ITEM_TYPE, CommonDataKinds.Im.DATA, im);
    }

    public int deleteOrganization(String id, String organization) {
        return deleteData(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, organization);
    }

    public int deleteNickname(String id, String nickname) {
        return deleteData(id, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, nickname);
    }

    /** A new contact in the account ("type:name", or empty for the phone) with a name and a number. */
    public void insertContact(String name, String account, String number, int type) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String[] parts = account.split(":", 2);
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, parts.length == 2 ? parts[0] : null)
                .withValue(RawContacts.ACCOUNT_NAME, parts.length == 2 ? parts[1] : null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        if (number.length() > 0) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, number).withValue(CommonDataKinds.Phone.TYPE, type).build());
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private void insertData(String id, String mimeType, String column, String value, String typeColumn, int type) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId(id));
        values.put(Data.MIMETYPE, mimeType);
        values.put(column, value);
        values.put(typeColumn, type);
        resolver.insert(Data.CONTENT_URI, values);
    }

    public void insertNumber(String id, String number, int type) throws Exception {
        insertData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, number, CommonDataKinds.Phone.TYPE, type);
    }

    public void insertEmail(String id, String address, int type) throws Exception {
        insertData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, address, CommonDataKinds.Email.TYPE, type);
    }

    public void updateDisplayName(String id, String name) {
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.update(Data.CONTENT_URI, values, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[] { id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });
    }

    /** Stars the contact, or takes its star away. */
    public void updateStarred(String id) throws Exception {
        boolean starred = Boolean.TRUE.equals(getContactById(id).get("starred"));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, starred ? 0 : 1);
        resolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = ?", new String[] { id });
    }

    /** The accounts contacts can be kept in, as "type:name". */
    public List<String> getAccounts() {
        List<String> accounts = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            accounts.add(account.type + ":" + account.name);
        }
        return accounts;
    }

    /** The type codes and labels of phone numbers ("phone") or e-mail addresses ("email"). */
    public List<Map<String, Object>> getTypes(String dataType) {
        int[] types = dataType.equalsIgnoreCase("email")
                ? new int[] { CommonDataKinds.Email.TYPE_HOME, CommonDataKinds.Email.TYPE_WORK, CommonDataKinds.Email.TYPE_OTHER }
                : new int[] { CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Phone.TYPE_MOBILE, CommonDataKinds.Phone.TYPE_WORK,
                        CommonDataKinds.Phone.TYPE_OTHER };
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int type : types) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("type", type);
            entry.put("label", String.valueOf(dataType.equalsIgnoreCase("email")
                    ? CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "")
                    : CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "")));
            list.add(entry);
        }
        return list;
    }

    public InputStream getContactImage(String id) throws Exception {
        InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
        return photo != null ? photo : new ByteArrayInputStream(new byte[0]);
    }

    public void call(String number) {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @SuppressWarnings("deprecation")
    public void answerCall() {
        ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
    }

    /** Ends the ringing call; with force, also a call in progress. */
    @SuppressWarnings("deprecation")
    public void refuseCall(boolean force) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (force || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
        }
    }

    public void silenceRinger() {
        ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).silenceRinger();
    }

    public void release() {
    }
}
