package sk.talberel.messenger.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import sk.talberel.messenger.helpers.Helper;

/**
 * What the app shows of the person behind an address: name, email and photo, looked up in the
 * device's contacts (or the owner's own profile for the drawer header).
 */
public class ContactInfo {
    private int id;
    private String address;
    private String name;
    private String email;
    private Bitmap photo;
    private Bitmap circularPhoto;
    private Uri photoUri;

    public ContactInfo() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return address;
    }

    /**
     * Never null: callers test the name with isEmpty.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        this.circularPhoto = null;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public Bitmap getCircularPhoto(Context context) {
        if (photo != null && circularPhoto == null) {
            circularPhoto = Helper.getCircularPhoto(context, photo);
        }

        return circularPhoto;
    }
}
