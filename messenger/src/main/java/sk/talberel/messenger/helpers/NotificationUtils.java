/*
 * Builds and posts the app's notifications and, on Android O and newer, registers the notification
 * channel groups and channels they are posted to. createGroupsAndChannels makes the two groups,
 * one channel per sticker key, the "default" sound channel and the default and muted channels, so
 * it has to run before any post on those versions. createMessageNotification picks the channel,
 * style and sound from the sender's mute state and the message's sticker, and takes its
 * notification id from the sender's digits. The local, new-sticker and friend-registered
 * notifications all use the default channel and id 0, so each replaces whichever of them is
 * showing. Pre-O builds take sound and vibration from builder defaults instead of channels.
 */
package sk.talberel.messenger.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.ContactDetailActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.Sticker;

/**
 * Notification utils
 */
public class NotificationUtils {
    private final static String DEFAULT_GROUP_ID = "default_group";
    private final static String STICKERS_GROUP_ID = "stickers_group";
    private final static String DEFAULT_CHANNEL_ID = "default_channel";
    private final static String DEFAULT_NAME = "Default";
    /**
     * Fallback message-notification id; intValue() keeps its low 32 bits, so it posts as
     * -727379969.
     */
    public final static Long NOTIFICATION_DEFAULT_ID = 999999999999L;
    // silent (muted) channel
    private final static String MUTED_CHANNEL_ID = "default_channel_muted";
    private final static String MUTED_CHANNEL_NAME = "Muted";

    /**
     * Posts one notification per incoming message, titled with the contact's name or, if that is
     * empty, the sender address.
     */
    public static void createMessageNotification(ContactInfo contact, ChatMessage message) {
        // check for notifications enabled
        if (!AppPreferences.getInstance().getBoolean("notifications", true)) {
            return;
        }

        Context context = AndroidApp.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        ArrayList<String> mutedNumbers = Helper.getMutedAddresses();
        Sticker sticker = message.getSticker();
        NotificationCompat.Builder notificationBuilder;

        Intent intent = new Intent(context, ChatActivity.class);

        // While verification is on screen, a message whose address equals the app name marks the
        // code as received, and the chat opens with the code-entry fragment.
        if (VerificationActivity.isActive && message.getAddress().equals(context.getString(R.string.app_name))) {
            AppPreferences pref = AppPreferences.getInstance();
            pref.setBoolean("verification_sms_received", true);

            intent.putExtra("fragment_enter_code", true);
        }
        intent.putExtra("address", message.getAddress());
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // adds the back stack
        stackBuilder.addParentStack(ChatActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);

        // The request code follows the address, so each sender's notification keeps its own
        // PendingIntent and opens that sender's chat; a sender's newer message updates its extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(message.getAddress().hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mutedNumbers.contains(message.getAddress())) {
                notificationChannelId = MUTED_CHANNEL_ID;
            } else {
                // On O and newer the channel id is the sticker key, so a sticker message plays the
                // sound given to that sticker's channel.
                notificationChannelId = sticker == null ? DEFAULT_CHANNEL_ID : sticker.getKey();
            }
        } else {
            // Channels do not exist before O, so the id there is only a builder argument.
            notificationChannelId = DEFAULT_CHANNEL_ID;
        }

        notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(TextUtils.isEmpty(contact.getName()) ? message.getAddress() : contact.getName())
                .setContentText(message.getCleanBody())
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        // Plain text messages expand to their full body; sticker messages instead show the sticker
        // image as a big picture.
        if (sticker == null) {
            // default sound
            // Use BigTextStyle to display full message
            notificationBuilder
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message.getCleanBody())
                    );

            // set notification defaults if needed
            if (mutedNumbers.contains(message.getAddress())) {
                // muted
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            } else {
                // not muted
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            // show large icon
            notificationBuilder
                    .setLargeIcon(Helper.createNotificationLargeIcon(sticker.getImageFile()));

            // create large picture style
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(Helper.createNotificationBigPicture(sticker.getImageFile()))
                    .bigLargeIcon(null)
                    .setSummaryText(message.getCleanBody())
            );

            // The "default" sticker key uses no sticker sound, like a muted sender.
            if (mutedNumbers.contains(message.getAddress()) || sticker.getKey().equals("default")) {
                // muted or default sticker
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            } else {
                // not muted
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Play sticker sound if pre Oreo
                    sticker.getSoundFile().start();
                }
            }
        }

        // add channel on Oreo and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Replaces the defaults chosen above; on O and newer, sound comes from the channel,
            // not from builder defaults.
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            NotificationChannel notificationChannel;
            if (mutedNumbers.contains(message.getAddress())) {
                // use muted channel
                notificationChannel = notificationManager.getNotificationChannel(MUTED_CHANNEL_ID);
            } else {
                // use channel by sticker
                if (sticker == null) {
                    notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                } else {
                    // The "default" sticker is looked up under DEFAULT_CHANNEL_ID here, although
                    // the builder above received the "default" id.
                    if (sticker.getKey().equals("default")) {
                        notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                    } else {
                        notificationChannel = notificationManager.getNotificationChannel(sticker.getKey());
                    }
                }
            }
            // Registers again a channel fetched from the manager, so createGroupsAndChannels must
            // already have created it.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Long notificationId;
        try {
            // All non-digits are stripped, so one sender keeps replacing its own notification;
            // e.g. "+1 555-0100" gives 15550100, while a name with no digits, or more than 19
            // digits, throws and falls back to the default id.
            notificationId = Long.parseLong(message.getAddress().replaceAll("[^\\d]", ""));
        } catch (NumberFormatException e) {
            // use default id
            notificationId = NOTIFICATION_DEFAULT_ID;
        }

        // build notification
        Notification notification = notificationBuilder.build();

        // Ids above the int range keep only their low 32 bits, so two numbers can map to the same
        // id.
        notificationManager.notify(notificationId.intValue(), notification);
    }

    /**
     * Posts a notification that opens the chat list with the show_unlock_feature extra set.
     */
    public static void createLocalNotification(Context context, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        Intent intent = new Intent(context, ChatListActivity.class);
        // send flag with intent, that we want to show unlock feature dialog
        intent.putExtra("show_unlock_feature", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // adds the back stack
        stackBuilder.addParentStack(ChatListActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of the
        // PendingIntent created here.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message));

        // add channel on Oreo and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Id 0 is shared with the sticker and friend notifications, so this replaces any of them
        // that is showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Announces new stickers and opens the sticker screen.
     */
    public static void createNewStickersNotification(String title, String message) {
        Context context = AndroidApp.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // set stickers downloaded false, new ones is available
        AppPreferences pref = AppPreferences.getInstance();
        // Cleared before the notification is posted, so the downloaded flag is off as soon as new
        // stickers are announced.
        pref.setBoolean("stickers_downloaded", false);

        Intent intent = new Intent(context, StickersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // adds the back stack
        stackBuilder.addParentStack(StickersActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // One bitmap serves as both the large icon and the source of the big picture;
        // bigLargeIcon(null) hides the large icon while expanded.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_stickers_badge);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLargeIcon(bitmap)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(Helper.createNotificationBigPicture(bitmap))
                                .bigLargeIcon(null)
                                .setSummaryText(message));

        // add channel on Oreo and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create notification
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Announces that a contact has registered and opens that contact's detail screen marked as
     * registered.
     */
    public static void createNewFriendRegisteredNotification(String title, String template, String address) {
        Context context = AndroidApp.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // check for contact name by address
        Contact contact = Helper.getContactByPhoneNumber(address);
        // A missing contact and an empty name both fall back to the address, so name is never null
        // when address is not.
        String name = contact == null || TextUtils.isEmpty(contact.getName()) ? address : contact.getName();
        // Every "%s" in the template gets the contact name as plain text, or the raw address when
        // no contact matches or it has no name.
        String body = template.replace("%s", name);

        Intent intent = new Intent(context, ContactDetailActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("contact_is_registered", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // adds the back stack
        stackBuilder.addParentStack(ContactDetailActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body));

        // add channel on Oreo and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Does nothing below O. Otherwise each group and channel is created only when absent, because
     * a channel's sound and importance cannot be changed after creation.
     */
    public static void createGroupsAndChannels(JSONArray stickersJson) {
        // check for API 26 and higher
        // in other case do nothing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AndroidApp.getContext();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return;
            }

            List<NotificationChannelGroup> notificationChannelGroups = notificationManager.getNotificationChannelGroups();
            // Groups are created only when none exist at all; the list returned by the manager is
            // filled and passed back as the set to create.
            if (notificationChannelGroups.size() == 0) {
                // notification groups does not exists
                // Group for default channel and muted channel
                notificationChannelGroups.add(new NotificationChannelGroup(DEFAULT_GROUP_ID, DEFAULT_NAME));
                // Group for sticker channels
                notificationChannelGroups.add(new NotificationChannelGroup(STICKERS_GROUP_ID, context.getText(R.string.live_stickers)));
                notificationManager.createNotificationChannelGroups(notificationChannelGroups);
            }

            // lets create a notification channels
            ArrayList<Sticker> stickers = new ArrayList<>();
            try {
                // On a JSON error the list stays empty, so only the built-in channels below are
                // created.
                stickers = Sticker.parseArray(stickersJson);
            } catch (JSONException e) {
                // we have no stickers, but init them for further use
            }

            // first find for channels, that not exists
            for (Sticker sticker : stickers) {
                // A key already registered is skipped, so an updated name or sound for an existing
                // sticker does not reach its channel.
                if (notificationManager.getNotificationChannel(sticker.getKey()) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(sticker.getKey(), sticker.getName(), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setGroup(STICKERS_GROUP_ID);
                    // Pattern in milliseconds: no delay, vibrate 250, pause 250, vibrate 250.
                    notificationChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    // Each sticker channel plays that sticker's sound file, which is how sticker
                    // sounds work on O and newer.
                    notificationChannel.setSound(sticker.getSoundFileUri(), audioAttributes);

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // at the end create default sound channel, if not exists
            if (notificationManager.getNotificationChannel("default") == null) {
                // Sits in the stickers group with the system default sound; its id matches the
                // "default" sticker key.
                NotificationChannel notificationChannel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setGroup(STICKERS_GROUP_ID);
                notificationChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // and our default channel
            if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                // Every non-muted message without a sticker, and each local, sticker and friend
                // notification, is posted here.
                NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setGroup(DEFAULT_GROUP_ID);
                notificationChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // and our default muted channel
            if (notificationManager.getNotificationChannel(MUTED_CHANNEL_ID) == null) {
                // create muted channel
                NotificationChannel notificationChannel = new NotificationChannel(MUTED_CHANNEL_ID, MUTED_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                // Keeps lights and vibration but sets no sound, on top of the low importance.
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setGroup(DEFAULT_GROUP_ID);
                notificationChannel.setVibrationPattern(new long[]{0, 250, 250, 250});

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
