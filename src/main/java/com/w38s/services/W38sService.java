/*
 * Copies the device's contacts into app preferences when READ_CONTACTS is granted and the
 * "custom_contact_list" config value is true. onStartCommand starts loadContacts, which runs
 * ContactLoadTask on a background thread to query contacts and their phone numbers. onPostExecute
 * sorts the result by name on the main thread and hands it to the listener. The listener calls
 * saveContacts to write a JSON array under "contact_list" and then stops the service.
 */
package com.w38s.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import androidx.core.content.ContextCompat;

import app.account.AppConfig;
import app.account.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class W38sService extends Service {
    /**
     * The nested class is static so the task holds no hidden reference to the service; it works
     * only through the application context and listener it is given.
     */
    private static class ContactLoadTask extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private final ContactsLoadListener listener;
        private final Context context;

        public ContactLoadTask(Context context, ContactsLoadListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Produces one Contact per distinct normalized number of each contact, so a contact with
         * two numbers yields two entries with the same name and photo. Duplicates are removed only
         * within one contact, so the same number saved under two contacts appears twice.
         */
        protected ArrayList<Contact> loadContacts(Void... voids) {
            ArrayList<Contact> list = new ArrayList<>();
            Cursor cursor1, cursor;
            ContentResolver cr = context.getContentResolver();
            String name, num, photo;
            List<String> phones;

            cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor or one with zero rows skips the loop, and the list stays empty.
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                    name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    photo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                    // The phone table is queried only for contacts flagged as having a number, one
                    // query per contact, filtered by its _ID.
                    if (cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0) {
                        cursor1 = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,
                                CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        phones = new ArrayList<>();
                        while (cursor1.moveToNext()) {
                            String phoneNo = cursor1.getString(cursor1.getColumnIndex(
                                    CommonDataKinds.Phone.NUMBER));
                            // Normalizing before the duplicate check lets "0812-345" and "0812
                            // 345" collapse into one entry "0812345".
                            phoneNo = normalizePhoneNumber(phoneNo);
                            if (phones.contains(phoneNo)) {
                                continue;
                            }
                            phones.add(phoneNo);

                            Contact contact = new Contact()
                                    .setName(name)
                                    .setPhone(phoneNo)
                                    .setPhoto(photo);
                            list.add(contact);
                        }
                        // Each per-contact cursor is closed inside the loop, before the next
                        // contact opens a new one.
                        cursor1.close();
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            return list;
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void[] voids) {
            return loadContacts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            super.onPostExecute(contacts);
            // sort the list
            Collections.sort(contacts, (item1, item2) -> item1.getName().compareTo(item2.getName()));
            listener.onContactsLoaded(contacts);
        }

        public interface ContactsLoadListener {
            void onContactsLoaded(ArrayList<Contact> contacts);
        }
    }

    /**
     * Strips every character except digits and dots. For example, "+62 (812) 3.4" becomes
     * "628123.4", and an empty string is returned as is.
     */
    public static String normalizePhoneNumber(String phone) {
        if (!phone.isEmpty()) phone = phone.replaceAll("[^\\d.]", "");
        return phone;
    }

    /**
     * A null photo is stored as an empty string. The whole array replaces any earlier
     * "contact_list" value, and apply writes it to disk asynchronously.
     */
    private void saveContacts(ArrayList<Contact> contacts) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("name", contacts.get(i).getName())
                    .put("phone", contacts.get(i).getPhone())
                    .put(
                            "photo",
                            contacts.get(i).getPhoto() != null ? contacts.get(i).getPhoto() : ""
                    );
            array.put(obj);
        }
        AppConfig.getInstance(getApplicationContext())
                .getPrefs()
                .edit()
                .putString("contact_list", array.toString())
                .apply();
    }

    /**
     * The listener runs on the main thread after sorting; stopSelf is reached even when building
     * the JSON throws, so the service ends either way.
     */
    public void loadContacts() {
        new ContactLoadTask(getApplicationContext(), contacts -> {
            try {
                saveContacts(contacts);
            } catch (JSONException ignored) {
            }

            W38sService.this.stopSelf();
        }).execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The config value is cast to Boolean with false as its default, so a missing key
            // means contacts are not loaded.
            Boolean customContactList = (Boolean) AppConfig.getInstance(getApplicationContext()).getConfigValue("custom_contact_list", false);
            if (customContactList) {
                loadContacts();
            }
        }
        // START_STICKY asks the system to restart the service after it is killed; onStartCommand
        // then repeats the permission and flag checks.
        return START_STICKY;
    }
}
