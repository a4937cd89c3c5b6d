package com.quavafen.zainuddin.mz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host the app runs in under Robolectric, doing what Android does: it starts the activities
 * the app starts (and keeps their back stack), runs the services that are started or bound
 * (onStartCommand, an IntentService's worker, onBind and onServiceConnected, stopSelf), runs
 * AsyncTasks, and gives MediaPlayer media info for every data source. Installed as the shadow of
 * ContextImpl by robolectric.properties; tests and StartApp drive the app through it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AppHost extends ShadowContextImpl {

    /** Duration MediaPlayer reports for every track. */
    public static final int TRACK_MILLIS = 180000;

    private static final Map<ComponentName, ServiceRecord> services = new HashMap<>();
    private static final List<Runnable> tasks = new ArrayList<>();
    /** Intents the app handed to other apps (dialer, mail, browser...). */
    public static final List<Intent> handedOn = new ArrayList<>();
    /** IntentServices whose work waits until release(), as a download under way. */
    private static final Set<Class<?>> held = new HashSet<>();

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    static final class ServiceRecord {
        Service service;
        IBinder binder;
        final Set<ServiceConnection> connections = new HashSet<>();
        int startId;
        boolean started;
    }

    /**
     * Forgets every service, task, local broadcast receiver and hand-off of an earlier run, mounts
     * the external storage and starts the content server stand-in; launch() calls it.
     */
    public static void reset() {
        try {
            ContentServer.start(new File("stubs/content"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        services.clear();
        tasks.clear();
        handedOn.clear();
        held.clear();
        setStatic(AudioCacheService.class, "cacheMaps", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Prepared at once, so settle() runs onPrepared.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Shows an activity's managed dialogs as Android does, preparing a dialog on every show
     * (Robolectric's ShadowActivity prepares it only when it creates it). Installed with AppHost
     * by robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ActivityDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    // ---- services: the shadowed ContextImpl calls ----

    @Implementation
    protected ComponentName startService(Intent intent) {
        final ComponentName component = resolve(intent);
        if (component == null) {
            return null;
        }
        final Intent copy = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> deliverStart(component, copy));
        return component;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ComponentName component = resolve(intent);
        ServiceRecord record = component == null ? null : services.get(component);
        if (record == null) {
            return false;
        }
        record.started = false;
        destroyIfUnused(component, record);
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final ComponentName component = resolve(intent);
        if (component == null) {
            return false;
        }
        final Intent copy = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceRecord record = record(component);
            if (record.binder == null) {
                record.binder = record.service.onBind(copy);
            }
            record.connections.add(connection);
            connection.onServiceConnected(component, record.binder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        for (Map.Entry<ComponentName, ServiceRecord> entry : new HashMap<>(services).entrySet()) {
            if (entry.getValue().connections.remove(connection)) {
                destroyIfUnused(entry.getKey(), entry.getValue());
            }
        }
    }

    private static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static ServiceRecord record(ComponentName component) {
        ServiceRecord record = services.get(component);
        if (record == null) {
            record = new ServiceRecord();
            record.service = Robolectric.buildService(serviceClass(component)).get();
            // Called directly, as Android runs nothing else on the main thread during onCreate
            // (the controller's create() would run the posted bind and build a second service).
            record.service.onCreate();
            services.put(component, record);
        }
        return record;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The work started for an IntentService of this class waits until release(). */
    public static void hold(Class<? extends IntentService> type) {
        held.add(type);
    }

    /** Lets the held work go on; settle() runs it. */
    public static void release() {
        for (ServiceRecord record : services.values()) {
            if (held.contains(record.service.getClass())) {
                shadowOf(workerLooper(record.service)).unPause();
            }
        }
        held.clear();
    }

    private static void deliverStart(ComponentName component, Intent intent) {
        ServiceRecord record = record(component);
        if (held.contains(record.service.getClass())) {
            shadowOf(workerLooper(record.service)).pause();
        }
        record.started = true;
        record.service.onStartCommand(intent, 0, ++record.startId);
    }

    private static void destroyIfUnused(ComponentName component, ServiceRecord record) {
        if (!record.started && record.connections.isEmpty() && services.get(component) == record) {
            services.remove(component);
            record.service.onDestroy();
        }
    }

    /** The view of a row of the screen's track list, scrolled into sight. */
    public static View row(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps a row of the screen's track list. */
    public static void tap(Activity activity, int row) {
        row(activity, row).performClick();
        settle();
    }

    /** Chooses the context-menu item of a track row with the given group (the action). */
    public static boolean contextItem(Activity activity, int row, int group) {
        return chooseContextItem(row(activity, row), group);
    }

    /** The adapter of the screen's track list. */
    public static PlaylistAdapter list(Activity activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The text of the TextView with this id under view. */
    public static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Opens the context menu of a view, as a long press does, and chooses its item of the given
     * group (the screens use the group as the action). Returns false when the menu has none.
     */
    public static boolean chooseContextItem(View view, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                ((Activity) view.getContext()).onContextItemSelected(menu.getItem(i));
                settle();
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the context menu of a view, as a long press does, and chooses its item with the given
     * id. Returns false when the menu has none.
     */
    public static boolean chooseContextItemById(View view, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        if (menu.findItem(id) == null) {
            return false;
        }
        ((Activity) view.getContext()).onContextItemSelected(menu.findItem(id));
        settle();
        return true;
    }

    /**
     * The user allows a permission in the system's permission dialog that the activity asked for
     * (as a tap on Allow does): the permission is granted and the request's result delivered.
     */
    public static void grantPermission(Activity activity, String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            Intent result = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, result);
        }
        settle();
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        for (ServiceRecord record : services.values()) {
            if (type.isInstance(record.service)) {
                return type.cast(record.service);
            }
        }
        return null;
    }

    // ---- running until the app is idle ----

    /**
     * Runs everything that is due: main-looper messages, queued AsyncTasks, the workers of
     * IntentServices, services that stopped themselves, and activities started or finished.
     */
    public static void settle() {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Looper main = Looper.getMainLooper();
            if (!shadowOf(main).isIdle()) {
                shadowOf(main).idle();
                busy = true;
            }
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
                busy = true;
            }
            for (Map.Entry<ComponentName, ServiceRecord> entry : new HashMap<>(services).entrySet()) {
                ServiceRecord record = entry.getValue();
                Looper worker = workerLooper(record.service);
                if (worker != null && !held.contains(record.service.getClass()) && !shadowOf(worker).isIdle()) {
                    shadowOf(worker).idle();
                    busy = true;
                }
                if (record.started && shadowOf(record.service).isStoppedBySelf()
                        && shadowOf(record.service).getStopSelfId() >= record.startId
                        && (worker == null || shadowOf(worker).isIdle())) {
                    record.started = false;
                    destroyIfUnused(entry.getKey(), record);
                    busy = true;
                }
            }
            if (current != null) {
                busy |= current.followActivities();
            }
            if (!busy) {
                return;
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- activities ----

    private static AppHost current;

    /** Starts the app from its launcher, as Android does, and returns the host driving it. */
    public static AppHost launch() {
        reset();
        AppHost host = new AppHost();
        current = host;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.push(intent);
        settle();
        return host;
    }

    /** Taps the launcher row of the section with this title and returns the screen it opens. */
    public Activity open(String title) {
        android.widget.ListView sections = top().findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            if (title.equals(sections.getItemAtPosition(i))) {
                shadowOf(sections).performItemClick(i);
                settle();
                return top();
            }
        }
        throw new IllegalArgumentException("No section " + title);
    }

    /** The activity on top of the back stack. */
    public Activity top() {
        return stack.peek().get();
    }

    public <T extends Activity> T top(Class<T> type) {
        return type.cast(top());
    }

    /** Presses Back: a dialog that shows takes it, else the activity. */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /**
     * Follows a link in a web view as a tap does: the view's client decides, and when it lets the
     * view load the link, the view loads it. Returns whether the client took the link.
     */
    @SuppressWarnings("deprecation")
    public static boolean followLink(android.webkit.WebView view, String url) {
        boolean taken = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        if (!taken) {
            view.loadUrl(url);
        }
        settle();
        return taken;
    }

    private boolean followActivities() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                handedOn.add(next);
                continue;
            }
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                ActivityController<? extends Activity> target = null;
                for (ActivityController<? extends Activity> c : stack) {
                    if (c.get().getClass().getName().equals(info.activityInfo.name)) {
                        target = c;
                        break;
                    }
                }
                if (target != null) {
                    while (stack.peek() != target) {
                        stack.pop().pause().stop().destroy();
                    }
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        target.newIntent(next);
                    } else {
                        stack.pop().pause().stop().destroy();
                        push(next);
                    }
                    continue;
                }
            }
            push(next);
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            changed = true;
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().start().resume().visible();
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        try {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            ActivityController<? extends Activity> previous = stack.peek();
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (previous != null) {
                previous.stop();
            }
            stack.push(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
