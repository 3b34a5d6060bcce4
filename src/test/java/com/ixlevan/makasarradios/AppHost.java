package com.ixlevan.makasarradios;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stubs.StationServer;

/**
 * Hosts the app under Robolectric the way Android would, for the tests and the start. It starts the
 * station server stand-in and makes its streams playable by Robolectric's MediaPlayer; the services
 * the app starts or binds are created from those intents and given them (onStartCommand, onBind
 * with the binder handed to the ServiceConnection, onUnbind, onDestroy once stopped and unbound; an
 * IntentService's work runs on its own thread), the activities it opens are created, started and
 * resumed (back cancels the dialog on top, else finishes them), intents to other apps are kept in
 * {@link #sent}, and the main looper runs until everything is quiet ({@link #pump()}, which every
 * action ends with).
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)   // robolectric.properties names the shadows Binding and ManagedDialogs
 * host = new AppHost();  Radio175328 station = host.launch(Radio175328.class);
 * host.tap(1); host.longPress(0); host.pick("Track info"); host.click(R.id.pause);
 * host.menu(R.id.share); host.advance(2); host.rotate(); host.back(); host.fire(pendingIntent);
 * host.close();   // in &#64;After
 * </pre>
 */
public class AppHost implements Closeable {
    /** How long background work (AsyncTasks, IntentServices) may take before pump() gives up. */
    private static final long BACKGROUND_TIMEOUT_MS = 30000;
    private static final String STAND_IN = "http://localhost:" + StationServer.PORT + "/";

    static AppHost current;

    public final Application app = RuntimeEnvironment.getApplication();
    public final StationServer server;
    /** Intents the app sent to other apps (share, settings...), oldest first. */
    public final List<Intent> sent = new ArrayList<>();

    private final Queue<Runnable> bindings = new ConcurrentLinkedQueue<>();
    private final Map<String, Running> services = new HashMap<>();
    private final Map<ServiceConnection, Running> connections = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final AtomicInteger tasks = new AtomicInteger();

    /** A service that runs: started and/or bound. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> clients = new HashSet<>();
        boolean started;
        int lastStartId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    /**
     * Hands the app's bindService and unbindService to the running AppHost (to Robolectric's own
     * answer when none runs). robolectric.properties names it in shadows=...
     */
    @Implements(Instrumentation.class)
    public static class Binding extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            AppHost host = current;
            if (host == null)
                return super.bindService(intent, connection, flags);
            host.bindings.add(() -> host.bind(intent, connection));
            return true;
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            AppHost host = current;
            if (host == null)
                super.unbindService(connection);
            else
                host.bindings.add(() -> host.unbind(connection));
        }
    }

    /**
     * The activity's managed dialogs as Android keeps them (Robolectric's own calls onPrepareDialog
     * only when it creates the dialog, and its removeDialog leaves the dialog on the screen).
     * robolectric.properties names it in shadows=...
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Android.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Android.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Android.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    public AppHost() throws IOException {
        forgetBroadcasts();
        server = startServer();
        current = this;
        // The stand-in's live streams have no end; its recorded show lasts about 19 seconds.
        for (String station : new String[] {"Radio175327", "Radio175328", "Radio175329", "Radio175330", "Radio175331"}) {
            for (String stream : new String[] {"/stream1", "/stream2"}) {
                ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
                live.events.clear();
                live.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STAND_IN + station + stream), live);
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STAND_IN + "Radio175331/show.mp3"),
                new ShadowMediaPlayer.MediaInfo(18800, 0));
        // AsyncTasks run as the app asks (one after another), counted so that pump() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** The stand-in's port is fixed: another run on this machine may hold it for a while. */
    private static StationServer startServer() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return StationServer.start(StationServer.PORT);
            } catch (java.net.BindException e) {
                if (attempt == 600)
                    throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    /** Opens the activity as the launcher would, and lets the app come to rest. */
    public <T extends Activity> T launch(Class<T> type) {
        return type.cast(open(new Intent(Intent.ACTION_MAIN).setClass(app, type)));
    }

    /** Opens an activity of the app from this intent (a launcher or notification tap). */
    public Activity open(Intent intent) {
        show(intent);
        pump();
        return activity();
    }

    /** The activity on top, or null once the app's last activity is closed. */
    public Activity activity() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** The dialog on top of the screen (none of an activity under another), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && (owner == activity() || !(owner instanceof Activity)))
                return shown.get(i);
        }
        return null;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        Running running = services.get(type.getName());
        return running == null ? null : type.cast(running.controller.get());
    }

    /** Taps row N of the screen's list. */
    public void tap(int position) {
        row(position).performClick();
        pump();
    }

    /** Long-presses row N of the screen's list, which opens its context menu. */
    public void longPress(int position) {
        row(position).performLongClick();
        pump();
    }

    /** Clicks the view with that id: in the dialog on top, else on the screen. */
    public void click(int id) {
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null)
            view = activity().findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + app.getResources().getResourceEntryName(id));
        view.performClick();
        pump();
    }

    /** Selects the options menu item with that id (from the toolbar, where the screen has one). */
    public void menu(int id) {
        Menu menu = optionsMenu();
        if (menu != null)
            menu.performIdentifierAction(id, 0);
        else
            shadowOf(activity()).clickMenuItem(id);
        pump();
    }

    /** Picks the entry with that text: a dialog's list entry or button, else an options menu item. */
    public void pick(String text) {
        Dialog dialog = dialog();
        if (dialog != null) {
            AdapterView<?> list = find(dialog.getWindow().getDecorView(), AdapterView.class);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    pump();
                    return;
                }
            }
            View view = findText(dialog.getWindow().getDecorView(), text);
            if (view != null) {
                view.performClick();
                pump();
                return;
            }
        }
        Menu menu = optionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.contentEquals(item.getTitle())) {
                menu(item.getItemId());
                return;
            }
        }
        throw new IllegalArgumentException("nothing on the screen reads " + text);
    }

    /** Picks entry N of the navigation drawer. */
    public void nav(int position) {
        ListView list = find(find(activity().getWindow().getDecorView(), DrawerLayout.class), ListView.class);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        pump();
    }

    /** The back key: it cancels the dialog on top, where there is one, else goes to the activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.onBackPressed();
        else
            activity().onBackPressed();
        pump();
    }

    /** Turns the device: the activity on top is recreated in the other orientation. */
    public void rotate() {
        boolean landscape = app.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        activities.peek().configurationChange(app.getResources().getConfiguration()).visible();
        pump();
    }

    /** Sends a PendingIntent of the app (a notification's, say), as the system would on a tap. */
    public void fire(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        pump();
    }

    /** Lets that many seconds pass on the app's clock, the app doing what falls due meanwhile. */
    public void advance(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
        }
    }

    /**
     * Runs the app until it is quiet: the main looper has nothing due, every started, stopped, bound
     * or unbound service and every opened or finished activity is dealt with, and no AsyncTask or
     * service worker thread is busy.
     */
    public void pump() {
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 10000; round++) {
            shadowOf(main).idle();
            boolean busy = false;
            Runnable binding;
            while ((binding = bindings.poll()) != null) {
                binding.run();
                busy = true;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                Running running = services.get(className(intent));
                if (running != null)
                    running.started = false;
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                show(intent);
                busy = true;
            }
            busy |= stopServices() | finishActivities() | waitForBackground() | layOutWindows();
            if (!busy && shadowOf(main).isIdle())
                return;
        }
        throw new IllegalStateException("the app never comes to rest");
    }

    @Override
    public void close() {
        current = null;
        server.close();
        forgetBroadcasts();
    }

    /**
     * Drops the LocalBroadcastManager singleton, as a new process would: it outlives each test and
     * would hand later tests' broadcasts to the receivers of earlier tests' activities.
     */
    private static void forgetBroadcasts() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null)
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            sent.add(intent);
            return;
        }
        ActivityController<? extends Activity> top = activities.peek();
        if (top != null && top.get().getClass().getName().equals(component.getClassName())
                && (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            top.newIntent(intent);
            return;
        }
        if (top != null)
            top.pause();
        activities.push(Robolectric.buildActivity(classOf(component.getClassName(), Activity.class), intent).setup());
        if (top != null)
            top.saveInstanceState(new Bundle()).stop();
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (!controller.get().isFinishing())
                continue;
            boolean onTop = controller == activities.peek();
            activities.remove(controller);
            controller.pause();
            if (onTop && !activities.isEmpty())
                activities.peek().restart().resume();
            controller.stop().destroy();
            changed = true;
        }
        return changed;
    }

    private void start(Intent intent) {
        Running running = running(intent);
        if (running == null) {
            sent.add(intent);
            return;
        }
        // A new start makes the service's earlier stopSelf() calls stale.
        ShadowService shadow = shadowOf(running.controller.get());
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
        running.started = true;
        running.controller.withIntent(intent).startCommand(0, ++running.lastStartId);
    }

    private void bind(Intent intent, ServiceConnection connection) {
        Running running = running(intent);
        if (running == null)
            return;
        Service service = running.controller.get();
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        if (!running.binders.containsKey(key))
            running.binders.put(key, service.onBind(intent));
        IBinder binder = running.binders.get(key);
        running.clients.add(connection);
        connections.put(connection, running);
        ComponentName name = new ComponentName(app, service.getClass());
        if (binder != null)
            connection.onServiceConnected(name, binder);
        else
            connection.onNullBinding(name);
    }

    private void unbind(ServiceConnection connection) {
        Running running = connections.remove(connection);
        if (running == null)
            return;
        running.clients.remove(connection);
        if (running.clients.isEmpty()) {
            for (Intent.FilterComparison key : running.binders.keySet())
                running.controller.get().onUnbind(key.getIntent());
            running.binders.clear();
        }
    }

    /** Ends the services that are stopped and no longer bound; true if one ended. */
    private boolean stopServices() {
        boolean changed = false;
        for (Running running : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(running.controller.get());
            int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (running.started && shadow.isStoppedBySelf() && (stopId == 0 || stopId >= running.lastStartId))
                running.started = false;
            if (!running.started && running.clients.isEmpty()) {
                services.values().remove(running);
                running.controller.destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** The running service for the intent, created if need be; null for another app's service. */
    private Running running(Intent intent) {
        String name = className(intent);
        if (name == null)
            return null;
        Running running = services.get(name);
        if (running == null) {
            running = new Running(Robolectric.buildService(classOf(name, Service.class), intent).create());
            services.put(name, running);
        }
        return running;
    }

    private String className(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null)
                return null;
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return component.getPackageName().equals(app.getPackageName()) ? component.getClassName() : null;
    }

    /**
     * Lays out and draws at once the windows that asked for it, the clock staying where it is; true
     * if one did. Where the Choreographer is paused (the start), frames otherwise wait for the clock.
     */
    private static boolean layOutWindows() {
        boolean busy = false;
        List<ViewRootImpl> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots");
        for (ViewRootImpl root : new ArrayList<>(roots)) {
            if (ReflectionHelpers.<Boolean>getField(root, "mTraversalScheduled")) {
                ReflectionHelpers.callInstanceMethod(root, "doTraversal");
                busy = true;
            }
        }
        return busy;
    }

    /** Waits for the AsyncTasks and the services' worker threads to finish; true if any was busy. */
    private boolean waitForBackground() {
        boolean busy = false;
        long deadline = System.currentTimeMillis() + BACKGROUND_TIMEOUT_MS;
        while (tasks.get() > 0 || !backgroundLoopersIdle()) {
            busy = true;
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("background work still runs after " + BACKGROUND_TIMEOUT_MS + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return busy;
    }

    private static boolean backgroundLoopersIdle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper() || !looper.getThread().isAlive())
                continue;
            if (!shadowOf(looper).isIdle())
                return false;
        }
        return true;
    }

    private View row(int position) {
        RecyclerView list = find(activity().getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(position);
        pump();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null)
            throw new IllegalArgumentException("the list has no row " + position);
        return holder.itemView;
    }

    private Menu optionsMenu() {
        Toolbar toolbar = find(activity().getWindow().getDecorView(), Toolbar.class);
        return toolbar != null ? toolbar.getMenu() : null;
    }

    /**
     * Records into the list the app's local broadcasts prefix + each name (category DEFAULT, as the
     * app sends them); returns the receiver.
     */
    public static BroadcastReceiver record(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of that type in the tree, depth first, or null. */
    public static <T> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    private static View findText(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    private static <T> Class<? extends T> classOf(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
