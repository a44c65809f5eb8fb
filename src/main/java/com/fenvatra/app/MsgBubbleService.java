/*
 * The static running flag is true from onCreate to onDestroy, and EngineGenerations.register reads
 * it to send a new START when an engine registers. Each intent carries the sender's engine
 * generation: START adopts it, posts the foreground notification, adds the overlay if it is
 * allowed, answers an optional ResultReceiver and stops the service when nothing could be shown.
 * UPDATE_UNREAD and SHOW_MESSAGE_ALERT change the bubble's text only when their generation matches
 * and the overlay exists. onDestroy removes the overlay and the notification.
 */
package com.fenvatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The message bubble: a small overlay showing the unread count that brings the app back to the
 * front when tapped, held by a foreground service. It keeps the engine generation it was started
 * under and drops commands of another one; a new START moves it to the sender's generation.
 */
public class MsgBubbleService extends Service {
    static final String ACTION_START = "com.chatsmi.app.message_bubble.START";
    static final String ACTION_UPDATE_UNREAD = "com.chatsmi.app.message_bubble.UPDATE_UNREAD";
    static final String ACTION_SHOW_MESSAGE_ALERT = "com.chatsmi.app.message_bubble.SHOW_MESSAGE_ALERT";
    private static final String CHANNEL = "message_bubble";
    private static final int NOTIFICATION = 0x42554242;
    /**
     * Volatile so that the value written in onCreate and onDestroy is seen by callers of isRunning
     * on other threads.
     */
    private static volatile boolean running;

    /**
     * Until a START arrives the bubble is null, so every other command is dropped whatever its
     * generation.
     */
    private int generation = -1;
    private int unread;
    private boolean alert;
    private TextView bubble;

    /** Sends START under the current generation, with no one waiting for the answer. */
    public static void start(Context context) {
        // The generation is read when the intent is built; the service adopts it on arrival.
        Intent intent = new Intent(context, MsgBubbleService.class)
                .setAction(ACTION_START)
                .putExtra("engine_generation", EngineGenerations.current());
        // From Android O a started foreground service must call startForeground soon after, which
        // showBubble does first on every START.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent); else context.startService(intent);
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onStartCommand, so a restart through EngineGenerations sees the service
        // as running.
        running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command and is ignored.
        if (intent == null) return START_NOT_STICKY;
        // -1 when the sender put no generation in the intent.
        int sender = intent.getIntExtra("engine_generation", -1);
        if (ACTION_START.equals(intent.getAction())) {
            // START adopts the sender's generation without comparing it: a service at 3 that gets
            // START from 4 moves to 4, and a later UPDATE_UNREAD from 3 is dropped.
            generation = sender;
            ResultReceiver receiver = intent.getParcelableExtra("start_result_receiver");
            boolean shown = showBubble();
            // Answers 1 when the bubble is showing and 0 when not, before the service stops
            // itself.
            if (receiver != null) receiver.send(shown ? 1 : 0, null);
            if (!shown) stopSelf();
        } else if (sender != generation || bubble == null) {
            return START_NOT_STICKY;
        } else if (ACTION_UPDATE_UNREAD.equals(intent.getAction())) {
            unread = intent.getIntExtra("unread_count", 0);
            // A new count clears the alert, so the bubble shows the plain number again.
            alert = false;
            render();
        } else if (ACTION_SHOW_MESSAGE_ALERT.equals(intent.getAction())) {
            alert = true;
            render();
        }
        return START_NOT_STICKY;
    }

    private boolean showBubble() {
        try {
            // Posted on every START under the same ID, so repeats replace one notification.
            startForeground(NOTIFICATION, notification());
            // A repeated START keeps the overlay already added instead of adding a second one.
            if (bubble != null) return true;
            // Without the overlay permission this returns false after the notification was posted;
            // onStartCommand then stops the service.
            if (!Settings.canDrawOverlays(this)) return false;
            TextView view = new TextView(this);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            view.setBackground(circle);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            // Minimum size is in pixels, not density-independent units.
            view.setMinWidth(120);
            view.setMinHeight(120);
            view.setOnClickListener(v -> bringAppToFront());
            // FLAG_NOT_FOCUSABLE lets key input go to the app underneath while taps still reach
            // the bubble.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            getSystemService(WindowManager.class).addView(view, params);
            // Set only after addView succeeded, so a failed add leaves bubble null and later
            // commands are dropped.
            bubble = view;
            // Shows the count and alert held in the fields, which stay as they were across STARTs
            // to the same instance.
            render();
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    private void render() {
        // With unread 3 the text is "3 new" while an alert is set, and "3" otherwise.
        bubble.setText(alert ? unread + " new" : String.valueOf(unread));
    }

    private void bringAppToFront() {
        // Null when the package has no launcher activity; the tap then does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // A service has no task of its own, so NEW_TASK is needed; REORDER_TO_FRONT brings an
            // existing activity forward instead of stacking another.
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    private Notification notification() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Done on every START, since the channel must exist before a notification on it is
            // built.
            notifications.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Message bubble", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("Message bubble")
                .setContentText("Showing new messages over other apps")
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (bubble != null) {
            try {
                // A failure to remove the view is ignored so that the rest of teardown still runs.
                getSystemService(WindowManager.class).removeView(bubble);
            } catch (RuntimeException ignored) {
            }
            bubble = null;
        }
        // Cleared before the notification goes, so isRunning is false from here on.
        running = false;
        stopForeground(true);
        super.onDestroy();
    }
}
