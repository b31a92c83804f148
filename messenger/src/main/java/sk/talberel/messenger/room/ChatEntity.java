/*
 * Room entity for the chat table, plus conversion to and from the Chat model. The constructor
 * taking a Chat copies its stored fields for a save. toChat rebuilds a model from a row. Both
 * directions turn a null ringtone into "", so the column never holds null.
 */
package sk.talberel.messenger.room;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import sk.talberel.messenger.models.Chat;

/**
 * One stored chat: a conversation with one address, or a group chat (no address) with a name and
 * the server's id of the group. Its participants are data.ChatContact rows.
 */
@Entity(tableName = "chat", indices = {@Index(value = "address", unique = true)})
public class ChatEntity {

    // An id of 0 on insert lets SQLite assign the next id; ChatDao.findOrCreate stores the
    // returned value here.
    @PrimaryKey(autoGenerate = true)
    private long id;

    // Unique index: only one chat per address. SQLite treats nulls as distinct, so any number of
    // group chats without an address can coexist.
    private String address;

    private String name;

    @ColumnInfo(name = "server_id")
    private int serverId;

    // "" is the default notification sound
    @ColumnInfo(name = "ringtone_uri")
    private String ringtoneUri = "";

    public ChatEntity() {
    }

    // Chat.setAddress has already normalised the address, so the value stored here is in the same
    // form that messages use.
    public ChatEntity(Chat chat) {
        this.id = chat.getId();
        this.address = chat.getAddress();
        this.name = chat.getName();
        this.serverId = chat.getServerId();
        this.ringtoneUri = chat.getRingtoneUri();
    }

    public Chat toChat() {
        Chat chat = new Chat();
        chat.setId(id);
        // Chat.setAddress normalises the address and looks up its contact. Skipping it for a group
        // leaves the chat's address null and its ContactInfo empty.
        if (address != null)
            chat.setAddress(address);
        chat.setName(name);
        chat.setServerId(serverId);
        chat.setRingtoneUri(ringtoneUri);
        return chat;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        // Keeps the ringtone_uri column non-null; "" stands for the default sound.
        this.ringtoneUri = ringtoneUri == null ? "" : ringtoneUri;
    }
}
