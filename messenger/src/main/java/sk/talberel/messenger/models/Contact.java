/*
 * Represents a phone contact with its name, number, invite, registration and mute flags, its
 * messenger apps, and a photo loaded on demand. The photo chain is lazy and cached: getPhotoUri
 * builds a contacts URI from the id, getPhoto decodes the photo from it once, and getCircularPhoto
 * rounds that cached photo through Helper. unsetPhoto clears all three, so the next call loads the
 * photo again. Static helpers convert lists of contacts to JSON arrays and back, and
 * fromContactEntity rebuilds a contact from its stored row.
 */
package sk.talberel.messenger.models;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.room.ContactEntity;

public class Contact implements Serializable {
    // Contact Id
    private Integer id;
    // Contact Name
    private String name;
    // Contact Photo
    private Uri photoUri;
    /**
     * Caches for getPhoto and getCircularPhoto. Null means not yet loaded, or that the last load
     * found nothing.
     */
    private Bitmap photo;
    private Bitmap circularPhoto;
    // Contact Phone Number
    private String phoneNumber;
    // Invite sent
    private int inviteSent = 0;
    // Is registered
    private int isRegistered = 0;
    // Is muted
    private int isMuted = 0;
    // Contacts App
    private ArrayList<App> apps = new ArrayList<>();
    // Most Used App
    private App mostUsedApp;
    // Position
    private int position;

    // Empty Constructor
    public Contact(){

    }

    // Constructor with ID
    public Contact(int id, String name, Uri photoUri, String phoneNumber, int inviteSent, int isRegistered, int isMuted) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
        this.phoneNumber = phoneNumber;
        this.inviteSent = inviteSent;
        this.isRegistered = isRegistered;
        this.isMuted = isMuted;
    }

    public Contact(int id, String name, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Used by parse. The photo and all flags keep their default values.
     */
    public Contact(int id, String name, String phoneNumber, int position, App mostUsedApp) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.position = position;
        this.mostUsedApp = mostUsedApp;
    }

    public Bitmap getPhoto(boolean highRes) {
        // Opens the stream only while nothing is cached, so the highRes flag matters only on the
        // first successful load. A contact without a photo gives a null stream and is looked up
        // again on the next call.
        if(getPhotoUri() != null && photo == null) {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(AndroidApp.getContext().getContentResolver(), photoUri, highRes);
            if(inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }

        return photo;
    }

    public void setPhotoUri(Uri photoUri) { this.photoUri = photoUri; }
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    /**
     * Built from the id when no URI is set, so the id must be set first. A null id is unboxed here
     * and throws NullPointerException.
     */
    public Uri getPhotoUri() {
        if(photoUri == null) {
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.id);
        }

        return photoUri;
    }

    /**
     * Clears both bitmaps and the URI, so the next getPhoto rebuilds the URI from the id and
     * decodes the photo again.
     */
    public void unsetPhoto() {
        setPhoto(null);
        setPhotoUri(null);
        setCircularPhoto(null);
    }

    /**
     * Writes only id, name, phone number and position. The photo, the flags and the apps are left
     * out.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", this.id);
        jsonObject.put("name", this.name);
        jsonObject.put("phone_number", this.phoneNumber);
        jsonObject.put("position", this.position);

        return jsonObject;
    }

    public static JSONArray toJSONArray(ArrayList<Contact> contacts) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (Contact contact : contacts) {
            jsonArray.put(contact.toJSONObject());
        }

        return jsonArray;
    }

    /**
     * Every key is required, including the nested app object. A missing key throws JSONException.
     */
    public static Contact parse(JSONObject jsonObject) throws JSONException {
        return new Contact(
            jsonObject.getInt("id"),
            jsonObject.getString("name"),
            jsonObject.getString("phone_number"),
            jsonObject.getInt("position"),
            App.parse(jsonObject.getJSONObject("app"))
        );
    }

    public static ArrayList<Contact> parseArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Contact> contacts = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is read as a string and parsed again, so entries stored as JSON text
            // are accepted.
            contacts.add(parse(new JSONObject(jsonArray.getString(i))));
        }

        return contacts;
    }

    /**
     * Position and most used app are not read here, so they keep their default values.
     */
    public static Contact fromContactEntity(ContactEntity contactEntity) {
        return new Contact(
                contactEntity.getId(),
                contactEntity.getName(),
                Uri.parse(contactEntity.getPhotoUri()),
                contactEntity.getPhoneNumber(),
                contactEntity.getInviteSent(),
                contactEntity.getIsRegistered(),
                contactEntity.getIsMuted()
        );
    }

    @Override
    public boolean equals(Object contact) {
        // Two contacts are equal when their ids are equal. Name, number and photo are ignored.
        if (contact instanceof Contact) {
            return ((Contact) contact).getId().equals(this.id);
        }

        return false;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
    }

    public Bitmap getCircularPhoto(Context context) {
        // Works from the cached photo, loading a low-resolution one first if none is cached. The
        // rounded bitmap is kept until unsetPhoto or setCircularPhoto replaces it.
        if(getPhoto(false) != null && circularPhoto == null) {
            circularPhoto = Helper.getCircularPhoto(context, photo);
        }

        return circularPhoto;
    }

    public void setCircularPhoto(Bitmap circularPhoto) {
        this.circularPhoto = circularPhoto;
    }

    public ArrayList<App> getApps() {
        return apps;
    }

    public Integer getId() {
        return id;
    }

    public int getIsRegistered() {
        return isRegistered;
    }

    public int getInviteSent() {
        return inviteSent;
    }

    /**
     * The integer flags isRegistered, inviteSent and isMuted count as true only when they equal 1.
     */
    public Boolean isRegistered() {
        return isRegistered == 1;
    }

    public void setRegistered(int isRegistered) {
        this.isRegistered = isRegistered;
    }

    public boolean isInviteSent() {
        return inviteSent == 1;
    }

    public void setInviteSent(int inviteSent) {
        this.inviteSent = inviteSent;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public boolean isMuted() {
        return isMuted == 1;
    }

    public void setIsMuted(int isMuted) {
        this.isMuted = isMuted;
    }

    public App getMostUsedApp() {
        return mostUsedApp;
    }

    public void setMostUsedApp(App mostUsedApp) {
        this.mostUsedApp = mostUsedApp;
    }

    public int getPosition() {
        return position;
    }

    public String phoneNumber() {
        return phoneNumber;
    }

    /**
     * How the messenger knows the contact: the number of a registered user, else null.
     */
    public String messengerId() {
        return isRegistered == 1 ? phoneNumber : null;
    }
}
