/*
 * Room entity for one chat_user row, which links a chat id to an address and carries the
 * participant's name, active flag and admin flag. The unique index on chat_id plus address allows
 * at most one row per address in a chat, and getStatus presents the boolean active flag as ACTIVE
 * or LEFT without storing the enum.
 */
package data;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

/**
 * A participant of a chat: the user's address (phone number in E.164), name, whether they are
 * still in the chat and whether they administer it. Stored in the table chat_user.
 */
@Entity(tableName = "chat_user", indices = {@Index(value = {"chat_id", "address"}, unique = true)})
public class ChatContact {

    // Not a column: getStatus derives it from active, with true giving ACTIVE and false giving
    // LEFT.
    public enum Status {
        ACTIVE, LEFT;

        public boolean isActive() {
            return this == ACTIVE;
        }
    }

    // Left at 0 on new objects, so Room assigns the row id on insert.
    @PrimaryKey(autoGenerate = true)
    private long id;

    @ColumnInfo(name = "chat_id")
    private long chatId;

    private String address;

    private String name;

    // Defaults to true, so both constructors give an active participant.
    private boolean active = true;

    private boolean admin;

    // No-argument constructor for Room, which fills the fields through the setters.
    public ChatContact() {
    }

    public ChatContact(long chatId, String address, String name, boolean admin) {
        this.chatId = chatId;
        this.address = address;
        this.name = name;
        this.admin = admin;
    }

    public Status getStatus() {
        return active ? Status.ACTIVE : Status.LEFT;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
