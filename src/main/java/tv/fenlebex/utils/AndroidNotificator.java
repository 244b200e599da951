/*
 * Turns program reminders into timed Android notifications. Event-bus callbacks build
 * SerializableNotification entries keyed "REMINDER_" plus the program id in a static map, and
 * rescheduleAlarms then drops expired entries and sets one RTC_WAKEUP alarm per remaining entry,
 * recording each key in scheduledIds so cancelAllAlarms can cancel it later. When an alarm fires,
 * onReceive rebuilds the notification from the intent bundle, adds a play-on-phone action plus up
 * to three Chromecast and three STB actions on a background task, and passes it to
 * displayNotification, which fetches and scales an image before posting. All state is static, and
 * the alarm helpers read the context that initialize stores.
 */
package tv.fenlebex.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tv.fenlebex.broadcast.NotificationActionReceiver;
import tv.fenlebex.broadcast.StartChannelPlayoutOnOtherDeviceAction;
import tv.fenlebex.broadcast.StartChannelPlayoutOnPhoneAction;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.ReminderEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class AndroidNotificator extends BroadcastReceiver implements EventListener {

    /**
     * Notifications waiting to be shown, keyed by notification key. displayNotification removes an
     * entry once it is shown, and login or resume replaces the whole map, so a key still present
     * means its notification has not been displayed yet.
     */
    private static HashMap<String, SerializableNotification> scheduledNotifications;
    /**
     * Keys whose alarms rescheduleAlarms has set. cancelAllAlarms walks this list and then empties
     * it; cancelAlarm for a single key leaves the list unchanged.
     */
    private static ArrayList<String> scheduledIds = new ArrayList<String>();
    /**
     * Registered with the bus in initialize only when the device is not restricted, so restricted
     * devices never schedule reminders.
     */
    private static final EventType[] observedEvents = {
            EventType.REMINDER_ADDED,
            EventType.REMINDER_REMOVED,
            EventType.USER_LOGGED_IN,
            EventType.USER_LOGGED_OUT,
            EventType.APPLICATION_RESUMED
    };
    /**
     * Context from InitializationManager, set in initialize and used by every alarm and
     * PendingIntent helper; these helpers depend on initialize having run.
     */
    private static Context context;
    private static AndroidNotificator instance;

    /**
     * The instance and map are created only once, but each call re-reads the context and, on
     * unrestricted devices, repeats the bus registration.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new AndroidNotificator();
        }
        if (scheduledNotifications == null) {
            scheduledNotifications = new HashMap<String, SerializableNotification>();
        }
        boolean notificatorEnabled = !DeviceHelper.isRestricted();
        context = InitializationManager.getInstance().getContext();
        Logger.debug("AndroidNotificator", "Initializing, notificator is " + (notificatorEnabled ? "ENABLED" : "DISABLEd"));
        if (notificatorEnabled) {
            // register only if we should :/
            EventBus.getInstance().register(instance, AndroidNotificator.observedEvents);
        }
    }

    /**
     * The instance is assigned before initialize runs, so initialize keeps it and only sets up the
     * map, the context and the registration.
     */
    public static AndroidNotificator getInstance() {
        if (instance == null) {
            instance = new AndroidNotificator();
            initialize();
        }
        return instance;
    }

    /**
     * Removes the entry from the pending map first, even on restricted devices, then downloads the
     * image off the calling thread and builds and posts the notification in the callback.
     */
    private static void displayNotification(final DisplayNotification notification) {
        if (notification == null) {
            Logger.error("AndroidNotificator", "Cannot display notification: notification object == null");
            return;
        }
        // Locks on the class, the same monitor used by the synchronized static rescheduleAlarms
        // and the other map updates.
        synchronized (AndroidNotificator.class) {
            scheduledNotifications.remove(notification.getId());
        }
        if (DeviceHelper.isRestricted()) {
            Logger.info("AndroidNotificator", "Wont display notification: Notifications disabled on STB device!");
            return;
        }
        Logger.debug("AndroidNotificator", "Displaying notification " + notification.getText());
        new AsyncLibraryTask(new AsyncWork() {
                                 @Override
                                 public Object run() throws Exception {
                                     return this.downloadBitmap();
                                 }

                                 public Bitmap downloadBitmap() throws Exception {
                                     // Returns null when there is no link or when opening or
                                     // decoding fails; showNotification then falls back to the
                                     // theme's default image.
                                     if (notification.getBackgroundImageLink() != null) {
                                         try {
                                             InputStream stream = (new URL(MiddlewareUrlResolver.resolveImageUrl(notification.getBackgroundImageLink()))).openConnection().getInputStream();
                                             try {
                                                 return BitmapFactory.decodeStream(stream);
                                             }
                                             finally {
                                                 stream.close();
                                             }
                                         }
                                         catch (Exception e) {
                                             Logger.error("AndroidNotificator", e);
                                         }
                                     }
                                     return null;
                                 }
                             }, new ResponseCallback() {

            @Override
            public void onSuccess(Object responseObject) {
                this.showNotification((Bitmap) responseObject);
            }

            public void showNotification(Bitmap backgroundImage) {
                if (backgroundImage == null) {
                    backgroundImage = ThemeManager.getInstance().getBitmapDrawable(ImageConstants.DEFAULT_IMAGE).getBitmap();
                }
                Bitmap scaledBitmap = null;
                if (backgroundImage != null) {
                    // The shorter side becomes 290 and the aspect ratio is kept: a 580x290 image
                    // (ratio 2.0) scales to 580x290, and a 290x580 image (ratio 0.5) scales to
                    // 290x580.
                    float aspectRatio = (float) backgroundImage.getWidth() / (float) backgroundImage.getHeight();
                    int width = 290;
                    int height = 290;
                    if (aspectRatio > 1) {
                        width = (int) (height * aspectRatio);
                    } else {
                        height = (int) (width / aspectRatio);
                    }
                    scaledBitmap = Bitmap.createScaledBitmap(backgroundImage, width, height, false);
                }

                try {
                    Context context = InitializationManager.getInstance().getContext();
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    ArrayList<NotificationCompat.Action> actions = notification.getActions();
                    NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender();
                    // The actions go only into the wearable extender, which is then applied to the
                    // builder with extend.
                    for (NotificationCompat.Action action : actions) {
                        wearExtender.addAction(action);
                    }
                    if (scaledBitmap != null) {
                        wearExtender.setBackground(scaledBitmap);
                    }
                    NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(notification.getSmallIcon())
                            .setContentTitle(notification.getTitle())
                            .setLargeIcon(scaledBitmap)
                            .setContentText(notification.getText())
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setLights(4, 1500, 1500)
                            .setVibrate(new long[]{0, 500, 50, 300})
                            .setOnlyAlertOnce(false)
                            .setGroup(context.getResources().getString(R.string.app_name))
                            .extend(wearExtender);

                    // The content intent is optional; when set, tapping the notification fires it.
                    if (notification.getContentIntent() != null) {
                        notifBuilder.setContentIntent(notification.getContentIntent());
                    }

                    // The id is derived from the notification key, so reposting the same key
                    // replaces its earlier entry.
                    notificationManager.notify(notification.getId().hashCode(), notifBuilder.build());
                }
                catch (Exception e) {
                    Logger.error("AndroidNotificator", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.error("AndroidNotificator", throwable);
            }
        }).execute();
    }

    /**
     * Builds the same key scheduleReminder uses. The alarm is cancelled even when the map has no
     * such entry; no full reschedule follows.
     */
    private void cancelReminder(String programId) {
        String notificationKey = "REMINDER_" + programId;
        synchronized (AndroidNotificator.class) {
            if (scheduledNotifications != null && scheduledNotifications.containsKey(notificationKey)) {
                Logger.debug("AndroidNotificator", "Removing scheduled notification for reminder on program " + programId);
                scheduledNotifications.remove(notificationKey);
            }
        }
        cancelAlarm(notificationKey);
    }

    /**
     * Shows a notification immediately, without an alarm, under the key "PROGRAM_SWITCH_" plus the
     * program id; callers must handle the REST and login exceptions the device lookup can throw.
     */
    public void postSwitchToProgramNowNotification(Context context, Program program, Channel channel) throws RestApiException, NoUserLoggedInException {
        Logger.debug("AndroidNotificator", "postSwitchToProgramNowNotification called for program " + program.getTitle() + " on channel " + channel.getName());
        ArrayList<UserDevice> castAndStbList = new ArrayList<UserDevice>();
        ArrayList<UserDevice> filteredUserChromecasts = (ArrayList<UserDevice>) DeviceManager.getInstance().getDevicesByKind(DeviceType.STB.value() | DeviceType.ANDROID_STB.value() | DeviceType.CAST.value());
        ArrayList<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();

        int chromecastCount = 0;
        int stbCount = 0;

        // Keeps at most three Chromecast and three STB devices in list order; devices of any other
        // consumer type are skipped.
        for (UserDevice device : filteredUserChromecasts) {
            if (device.getConsumerType() == DeviceKind.CHROMECAST && chromecastCount < 3) {
                ++chromecastCount;
                castAndStbList.add(device);
            }
            else if (device.getConsumerType() == DeviceKind.STB && stbCount < 3) {
                ++stbCount;
                castAndStbList.add(device);
            }
        }

        // 1. create intent & action to play on phone
        Intent baseIntent = NotificationActionReceiver.createIntent(context);
        StartChannelPlayoutOnPhoneAction phoneAction = new StartChannelPlayoutOnPhoneAction(program.getChannelId());
        // This pending intent serves both as the phone action and as the notification's content
        // intent at the end of the method.
        PendingIntent phoneIntent = NotificationActionReceiver.createPendingIntent(context, phoneAction.putExtras(baseIntent));
        actions.add(new NotificationCompat.Action.Builder(R.drawable.common_full_open_on_phone, phoneAction.getText(), phoneIntent).build());

        // 2. create other actions with chromecasts
        if (castAndStbList.size() > 0) {
            for (UserDevice castDevice : castAndStbList) {
                Intent castAction = NotificationActionReceiver.createIntent(context);
                StartChannelPlayoutOnOtherDeviceAction chromecastAction = new StartChannelPlayoutOnOtherDeviceAction(program.getChannelId(), castDevice.getConsumerType(), castDevice.getId(), castDevice.getDescription());
                PendingIntent pendingCastActionIntent = NotificationActionReceiver.createPendingIntent(context, chromecastAction.putExtras(castAction));
                actions.add(castDevice.getConsumerType() == DeviceKind.CHROMECAST ? NotificationActionReceiver.createAction(R.drawable.chromecast, chromecastAction, pendingCastActionIntent) : NotificationActionReceiver.createAction(R.drawable.device_icon_stb, chromecastAction, pendingCastActionIntent));
            }
        }

        // Whole minutes until the program starts, truncated by integer division: a start 630000 ms
        // ahead gives 630000 / 1000 / 60 = 10. A value of zero or less picks the "now" text.
        long offsetMinutes = (program.getStartTime() - Clock.currentTimeMillis()) / 1000 / 60;
        String notificationTitle = ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId());
        String notificationText;
        if (offsetMinutes <= 0) {
            notificationText = LocalizationManager.getInstance().get(MessageKey.BEETV_ANDROID_NOTIFICATION_PROGRAM_NOW, String.class).replace("%CHANNEL_TITLE%", channel.getName());
        }
        else {
            notificationText = LocalizationManager.getInstance().get(MessageKey.BEETV_ANDROID_NOTIFICATION_PROGRAM, String.class).replace("%CHANNEL_TITLE%", channel.getName()).replaceAll("%OFFSET_MINUTES%", String.valueOf(offsetMinutes));
        }
        String img = MiddlewareUrlResolver.resolveImageUrl(program.getImageUrl());
        AndroidNotificator.displayNotification(new DisplayNotification("PROGRAM_SWITCH_" + program.getProgramId(), R.drawable.notification_icon_small, notificationTitle, notificationText, img, actions, phoneIntent));
    }

    /**
     * Only records the notification in the pending map; no alarm exists until rescheduleAlarms
     * runs.
     */
    private void scheduleReminder(Reminder reminder, Program program, Channel channel, boolean pending) throws RestApiException, NoUserLoggedInException {
        int reminderOffsetMinutes = UserManager.getInstance().getCurrentUser().getAutoReminderTime();
        // The user's auto-reminder time is in minutes: a start at 20:00 with an offset of 5 gives
        // a trigger at 19:55.
        long triggerMillis = reminder.getStart() - reminderOffsetMinutes * 60 * 1000;
        String notificationText;
        // If the trigger time has already passed, the "now" text is chosen. A reminder not yet
        // shown (just added, or still pending) moves its alarm to the program start; a shown one
        // is dropped by rescheduleAlarms once its trigger is earlier than the current time.
        if (triggerMillis <= Clock.currentTimeMillis()) {
            if (pending) {
                triggerMillis = reminder.getStart();
            }
            notificationText = LocalizationManager.getInstance().get(MessageKey.BEETV_ANDROID_NOTIFICATION_PROGRAM_NOW, String.class).replace("%CHANNEL_TITLE%", channel.getName());
        }
        else {
            notificationText = LocalizationManager.getInstance().get(MessageKey.BEETV_ANDROID_NOTIFICATION_PROGRAM, String.class).replace("%CHANNEL_TITLE%", channel.getName()).replaceAll("%OFFSET_MINUTES%", String.valueOf(reminderOffsetMinutes));
        }
        String img = MiddlewareUrlResolver.resolveImageUrl(program.getImageUrl());
        // The title goes through ParentalControl.maskIfLocked. The notification carries the
        // channel id, which onReceive later uses for its playout actions.
        SerializableNotification notification = new SerializableNotification("REMINDER_" + reminder.getProgramId(), R.drawable.notification_icon_small, ParentalControl.maskIfLocked(program.getTitle(), program, program.getChannelId()), notificationText, program.getChannelId(), triggerMillis, img);
        synchronized (AndroidNotificator.class) {
            // The map may still be null if initialize has not run, so it is created here.
            if (scheduledNotifications == null) {
                scheduledNotifications = new HashMap<String, SerializableNotification>();
            }
            scheduledNotifications.put(notification.getNotificationKey(), notification);
        }
    }

    /**
     * Rebuilds every alarm from the pending map: it cancels all recorded alarms, sorts entries by
     * trigger time, removes expired ones, and sets one alarm for each remaining entry. For
     * example, triggers at now+10 min, now-1 min and now+2 min sort to -1, +2, +10; the first is
     * removed and two alarms are set.
     */
    private static synchronized void rescheduleAlarms() {
        long currentTimestamp = Clock.currentTimeMillis();
        cancelAllAlarms();
        ArrayList<SerializableNotification> scheduledNotificationList = new ArrayList<SerializableNotification>(scheduledNotifications.values());
        SerializableNotification[] scheduledNotificationsArray = new SerializableNotification[scheduledNotificationList.size()];
        scheduledNotificationList.toArray(scheduledNotificationsArray);
        // sort array by notification timestamp and remove expired = less than current timestamp
        for (int i = 0; i < scheduledNotificationsArray.length - 1; i++) {
            for (int j = 0; j < scheduledNotificationsArray.length - i - 1; j++) {
                if (scheduledNotificationsArray[j].getTriggerTime() > scheduledNotificationsArray[j + 1].getTriggerTime()) {
                    SerializableNotification tmp = scheduledNotificationsArray[j];
                    scheduledNotificationsArray[j] = scheduledNotificationsArray[j + 1];
                    scheduledNotificationsArray[j + 1] = tmp;
                }
            }
        }
        ArrayList<String> expiredNotifications = new ArrayList<String>();
        // leave only valid, future notifications
        ArrayList<SerializableNotification> futureNotifications = new ArrayList<SerializableNotification>();
        if (scheduledNotificationsArray.length > 0) {
            for (SerializableNotification n : scheduledNotificationsArray) {
                Logger.debug("AndroidNotificator", "inspecting " + n.toString());
                // The comparison is strict, so a trigger exactly equal to the current time is
                // still scheduled.
                if (n.getTriggerTime() < currentTimestamp) {
                    expiredNotifications.add(n.getNotificationKey());
                }
                else {
                    futureNotifications.add(n);
                }
            }
        }
        // handle "current state" optimization, remove all expired alarms
        for (String key : expiredNotifications) {
            Logger.debug("AndroidNotificator", "Removing notification since it expired: " + scheduledNotifications.get(key).getText());
            scheduledNotifications.remove(key);
            cancelAlarm(key);
        }
        // re-schedule all valid notifications (cancel all alarms and create new ones)
        for (SerializableNotification notification : futureNotifications) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingAction = createNotificationIntent(notification.getNotificationKey(), notification);
            Long triggerAtMillis = notification.getTriggerTime();
            Logger.debug("AndroidNotificator", "Scheduling notification display (title: " + notification.getText() + ", triggered at " + LocalizationManager.getInstance().formatTime(new Date(triggerAtMillis)) + ")");
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingAction);
            // Recording the key lets the next cancelAllAlarms find this alarm.
            scheduledIds.add(notification.getNotificationKey());
        }
        Logger.debug("AndroidNotificator", String.format("Scheduled %d notifications", futureNotifications.size()));
    }

    /**
     * Uses the same component, action and request code as createNotificationIntent. PendingIntent
     * matching ignores extras, so this intent matches the alarm set for the same key. The request
     * code is the key's hashCode, so keys with equal hashes share a PendingIntent.
     */
    private static PendingIntent createCancelIntent(String notificationKey) {
        Intent intent = new Intent(context, AndroidNotificator.class);
        intent.setAction("tv.fenlebex.utils.AndroidNotificator.trigger");
        return PendingIntent.getBroadcast(context, notificationKey.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent createNotificationIntent(String notificationKey, SerializableNotification notification) {
        Intent intent = new Intent(context, AndroidNotificator.class);
        intent.setAction("tv.fenlebex.utils.AndroidNotificator.trigger");
        // The bundle carries the notification fields that onReceive restores with
        // SerializableNotification.fromBundle.
        intent.putExtra("bundle", notification.getExtras());
        return PendingIntent.getBroadcast(context, notificationKey.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Cancels every recorded alarm and empties the key list. The pending map is left as it is, so
     * after logout its entries remain until the next login or resume rebuilds it.
     */
    private static void cancelAllAlarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (scheduledIds != null && scheduledIds.size() > 0) {
            Logger.debug("AndroidNotificator", "Canceling all alarms...");
            for (int i = 0; i < scheduledIds.size(); ++i) {
                Logger.debug("AndroidNotificator", "Cancel notification alarm " + i);
                alarmManager.cancel(createCancelIntent(scheduledIds.get(i)));
            }
        }
        else {
            Logger.debug("AndroidNotificator", "No alarms to cancel...");
        }
        if (scheduledIds != null) {
            scheduledIds.clear();
        }
        else {
            scheduledIds = new ArrayList<String>();
        }
    }

    /**
     * Cancels one alarm by key without touching scheduledIds or the map.
     */
    private static void cancelAlarm(String notificationKey) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Logger.debug("AndroidNotificator", "Cancel notification alarm " + notificationKey);
        alarmManager.cancel(createCancelIntent(notificationKey));
    }

    // EventListener interface
    @Override
    public void onEvent(EventType eventName, Event event) {
        Logger.debug("AndroidNotificator", "onEventReceived: " + eventName);
        if (eventName == EventType.REMINDER_ADDED) {
            ReminderEvent reminderEvent = (ReminderEvent) event;
            try {
                Reminder reminder = ContentCategory.getInstance().getReminder(reminderEvent.getProgramId());
                Program program = ContentCategory.getInstance().getProgram(reminderEvent.getProgramId());
                Channel channel = ContentManager.getInstance().getChannel(reminderEvent.getChannelId());
                // pending is true for a newly added reminder, so if its trigger time has already
                // passed its alarm moves to the program start; rescheduleAlarms then sets all
                // alarms again, including this one.
                scheduleReminder(reminder, program, channel, true);
                rescheduleAlarms();
            }
            catch (Exception e) {
                Logger.error("AndroidNotificator", e);
            }
        }
        else if (eventName == EventType.REMINDER_REMOVED) {
            ReminderEvent reminderEvent = (ReminderEvent) event;
            try {
                // Removal cancels only this reminder's alarm and map entry; the other alarms are
                // left alone.
                cancelReminder(reminderEvent.getProgramId());
            }
            catch (Exception e) {
                Logger.error("AndroidNotificator", e);
            }
        }
        else if (eventName == EventType.USER_LOGGED_IN || eventName == EventType.APPLICATION_RESUMED) {
            try {
                // The old map is kept as "pending" to tell which reminders have not been shown
                // yet. A reminder whose key is still there keeps a past trigger moved to the
                // program start. One already shown (key gone) keeps its past trigger and is
                // dropped by rescheduleAlarms.
                cancelAllAlarms();
                HashMap<String, SerializableNotification> pending = scheduledNotifications;
                scheduledNotifications = new HashMap<String, SerializableNotification>();
                // The map is rebuilt from the full reminder list held by ContentCategory.
                ArrayList<Reminder> reminders = (ArrayList<Reminder>) ContentCategory.getInstance().getReminders();
                for (int i = 0; i < reminders.size(); i++) {
                    try {
                        Reminder reminder = reminders.get(i);
                        Program program = ContentCategory.getInstance().getProgram(reminder.getProgramId());
                        Channel channel = ContentManager.getInstance().getChannel(reminder.getChannelId());
                        // A failure for one reminder is logged and the remaining reminders are
                        // still scheduled.
                        scheduleReminder(reminder, program, channel, pending != null && pending.containsKey("REMINDER_" + reminder.getProgramId()));
                    }
                    catch (Exception e) {
                        Logger.error("AndroidNotificator", e);
                    }
                }
                rescheduleAlarms();
            }
            catch (Exception e) {
                Logger.error("AndroidNotificator", e);
            }
        }
        else if (eventName == EventType.USER_LOGGED_OUT) {
            // Logout only cancels alarms; the map entries are discarded at the next login or
            // resume.
            cancelAllAlarms();
        }
    }

    // AndroidNotificator is BroadcastReceiver since we need to handle intent filter actions
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.debug("AndroidNotificator", "Received intent: " + intent);
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("tv.fenlebex.utils.AndroidNotificator.trigger")) {
            SerializableNotification notification;
            try {
                notification = SerializableNotification.fromBundle(intent.getBundleExtra("bundle"));
            }
            catch (Exception e) {
                Logger.error("AndroidNotificator", "Cannot create notification from bundle", e);
                notification = null;
            }
            if (notification == null) {
                return;
            }
            // A final copy is needed so the anonymous work object can read it.
            final SerializableNotification pending = notification;
            Logger.debug("AndroidNotificator", "received my intent, checking current notifications to be displayed... " + pending);
            new AsyncLibraryTask(new AsyncWork() {
                                     @Override
                                     public Object run() throws Exception {
                                         return this.displayWithActions();
                                     }

                                     public Boolean displayWithActions() throws Exception {
                                         ArrayList<UserDevice> castAndStbList = new ArrayList<UserDevice>();
                                         ArrayList<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
                                         // 1. create our intent & notification action to show program on phone
                                         Intent baseIntent = NotificationActionReceiver.createIntent(context);
                                         StartChannelPlayoutOnPhoneAction phoneAction = new StartChannelPlayoutOnPhoneAction(pending.getChannelId());
                                         Intent baseIntentWithExtras = phoneAction.putExtras(baseIntent);
                                         PendingIntent currentActionIntent = NotificationActionReceiver.createPendingIntent(context, baseIntentWithExtras);
                                         actions.add(new NotificationCompat.Action.Builder(R.drawable.common_full_open_on_phone, phoneAction.getText(), currentActionIntent).build());

                                         // 2. create actions for other chromecast devices
                                         try {
                                             ArrayList<UserDevice> filteredUserChromecasts = (ArrayList<UserDevice>) DeviceManager.getInstance().getDevicesByKind(DeviceType.STB.value() | DeviceType.ANDROID_STB.value() | DeviceType.CAST.value());
                                             int chromecastCount = 0, stbCount = 0;
                                             // get up to 3 chromecast and 3 stb devices
                                             for (UserDevice device : filteredUserChromecasts) {
                                                 if (device.getConsumerType() == DeviceKind.CHROMECAST && chromecastCount < 3) {
                                                     ++chromecastCount;
                                                     castAndStbList.add(device);
                                                 }
                                                 else if (device.getConsumerType() == DeviceKind.STB && stbCount < 3) {
                                                     ++stbCount;
                                                     castAndStbList.add(device);
                                                 }
                                             }
                                         }
                                         catch (Exception e) {
                                             Logger.error("AndroidNotificator", e);
                                         }

                                         if (castAndStbList.size() > 0) {
                                             Logger.debug("AndroidNotificator", String.format("Displaying notification with actions directed to %d devices", castAndStbList.size()));
                                             // get actions directed to specific chromecast devices
                                             for (UserDevice castDevice : castAndStbList) {
                                                 Intent castAction = NotificationActionReceiver.createIntent(context);
                                                 StartChannelPlayoutOnOtherDeviceAction chromecastAction = new StartChannelPlayoutOnOtherDeviceAction(pending.getChannelId(), castDevice.getConsumerType(), castDevice.getId(), castDevice.getDescription());
                                                 Intent castActionWithExtras4Intent = chromecastAction.putExtras(castAction);
                                                 PendingIntent pendingCastActionIntent = NotificationActionReceiver.createPendingIntent(context, castActionWithExtras4Intent);
                                                 actions.add(castDevice.getConsumerType() == DeviceKind.CHROMECAST ? NotificationActionReceiver.createAction(R.drawable.chromecast, chromecastAction, pendingCastActionIntent) : NotificationActionReceiver.createAction(R.drawable.device_icon_stb, chromecastAction, pendingCastActionIntent));
                                             }
                                         }
                                         else {
                                             Logger.debug("AndroidNotificator", "Displaying notification without cast device actions");
                                         }
                                         // The phone playout intent is also the content intent, so
                                         // tapping the notification starts playback on the phone;
                                         // the task has no callback, so the returned true is not
                                         // used.
                                         AndroidNotificator.displayNotification(new DisplayNotification(pending.getNotificationKey(), pending.getIconId(), pending.getTitle(), pending.getText(), MiddlewareUrlResolver.resolveImageUrl(pending.getBackgroundImageLink()), actions, currentActionIntent));
                                         return true;
                                     }
                                 }
            ).execute();
        }
    }
}
