package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for started services under Robolectric, which only records the intents:
 * each start creates the service if it is not running and delivers onStartCommand; stopService and
 * stopSelf destroy it. It also sets the process importance that the services check.
 */
public final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /** Sets this process's importance as ActivityManager reports it (foreground is 100). */
    public void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Runs every start and stop asked for so far, and what the main looper has due meanwhile. */
    @SuppressWarnings("unchecked")
    public void settle() throws ClassNotFoundException {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                } else {
                    controller.withIntent(intent);
                }
                controller.startCommand(0, ++startId);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; changed = true) {
                destroy(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    destroy(name);
                    changed = true;
                }
            }
        }
    }

    /** Destroys every service still running, as when the process ends. */
    public void stopAll() {
        for (String name : new ArrayList<>(running.keySet())) destroy(name);
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }
}
