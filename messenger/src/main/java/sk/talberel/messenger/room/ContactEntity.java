/*
 * Room entity for the contact table. Room builds rows through the constructor, whose parameter
 * names match the fields, and reads them through the getters; nothing can change a contact after
 * it is built.
 */
package sk.talberel.messenger.room;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A stored contact; the id is the device contact's id, and the flags are 0 or 1.
 */
@Entity(tableName = "contact")
public class ContactEntity {
    @PrimaryKey
    private int id;

    private String name;

    @ColumnInfo(name = "photo_uri")
    private String photoUri;

    /**
     * ContactDao.getContactByAddress matches this column exactly, so it must be stored in the same
     * form as the address being queried.
     */
    @ColumnInfo(name = "phone_number")
    private String phoneNumber;

    @ColumnInfo(name = "invite_sent")
    private int inviteSent;

    @ColumnInfo(name = "is_registered")
    private int isRegistered;

    @ColumnInfo(name = "is_muted")
    private int isMuted;

    /**
     * With no setters, Room uses this constructor when it reads rows, pairing each parameter with
     * the field of the same name.
     */
    public ContactEntity(int id, String name, String photoUri, String phoneNumber, int inviteSent, int isRegistered, int isMuted) {
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
        this.phoneNumber = phoneNumber;
        this.inviteSent = inviteSent;
        this.isRegistered = isRegistered;
        this.isMuted = isMuted;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getInviteSent() {
        return inviteSent;
    }

    public int getIsRegistered() {
        return isRegistered;
    }

    public int getIsMuted() {
        return isMuted;
    }
}
