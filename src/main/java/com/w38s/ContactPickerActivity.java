/*
 * Lets a subclass screen pick a phone number from the device contacts and hand it to a
 * ContactSelectListener. openPicker or openPickerForField stores the listener and calls
 * requestContactPermission. That method asks for READ_CONTACTS through an HTML explanation dialog
 * when needed, and a grant leads to pickContact. pickContact either launches the system phone
 * picker, whose result is resolved in the launcher registered in onCreate, or, when the
 * custom_contact_list config is set, shows a searchable bottom sheet fed by the contacts cache.
 * loadSavedContacts reads that cache from the contact_list preference on create, restart and
 * resume; when it is empty, the background ContactLoader fills it and saveContacts stores it.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Contact;
import app.account.Permissions;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.ContactListAdapter;

import app.dialog.ThemedDialogBuilder;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;

public abstract class ContactPickerActivity extends BaseActivity {
    
    /**
     * Cache of Contact objects shared by loadSavedContacts, showContactDialog and the loader
     * callback. It is created empty in onCreate, and loadSavedContacts only fills it while it is
     * empty, so the repeated lifecycle calls do not append duplicates.
     */
    protected ArrayList contacts;
    /**
     * System phone-picker launcher; its result callback, set in onCreate, resolves the picked row
     * into phone, name and photo.
     */
    private ActivityResultLauncher pickContactLauncher;
    /**
     * READ_CONTACTS request launcher; a grant goes straight on to pickContact, and a refusal may
     * show the denied-message dialog.
     */
    private ActivityResultLauncher permissionLauncher;
    /**
     * Kept so that a tap on a list item can close the sheet after reporting the number.
     */
    private BottomSheetDialog contactSheet;
    /**
     * Receiver of the chosen contact. Each openPicker call replaces it, and both the sheet and the
     * system picker report only to the latest one; while it is null, no callback is made.
     */
    private ContactSelectListener listener;
    private Permissions.PermissionMessages permissionMessages;
    /**
     * When true, which is the default, numbers pass through settings.normalizePhone in both
     * normalizePhone and formatNumber.
     */
    private boolean formatPhoneNumbers = true;
    
    /**
     * Builds the adapter and wires the search box to its filter. A tap reports only the formatted
     * phone, with null name and photo, then closes the sheet if one exists.
     */
    private void setupSearch(EditText searchEditText, RecyclerView recyclerView, ArrayList contactList) {
       ContactListAdapter listAdapter = new ContactListAdapter(contactList, (view, item) -> {
           var listener = ContactPickerActivity.this.listener;
           if(listener != null){
            listener.onContactSelected(formatNumber(item.getPhone()), null, null);
           }
           if (contactSheet != null) contactSheet.dismiss();
       });
       
       searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself around the filter call so that any text change made
                // while filtering does not re-enter afterTextChanged. It is re-attached afterwards
                // so later typing still filters.
                searchEditText.removeTextChangedListener(this);
                listAdapter.getFilter().filter(s.toString());
                searchEditText.addTextChangedListener(this);
            }
        });
        
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(listAdapter);
    }
    
    /**
     * Search stays disabled until contacts are available. If loadSavedContacts yields entries, the
     * cached list is used immediately. Otherwise the progress layout shows while ContactLoader
     * scans the provider, and its result is saved to preferences, cached in contacts and handed to
     * setupSearch. The sheet is shown right away in both cases.
     */
    private void showContactDialog() {
        View view = View.inflate(context, R.layout.contact_list_dialog, null);
        var toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setTint(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
        }
        var searchEditText = (EditText) view.findViewById(R.id.search);
        var progressLayout = (LinearLayout)view.findViewById(R.id.progressLayout);
        searchEditText.setEnabled(false);
        var recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        
        loadSavedContacts();

        if(contacts != null && !contacts.isEmpty()){
            searchEditText.setEnabled(true);
            setupSearch(searchEditText, recyclerView, contacts);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            new ContactLoader(context, new ContactLoader.LoadCallback(){
                public void onContactsLoaded(ArrayList contactList){
                    progressLayout.setVisibility(View.GONE);
                    // A serialization failure is ignored: the loaded list is still used for this
                    // session, and only the preference copy is not written, because putString
                    // comes after the loop.
                    try{
                        saveContacts(contactList);
                    } catch(JSONException e) {}
                    contacts = contactList;
                    searchEditText.setEnabled(true);
                    setupSearch(searchEditText, recyclerView, contacts);
                }
                public String formatPhone(String number) {
                    return normalizePhone(number);
                }
            }).execute();
        }
        
        contactSheet = new BottomSheetDialog(context);
        contactSheet.setContentView(view);
        contactSheet.setCancelable(true);
        // Runs after the dialog is shown, when the inflated view has been laid out, so the peek
        // height equals the full content height. The toolbar's back arrow is wired here to dismiss
        // the same dialog.
        contactSheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(view.getHeight());
            }
            toolbar.setNavigationOnClickListener(v -> dialog.dismiss());
        });
        contactSheet.show();
    }
    
    /**
     * Chooses the list source. With the custom_contact_list config true, the in-app sheet is used
     * and the lock receiver stays registered. Otherwise the lock receiver is unregistered and the
     * system picker opens over phone data rows, so the returned URI points at one phone entry.
     */
    private void pickContact() {
        if((boolean) settings.getConfigValue("custom_contact_list", false)) {
            showContactDialog();
            return;
        }
        unregisterLockReceiver();
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        pickContactLauncher.launch(intent);
        
    }
    
    /**
     * Rebuilds the cache from the contact_list preference, a JSON array of objects with name,
     * phone and photo keys as written by saveContacts. It does nothing when the preference is
     * absent or the cache already holds entries. A malformed entry or missing key throws
     * JSONException, which empties the cache and deletes the preference instead of keeping a
     * partial list.
     */
    private void loadSavedContacts(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int hasReadContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if(hasReadContactsPermission == PackageManager.PERMISSION_GRANTED){
                String listContactsFromPref = (String) settings.getPrefs().getString("contact_list", null);
                if(listContactsFromPref != null && (contacts == null || contacts.isEmpty())){
                    try{
                        JSONArray savedContacts = new JSONArray(listContactsFromPref);
                        for(int i=0; i<savedContacts.length(); i++){
                            JSONObject entry = savedContacts.getJSONObject(i);
                            // Each Contact uses its phone as id, matching ContactLoader, which
                            // also keys contacts by number.
                            contacts.add(new Contact().setId(entry.getString("phone"))
                                .setName(entry.getString("name")).setPhone(entry.getString("phone"))
                                .setPhoto(entry.getString("photo")));
                        }
                    }catch(JSONException e){
                        contacts.clear();
                        settings.getPrefs().edit().remove("contact_list").apply();
                    }
                }
            } else{
                // Without READ_CONTACTS on M and later, both the cache and the stored list are
                // discarded, so a revoked permission also removes the copied contacts at the next
                // create, restart or resume.
                contacts.clear();
                settings.getPrefs().edit().remove("contact_list").apply();
            }
        } else{
            // Before M, permissions are granted at install, so the stored list is read without a
            // runtime check.
            String listContactsFromPref = (String) settings.getPrefs().getString("contact_list", null);
            if(listContactsFromPref != null && (contacts == null || contacts.isEmpty())){
                try{
                    JSONArray savedContacts = new JSONArray(listContactsFromPref);
                    for(int i=0; i<savedContacts.length(); i++){
                        JSONObject entry = savedContacts.getJSONObject(i);
                        contacts.add(new Contact().setId(entry.getString("phone"))
                            .setName(entry.getString("name")).setPhone(entry.getString("phone"))
                            .setPhoto(entry.getString("photo")));
                    }
                }catch(JSONException e){
                    contacts.clear();
                    settings.getPrefs().edit().remove("contact_list").apply();
                }
            }
        }
    }
    
    /**
     * Last formatting step before a number reaches the listener; with the flag off, the number is
     * returned as given.
     */
    private String formatNumber(String number){
        if(formatPhoneNumbers)
            return settings.normalizePhone(number);
        return number;
    }
    
    /**
     * Unregisters the lock receiver first. On M and later without READ_CONTACTS, it shows a
     * non-cancelable dialog whose HTML message can hold tappable links. The button labelled next
     * starts the system permission request, handled by permissionLauncher, and the one labelled
     * cancel just closes. With the permission already held, or before M, it goes straight to
     * pickContact.
     */
    private void requestContactPermission(){
        unregisterLockReceiver();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            String message = permissionMessages.getMessages();
            View titleViewLayout = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView titleView = titleViewLayout.findViewById(R.id.message);
            titleView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
            titleView.setOnTouchListener(createLinkClickListener(titleView));
            new ThemedDialogBuilder(context)
                .setCancelable(false)
                .setTitleRes(R.string.permission_request)
                .setCustomTitleView(titleViewLayout)
                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {})
                .setNegativeButtonRes(R.string.next, (dialog, which) -> permissionLauncher.launch(android.Manifest.permission.READ_CONTACTS))
                .show();
            return;
        }
        pickContact();
    }
    
    
    /**
     * Serializes name, phone and photo per contact, storing an empty string for a missing photo so
     * that getString("photo") in loadSavedContacts finds a value. The whole preference is replaced
     * with the new array.
     */
    private void saveContacts(ArrayList list) throws JSONException {
        JSONArray array = new JSONArray();
        for(int i=0; i<list.size(); i++){
            array.put(
                new JSONObject()
                .put("name", ((Contact)list.get(i)).getName())
                .put("phone", ((Contact)list.get(i)).getPhone())
                .put("photo", ((Contact)list.get(i)).getPhoto() != null ? ((Contact)list.get(i)).getPhoto() : "")
            );
        }
        settings.getPrefs().edit().putString("contact_list", array.toString()).apply();
    }
    
    /** Create the link click listener */
    private View.OnTouchListener createLinkClickListener(TextView textView) {
        // Maps a touch to the character offset under it via settings.charOffsetForPoint and looks
        // up URLSpans there. The text must be Spanned, which holds for the Html.fromHtml output
        // both permission dialogs set. A touch on a link returns false, so the TextView's own
        // handling still runs; a touch elsewhere returns true and is consumed.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Extract position of the actual tapped text
                CharSequence text = ((TextView)textView).getText();
                int off = settings.charOffsetForPoint(((TextView)textView), motionEvent.getX(),
                    motionEvent.getY());
                // Convert position into clicked span
                URLSpan[] link = ((Spanned)text).getSpans(off, off, URLSpan.class);
                //Has the user actually tapped a link?
                if(link.length > 0){
                    // "tos" and "privacy-policy" open in-app sheets whose agree and disagree
                    // handlers do nothing, so they only display the text. Every other URL goes to
                    // settings.openLink.
                    if(link[0].getURL().equals("tos")){
                        new TermsBottomSheet(ContactPickerActivity.this, true)
                            .setListener(new TermsBottomSheet.TermsListener(){
                                @Override
                                public void onAgree(){
                                }
                                @Override
                                public void onDisagree(){
                                }
                            }).show();
                    } else if(link[0].getURL().equals("privacy-policy")){
                        new PrivacyPolicyDialog(ContactPickerActivity.this, true)
                            .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener(){
                                @Override
                                public void onAgree(){
                                }
                                @Override
                                public void onDisagree(){
                                }
                            }).show();
                    } else {
                        //Forward other URLs to the URL handler
                        settings.openLink(link[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }
    
    /**
     * Both entry points store the listener and start the permission flow; the selected number
     * arrives later, asynchronously, through listener.onContactSelected.
     */
    public void openPickerForField(EditText field, ContactSelectListener listener){
        this.listener = listener;
        requestContactPermission();
    }
    
    public void openPicker(ContactSelectListener listener){
        this.listener = listener;
        requestContactPermission();
    }
    
    /**
     * The launchers are registered here because registerForActivityResult must be called before
     * the activity is started. The cache is created empty before the first loadSavedContacts call,
     * which onResume repeats right after without adding duplicates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        permissionMessages = settings.getPermissions().getContacts();
        contacts = new ArrayList();
        pickContactLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == Activity.RESULT_OK && listener != null) {
                    Intent intent = result.getData();
                    if(intent != null) {
                        Uri uri = intent.getData();
                        if(uri != null) {
                            // The picker returns a phone data row URI, so its last segment is that
                            // row's _ID, which the query below uses to select exactly that row.
                            String id = uri.getLastPathSegment();
                            Cursor cursor = getContentResolver()
                                .query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                                    new String[] {
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.Data.DISPLAY_NAME,
                                        ContactsContract.Data.PHOTO_URI
                                    }, 
                                    ContactsContract.Data._ID + "=?", new String[]{id}, null);
                            if(cursor != null) {
                                if(cursor.getCount() > 0){
                                    cursor.moveToFirst();
                                    // The number is stripped by normalizePhone here and then
                                    // passed through formatNumber before reaching the listener.
                                    // The listener also gets the display name and the photo URI,
                                    // which can be null for a contact without a photo.
                                    String phoneNumber = normalizePhone(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                                    String pictureUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI));
                                    listener.onContactSelected(formatNumber(phoneNumber), name, pictureUri);
                                }
                                cursor.close();
                            }
                        }
                    }
                }
            });
        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if(isGranted){
                    pickContact();
                } else {
                    // An empty denied message means no dialog is shown at all.
                    String message = permissionMessages.getDeniedMessage();
                    if(!message.isEmpty()){
                        View titleViewLayout = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView titleView = titleViewLayout.findViewById(R.id.message);
                        titleView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                        titleView.setOnTouchListener(createLinkClickListener(titleView));
                        new ThemedDialogBuilder(context)
                            .setCancelable(false)
                            .setTitleRes(R.string.permission_request)
                            .setCustomTitleView(titleViewLayout)
                            .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {})
                            .setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                                // Opens this app's details page in the system settings so the user
                                // can grant the permission by hand. NO_HISTORY and
                                // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and
                                // the recents list.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            })
                            .show();
                    }
                }
            });
        loadSavedContacts();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart and resume re-checks READ_CONTACTS, so a permission revoked in
        // settings while the app was away clears the cache.
        loadSavedContacts();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        loadSavedContacts();
    }
    
    /**
     * Used directly and as ContactLoader's formatPhone. For example, "+62 812-3456-7890" becomes
     * "6281234567890" before settings.normalizePhone is applied, if the flag is on. An empty
     * string is returned unchanged, and a null number throws NullPointerException at isEmpty.
     */
    public String normalizePhone(String number) {
        // keep only digits and dots
        if(!number.isEmpty()) {
            number = number.replaceAll("[^\\d.]", "");
            if(formatPhoneNumbers){
                number = settings.normalizePhone(number);
            }
        } 
        return number;
    }
    
    /**
     * Moves the cursor to the end only when the field has focus. For example, after setting "0812"
     * the selection becomes 4, so typing continues after the number.
     */
    public void setFieldText(EditText field, String newNumber) {
        field.setText(newNumber);
        if(field.isFocused()){
            field.setSelection(newNumber.length());
        }
    }

    public void setFormatPhoneNumbers(boolean formatPhoneNumbers){
        this.formatPhoneNumbers = formatPhoneNumbers;
    }
    
    /**
     * Scans the contacts provider off the main thread and reports back on it through
     * onPostExecute; it holds the Context for the task's lifetime.
     */
    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private final Context context;
        private final LoadCallback callback;
        
        public ContactLoader(Context context, LoadCallback callback) {
            this.context = context;
            this.callback = callback;
        }
        
        /**
         * Walks every contact and, for those flagged with a phone number, queries their phone
         * rows. Each number goes through callback.formatPhone on this worker thread and is
         * deduplicated per contact only. For example, "0812 34" and "081234" under one contact
         * both become "081234" and yield one entry, but the same number under two contacts yields
         * two. Each distinct number becomes its own Contact sharing the contact's name and photo.
         */
        protected ArrayList<Contact> doInBackground(Void... params) {
            ArrayList<Contact> list = new ArrayList<>();
            
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor counts as zero rows, which skips the loop; the close at the end is
            // guarded the same way.
            if((cur != null ? cur.getCount() : 0) > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Data.PHOTO_URI));
                    if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                            null, 
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
                            new String[]{id}, null);
                        List<String> phones = new ArrayList<>();
                        if(pCur != null) {
                            while(pCur.moveToNext()) {
                                String phoneNo = callback.formatPhone(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                if(!phones.contains(phoneNo)){
                                    phones.add(phoneNo);
                                    list.add(new Contact().setId(phoneNo).setName(name).setPhone(phoneNo).setPhoto(photoUri));
                                }
                            }
                            pCur.close();
                        }
                    }
                }
            }
            if(cur != null) cur.close();
            return list;
        }
        
        /**
         * Sorts by name with String.compareTo, which is case-sensitive, so uppercase initials come
         * before lowercase ones. It then hands the list to the callback on the main thread.
         */
        protected void onPostExecute(ArrayList<Contact> list){
            super.onPostExecute(list);
            Collections.sort(list, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
            callback.onContactsLoaded(list);
        }
        
        /**
         * formatPhone is called from doInBackground, and onContactsLoaded from onPostExecute.
         */
        public interface LoadCallback {
            void onContactsLoaded(ArrayList<Contact> list);
            String formatPhone(String phone);
        }
    }
    
    /**
     * From the custom sheet only phone is filled, with name and photo null; the system picker
     * supplies all three.
     */
    public interface ContactSelectListener {
        public void onContactSelected(String phone, String name, String photo);
    }
}
