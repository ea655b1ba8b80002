// Host side (stand-in for the Android system that launches activities), written for this project.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Runs the app's activities the way the system does on a device, inside a Robolectric test (or
 * the launcher's Robolectric run): an activity stack, lifecycles, results, intents that leave the
 * app, and a person's taps, typing and Back key.
 *
 * After every action the main looper is idled and whatever the app did is carried out: activities
 * it started (from an activity, a tab's child activity or the Application context) are created and
 * resumed on top, the one below paused and stopped; finished ones are destroyed and the one below
 * resumed, after receiving the result it asked for. Intents for other apps (dialler, installer,
 * settings, camera…) are recorded as external intents; a handler registered with
 * {@link #onExternal} may answer them.
 *
 * The phone's battery is the system's too: a sticky ACTION_BATTERY_CHANGED (80 %) is there unless
 * one was set before.
 *
 * Time: the main looper's clock (SystemClock, Handler delays) stands still between actions;
 * {@link #waitIdle()} lets it follow real time while it waits, {@link #advance(long)} jumps it.
 */
public class Host {

    private enum State { CREATED, RESUMED, PAUSED, STOPPED }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        /** The entry whose activity asked for a result (requestCode >= 0), else null. */
        final Entry caller;
        /** The activity that asked: the caller's own, or one of its tab children. */
        final Activity callerActivity;
        final int requestCode;
        State state = State.CREATED;

        Entry(ActivityController<? extends Activity> controller, Entry caller, Activity callerActivity,
                int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.callerActivity = callerActivity;
            this.requestCode = requestCode;
        }
    }

    /** Classes whose frames on a worker thread mean work the app waits for (requests, AsyncTasks). */
    private static final String[] WORK_MARKERS = {
            "com.cylalix.qd.net.ResourceLoader",
            "android.os.AsyncTask",
            "com.loopj.android.http.AsyncHttpRequest",
            "com.nostra13.universalimageloader.core.LoadAndDisplayImageTask",
    };

    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /** Activities started by {@link #start(Intent)} (another program), still running. */
    private final List<Activity> startedFromOutside = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    private final Map<String, Function<Intent, Instrumentation.ActivityResult>> externalHandlers =
            new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private long quietMs = 300;
    private long waitTimeoutMs = 20000;
    private String lastBusy;

    public Host() {
        this(RuntimeEnvironment.getApplication());
    }

    public Host(Application app) {
        this.app = app;
        // A phone always holds the battery's sticky broadcast (screens read the level from it).
        if (app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
            // The level stays at 80 %, discharging and unplugged, and is never sent again, whereas
            // a device's system updates it as the battery changes; a sticky broadcast set before
            // the host is built is kept instead.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PRESENT, true)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        }
        // A phone with storage (Robolectric reports it removed by default).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Its storage is also reached as /mnt/sdcard, a path apps write out (the Tools tab reads
        // the catalogue's icons there), when this machine lets the host make it.
        File sdcard = new File("/mnt/sdcard");
        if (sdcard.isDirectory() || sdcard.mkdirs()) {
            ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        }
    }

    public Application app() {
        return app;
    }

    // ---------------------------------------------------------------- starting

    /** Starts the manifest's MAIN/LAUNCHER activity, as the home screen does. */
    public Activity start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest of "
                    + app.getPackageName());
        }
        ActivityInfo info = found.get(0).activityInfo;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts an activity of the app on top of whatever runs, as another app (or the launcher) would. */
    public Activity start(Intent intent) {
        ComponentName cn = inApp(intent);
        if (cn == null) {
            throw new IllegalArgumentException("not an activity of " + app.getPackageName()
                    + " (or its class is missing): " + intent);
        }
        if (intent.getComponent() == null) {
            intent = new Intent(intent).setComponent(cn);
        }
        started.add(intent);
        push(cn, intent, null, null, -1);
        startedFromOutside.add(topEntry().activity);
        settle();
        return current();
    }

    // ---------------------------------------------------------------- what is shown

    /** The activity in front: the top of the stack, or the selected tab's child when that is a TabActivity. */
    public Activity current() {
        Entry e = topEntry();
        if (e == null) {
            return null;
        }
        if (e.activity instanceof ActivityGroup) {
            Activity child = ((ActivityGroup) e.activity).getCurrentActivity();
            if (child != null) {
                return child;
            }
        }
        return e.activity;
    }

    /** The top of the stack (a TabActivity itself rather than its child). */
    public Activity top() {
        Entry e = topEntry();
        return e == null ? null : e.activity;
    }

    /** The activity stack, bottom first. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Entry e : stack) {
            list.add(e.activity);
        }
        return list;
    }

    /** The windows in front of the top activity (dialogs, popup windows), front last. */
    public List<View> windows() {
        List<View> list = new ArrayList<>();
        Entry e = topEntry();
        if (e == null) {
            return list;
        }
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        int at = roots.indexOf(e.activity.getWindow().peekDecorView());
        if (at < 0) {
            return list;
        }
        // a window of an activity further down (a dialog it showed while stopped) stays behind
        List<IBinder> below = new ArrayList<>();
        for (Entry other : stack) {
            if (other != e) {
                below.add(other.activity.getActivityToken());
                View decor = other.activity.getWindow().peekDecorView();
                if (decor != null && decor.getWindowToken() != null) {
                    below.add(decor.getWindowToken());
                }
            }
        }
        for (View root : roots.subList(at + 1, roots.size())) {
            Object params = root.getLayoutParams();
            IBinder token = params instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) params).token : null;
            if (root.getVisibility() == View.VISIBLE && (token == null || !below.contains(token))) {
                list.add(root);
            }
        }
        return list;
    }

    /** The window roots to look for views in, front first: windows, then the current screen. */
    private List<View> searchRoots() {
        List<View> roots = new ArrayList<>(windows());
        Collections.reverse(roots);
        Activity cur = current();
        if (cur != null) {
            roots.add(cur.getWindow().getDecorView());
            Activity top = top();
            if (top != cur) {
                roots.add(top.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** The view with that R.id name, in front first (a dialog or popup window, then the screen); null if none. */
    public View find(String idName) {
        int id = Views.id(app, idName);
        if (id == 0) {
            return null;
        }
        List<View> roots = searchRoots();
        for (View root : roots) {
            View v = Views.findShown(root, id);
            if (v != null) {
                return v;
            }
        }
        for (View root : roots) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** A shown TextView (or Button…) with that text, in front first; exact text before containing text. */
    public TextView findText(String text) {
        List<View> roots = searchRoots();
        for (boolean exact : new boolean[] { true, false }) {
            for (View root : roots) {
                TextView v = Views.findText(root, text, exact);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- a person's actions

    /** Taps the view with that R.id name, or else the view showing that text. */
    public View click(String idNameOrText) {
        View v = Views.id(app, idNameOrText) != 0 ? find(idNameOrText) : null;
        if (v == null) {
            v = findText(idNameOrText);
            if (v != null && tapLink((TextView) v, idNameOrText)) {
                return v;
            }
        }
        if (v == null) {
            throw new IllegalArgumentException("no view with id or text \"" + idNameOrText + "\"");
        }
        if (!v.isAttachedToWindow()) {
            scrollTo(v);
        }
        click(v);
        return v;
    }

    /**
     * A view in a list's header or footer out of sight (not attached): the list is scrolled to it,
     * as a finger would.
     */
    private void scrollTo(View v) {
        View item = v.getRootView();
        for (View root : searchRoots()) {
            ListView list = Views.listHolding(root, item);
            if (list != null) {
                list.setSelection(Views.position(list, item));
                Views.ensureLaidOut(list.getRootView());
                settle();
                return;
            }
        }
    }

    /**
     * Taps the link (a ClickableSpan) showing exactly that text inside the text view, where a
     * finger would (the view's movement method finds the link); false when there is none.
     */
    private boolean tapLink(TextView v, String text) {
        CharSequence s = v.getText();
        Layout layout = v.getLayout();
        if (!(s instanceof Spanned) || layout == null || !v.isEnabled()) {
            return false;
        }
        Spanned spanned = (Spanned) s;
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            if (!spanned.subSequence(start, end).toString().equals(text)) {
                continue;
            }
            int line = layout.getLineForOffset(start);
            float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(end - 1)) / 2f
                    + v.getTotalPaddingLeft() - v.getScrollX();
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + v.getTotalPaddingTop() - v.getScrollY();
            long t = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
            v.dispatchTouchEvent(down);
            v.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
            settle();
            return true;
        }
        return false;
    }

    /**
     * Taps a view as a finger would: the first of it and its parents that takes touches gets them
     * (an OnTouchListener, a clickable view, a row of a list or grid), then the app's reaction runs.
     */
    public void click(View v) {
        if (!v.isShown()) {
            event("not shown: " + Views.describe(app, v));
            return;
        }
        if (!v.isEnabled()) {
            event("not enabled: " + Views.describe(app, v));
            return;
        }
        View a = v;
        while (a != null) {
            if (Views.touchListener(a) != null) {
                tap(a);
                break;
            }
            if (a.isClickable()) {
                a.performClick();
                break;
            }
            ViewParent p = a.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(a);
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(a, position, list.getItemIdAtPosition(position));
                    break;
                }
            }
            a = p instanceof View ? (View) p : null;
        }
        if (a == null) {
            tap(v);
        }
        settle();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Types text into the field with that R.id name (replacing what it held). */
    public TextView type(String idName, String text) {
        View v = find(idName);
        if (!(v instanceof TextView)) {
            throw new IllegalArgumentException(v == null ? "no view with id \"" + idName + "\""
                    : idName + " is a " + v.getClass().getSimpleName() + ", not a text field");
        }
        TextView field = (TextView) v;
        field.requestFocus();
        // The whole text is set in one change, so TextWatchers see a single replacement rather
        // than the per-character edits a keyboard makes.
        field.setText(text);
        if (field instanceof EditText) {
            ((EditText) field).setSelection(field.getText().length());
        }
        settle();
        return field;
    }

    /** Presses Back: to the window in front (a showing dialog or popup window first), else the screen. */
    public void back() {
        List<View> front = windows();
        View root;
        if (!front.isEmpty()) {
            root = front.get(front.size() - 1);
        } else {
            Activity top = top();
            if (top == null) {
                event("back: nothing shown");
                return;
            }
            root = top.getWindow().getDecorView();
        }
        long t = SystemClock.uptimeMillis();
        boolean down = root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        boolean up = root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        if (!down && !up && front.isEmpty()) {
            current().onBackPressed();
        }
        settle();
    }

    // ---------------------------------------------------------------- time

    /**
     * Runs what is due on the main looper and carries out what the app did (activities started
     * or finished), until nothing more changes. Does not move the clock.
     */
    public void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = processStarted();
            changed |= processFinished();
            if (!changed) {
                return;
            }
        }
        event("settle: the app keeps starting or finishing activities");
    }

    /**
     * Waits (the clock following real time) until the app is idle: for {@link #setQuietMs} nothing
     * but screen frames ran on the main looper and no request or AsyncTask was in flight. Gives
     * up after {@link #setWaitTimeoutMs}; returns whether it became idle.
     */
    public boolean waitIdle() {
        long start = System.nanoTime();
        long synced = start;
        long quietSince = start;
        lastBusy = null;
        settle();
        while (true) {
            long now = System.nanoTime();
            long stepMs = (now - synced) / 1000000L;
            boolean busy = appWorkDue(SystemClock.uptimeMillis() + stepMs);
            if (stepMs > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
                synced += stepMs * 1000000L;
            }
            String worker = workInFlight();
            if (worker != null) {
                lastBusy = worker;
                busy = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (processStarted() | processFinished()) {
                settle();
                busy = true;
            }
            if (busy) {
                quietSince = now;
            }
            if ((now - quietSince) / 1000000L >= quietMs) {
                return true;
            }
            if ((now - start) / 1000000L >= waitTimeoutMs) {
                event("wait: still busy after " + waitTimeoutMs + " ms"
                        + (lastBusy != null ? " (" + lastBusy + ")" : ""));
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Moves the main looper's clock on by ms at once, running what falls due, then settles. */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    public void setQuietMs(long quietMs) {
        this.quietMs = quietMs;
    }

    public void setWaitTimeoutMs(long waitTimeoutMs) {
        this.waitTimeoutMs = waitTimeoutMs;
    }

    /** A message on the main queue due by then that is app work (not a screen frame or cursor blink). */
    private static boolean appWorkDue(long uptime) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            Message m = ReflectionHelpers.getField(queue, "mMessages");
            while (m != null && m.getWhen() <= uptime) {
                if (m.getTarget() != null && !isFrameWork(m)) {
                    return true;
                }
                m = ReflectionHelpers.getField(m, "next");
            }
        }
        return false;
    }

    private static boolean isFrameWork(Message m) {
        String target = m.getTarget().getClass().getName();
        String callback = m.getCallback() != null ? m.getCallback().getClass().getName() : "";
        return target.startsWith("android.view.Choreographer")
                || callback.startsWith("android.view.Choreographer")
                || callback.equals("android.widget.Editor$Blink")
                || target.startsWith("org.robolectric.") || callback.startsWith("org.robolectric.");
    }

    /** A worker thread running a request, AsyncTask or image load, described; null if none. */
    private static String workInFlight() {
        Thread self = Thread.currentThread();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == self) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                for (String marker : WORK_MARKERS) {
                    if (frame.getClassName().startsWith(marker)) {
                        return t.getKey().getName() + " in " + frame.getClassName() + "." + frame.getMethodName();
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the stack

    private Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The app's activity an intent starts, or null when it leaves the app. */
    private ComponentName inApp(Intent intent) {
        String pkg = app.getPackageName();
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            if (!pkg.equals(cn.getPackageName())) {
                return null;
            }
            try {
                Class.forName(cn.getClassName(), false, app.getClassLoader());
                return cn;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        // Only this app's activities count, and the first match wins; on a device, an intent
        // matched by several activities, in this app or others, brings up a chooser instead.
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) {
                return new ComponentName(pkg, ri.activityInfo.name);
            }
        }
        return null;
    }

    /**
     * Every start pushes a new entry on one stack: launch modes and intent flags such as
     * FLAG_ACTIVITY_NEW_TASK, SINGLE_TOP or CLEAR_TOP are never read, unlike a device, which keeps
     * a stack per task and may reuse or clear activities.
     */
    private void push(ComponentName cn, Intent intent, Entry caller, Activity callerActivity, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName(), true, app.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity class " + cn.getClassName(), e);
        }
        Entry below = topEntry();
        if (below != null && below.state == State.RESUMED) {
            below.controller.pause();
            below.state = State.PAUSED;
        }
        Entry e = new Entry(Robolectric.buildActivity(cls, copy(intent)), caller, callerActivity, requestCode);
        stack.add(e);
        event("start " + cls.getSimpleName() + Views.extras(intent));
        try {
            e.controller.create();
            if (!e.activity.isFinishing()) {
                e.controller.start().postCreate(null).resume().visible();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    e.controller.topActivityResumed(true);
                }
                e.state = State.RESUMED;
            }
        } catch (RuntimeException ex) {
            // A throw from a lifecycle callback removes the new entry, resumes the one below and
            // is rethrown to the caller, whereas on a device the uncaught exception would end the
            // app's process.
            stack.remove(e);
            event("crash in " + cls.getSimpleName() + ": " + ex);
            if (below != null && below.state == State.PAUSED) {
                below.controller.resume();
                below.state = State.RESUMED;
            }
            throw ex;
        }
        if (below != null && e.state == State.RESUMED) {
            // The saved state is dropped, because the host never kills a stopped activity and
            // recreates it from its bundle, as a device short of memory may.
            Bundle saved = new Bundle();
            below.controller.saveInstanceState(saved);
            below.controller.stop();
            below.state = State.STOPPED;
        }
    }

    /** The intent as a screen gets it on a phone: its own copy, through a Parcel (null stays null). */
    private Intent copy(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private Object nextStarted() {
        ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object next = ReflectionHelpers.callInstanceMethod(si, "getNextStartedActivityForResult");
        if (next != null) {
            // the plain list gets the same intents in the same order
            ReflectionHelpers.callInstanceMethod(si, "getNextStartedActivity");
        }
        return next;
    }

    private boolean processStarted() {
        boolean any = false;
        Object next;
        while ((next = nextStarted()) != null) {
            any = true;
            ShadowActivity.IntentForResult r = (ShadowActivity.IntentForResult) next;
            Intent intent = r.intent;
            started.add(intent);
            Entry callerEntry = topEntry();
            Activity callerActivity = current();
            ComponentName cn = inApp(intent);
            if (cn == null) {
                external(intent, r.requestCode, callerEntry, callerActivity);
            } else {
                if (intent.getComponent() == null) {
                    intent = new Intent(intent).setComponent(cn);
                }
                boolean forResult = r.requestCode >= 0 && callerEntry != null;
                push(cn, intent, forResult ? callerEntry : null, forResult ? callerActivity : null, r.requestCode);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return any;
    }

    private boolean processFinished() {
        // An embedded child that finishes finishes its group (Activity.finish calls
        // mParent.finishFromChild on a device; Robolectric's finish only marks the child).
        for (Entry e : stack) {
            if (e.activity instanceof ActivityGroup && !e.activity.isFinishing()) {
                for (Activity child : TabShadows.children((ActivityGroup) e.activity)) {
                    if (child.isFinishing()) {
                        e.activity.finishFromChild(child);
                        break;
                    }
                }
            }
        }
        List<Entry> finished = new ArrayList<>();
        for (Entry e : stack) {
            if (e.activity.isFinishing()) {
                finished.add(e);
            }
        }
        if (finished.isEmpty()) {
            return false;
        }
        Entry oldTop = topEntry();
        boolean topGoes = finished.contains(oldTop);
        if (topGoes && oldTop.state == State.RESUMED) {
            oldTop.controller.pause();
            oldTop.state = State.PAUSED;
        }
        stack.removeAll(finished);
        Entry newTop = topEntry();
        if (topGoes && newTop != null && newTop.state == State.STOPPED) {
            newTop.controller.restart();
            newTop.state = State.PAUSED;
        }
        for (int i = finished.size() - 1; i >= 0; i--) {
            Entry f = finished.get(i);
            if (f.requestCode >= 0 && f.caller != null && stack.contains(f.caller)) {
                ShadowActivity s = shadowOf(f.activity);
                deliverResult(f.caller, f.callerActivity, f.requestCode, s.getResultCode(), s.getResultIntent());
            } else if (startedFromOutside.remove(f.activity) && shadowOf(f.activity).getResultIntent() != null) {
                // the result handed back to the program that started it (start(Intent))
                event("result " + shadowOf(f.activity).getResultCode() + Views.extras(shadowOf(f.activity).getResultIntent())
                        + " to the starting program");
            }
        }
        if (topGoes && newTop != null && newTop.state != State.RESUMED) {
            newTop.controller.resume();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                newTop.controller.topActivityResumed(true);
            }
            newTop.state = State.RESUMED;
        }
        for (int i = finished.size() - 1; i >= 0; i--) {
            destroy(finished.get(i));
        }
        return true;
    }

    private void destroy(Entry f) {
        if (f.state == State.RESUMED) {
            f.controller.pause();
            f.state = State.PAUSED;
        }
        if (f.state == State.PAUSED) {
            f.controller.stop();
            f.state = State.STOPPED;
        }
        View decor = f.activity.getWindow().peekDecorView();
        IBinder windowToken = decor != null ? decor.getWindowToken() : null;
        IBinder token = f.activity.getActivityToken();
        f.controller.destroy();
        event("finish " + f.activity.getClass().getSimpleName());
        // Windows the activity left open (a dialog shown and never dismissed) go with it, as on
        // a device ("has leaked window").
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root == decor || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }
            IBinder t = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (t != null && (t == token || t == windowToken)) {
                WindowManagerGlobal.getInstance().removeView(root, true);
                event("closed a window " + f.activity.getClass().getSimpleName() + " left open");
            }
        }
    }

    private void deliverResult(Entry caller, Activity callerActivity, int requestCode, int resultCode, Intent data) {
        Activity to = callerActivity != null ? callerActivity : caller.activity;
        data = copy(data);
        event("result " + resultCode + Views.extras(data) + " to " + to.getClass().getSimpleName()
                + " (request " + requestCode + ")");
        if (to != caller.activity) {
            // a tab's child: its group hands the result on (ActivityGroup.dispatchActivityResult)
            shadowOf(to).callOnActivityResult(requestCode, resultCode, data);
        } else {
            shadowOf(to).internalCallDispatchActivityResult(null, requestCode, resultCode, data);
        }
    }

    // ---------------------------------------------------------------- other apps

    /**
     * Registers an answer for intents that leave the app, keyed by action (or the target's class or
     * package name). The handler runs when such an intent is started; if it returns a result and the
     * app asked for one, the calling screen is paused and stopped (the other app covers it), then gets
     * the result and is resumed. Return null for no result.
     */
    public void onExternal(String actionOrComponent, Function<Intent, Instrumentation.ActivityResult> handler) {
        externalHandlers.put(actionOrComponent, handler);
    }

    private void external(Intent intent, int requestCode, Entry callerEntry, Activity callerActivity) {
        external.add(intent);
        event("external " + Views.intent(intent) + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
        Function<Intent, Instrumentation.ActivityResult> handler = null;
        ComponentName cn = intent.getComponent();
        if (intent.getAction() != null) {
            handler = externalHandlers.get(intent.getAction());
        }
        if (handler == null && cn != null) {
            handler = externalHandlers.get(cn.getClassName());
            if (handler == null) {
                handler = externalHandlers.get(cn.getPackageName());
            }
        }
        if (handler == null) {
            return;
        }
        Instrumentation.ActivityResult result = handler.apply(intent);
        // When no result was asked for, or the handler returns none, the caller is never paused or
        // stopped; on a device, the other app's screen would cover it all the same.
        if (result == null || requestCode < 0 || callerEntry == null || !stack.contains(callerEntry)) {
            return;
        }
        if (callerEntry.state == State.RESUMED) {
            callerEntry.controller.pause();
            Bundle saved = new Bundle();
            callerEntry.controller.saveInstanceState(saved);
            callerEntry.controller.stop();
            callerEntry.controller.restart();
            deliverResult(callerEntry, callerActivity, requestCode, result.getResultCode(), result.getResultData());
            callerEntry.controller.resume();
        } else {
            deliverResult(callerEntry, callerActivity, requestCode, result.getResultCode(), result.getResultData());
        }
    }

    /** Intents started that leave the app, in order. */
    public List<Intent> externalIntents() {
        return Collections.unmodifiableList(external);
    }

    /** Every intent the app started (and those given to start), in order. */
    public List<Intent> startedIntents() {
        return Collections.unmodifiableList(started);
    }

    // ---------------------------------------------------------------- reports

    /** The texts of every toast shown so far, oldest first. */
    public List<String> toasts() {
        return Views.toasts(app);
    }

    /** What the host did since the last call (activities started and finished, results, external intents…). */
    public List<String> takeEvents() {
        List<String> list = new ArrayList<>(events);
        events.clear();
        return list;
    }

    private void event(String text) {
        events.add(text);
    }

    /** A text view tree of what is shown: the screen, windows in front of it, the latest toast. */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        Entry e = topEntry();
        if (e == null) {
            return "(no activity)\n";
        }
        Map<View, Activity> decors = new LinkedHashMap<>();
        if (e.activity instanceof ActivityGroup) {
            for (Activity child : TabShadows.children((ActivityGroup) e.activity)) {
                decors.put(child.getWindow().peekDecorView(), child);
            }
        }
        sb.append("== ").append(e.activity.getClass().getSimpleName());
        if (current() != e.activity) {
            sb.append(" (tab: ").append(current().getClass().getSimpleName()).append(')');
        }
        sb.append('\n');
        Views.dump(app, sb, e.activity.getWindow().getDecorView(), 1, decors);
        for (View root : windows()) {
            sb.append("== ").append(Views.windowKind(root)).append('\n');
            Views.dump(app, sb, root, 1, decors);
        }
        List<String> toasts = toasts();
        if (!toasts.isEmpty()) {
            sb.append("toast: ").append(toasts.get(toasts.size() - 1)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Draws what is shown (the top activity's window, then the dialogs and popup windows in front
     * of it) into a PNG. Text is drawn only under @GraphicsMode(NATIVE).
     */
    public File screenshot(File png) {
        Entry e = topEntry();
        if (e == null) {
            throw new IllegalStateException("no activity shown");
        }
        Views.screenshot(e.activity.getWindow().getDecorView(), windows(), png);
        return png;
    }
}
