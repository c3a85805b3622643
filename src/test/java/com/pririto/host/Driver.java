package com.pririto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app as a device would, inside Robolectric's sandbox: starts its launcher activity,
 * follows the activities it starts and finishes, and acts on the screen as a person would (tap a
 * view by its text or id, or a list's row, touch a point of a view, type into a field, scroll,
 * press back, let time pass). As the device's system it lays out the windows (a dialog's at the
 * size and gravity it asks), asks the person for the permissions the app requests, shows other
 * apps' and the system's screens that the app starts (back hands RESULT_CANCELED to the asker),
 * creates the app's services on bind, shows toasts, notifications and the text messages that the
 * SMS stand-in sends, holds the photos (Photos), and opens links. The host (AppHost) and the job
 * tests both drive the app through it.
 */
public class Driver {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The activities started for a result: their result goes to the activity below them when they finish. */
    private final Set<Activity> forResult = new HashSet<>();
    /** A screen of the system or of another app on top of the app, the activity under it, and whether it waits for a result. */
    private Intent system;
    private Activity systemFor;
    private boolean systemForResult;
    /** The permission request that the system's dialog asks the person about, and the requests seen. */
    private ShadowActivity.PermissionsRequest asked;
    private final Set<Object> requests = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Toasts, notifications and text messages with the device time until which they show (a notification's, until a screen shows it). */
    private final List<Object[]> notices = new ArrayList<>();
    private int toasts, texts;
    /** Each notification in the bar as last shown, by its key. */
    private final Map<String, String> notified = new HashMap<>();

    /** Starts the app's MAIN/LAUNCHER activity, as the launcher does. */
    public Driver launch() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // A window takes the size it asks for, placed by its gravity on the screen, as a dialog's does on a device.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        Photos.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        follow();
        start(launcher);
        settle(500);
        return this;
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Starts the activity in the task as the system does, on the host's stack: NEW_TASK with
     * CLEAR_TASK finishes the task's activities first; CLEAR_TOP (or launchMode singleTask) finishes
     * those above an instance already there, which takes the intent (onNewIntent) when SINGLE_TOP or
     * its launch mode asks, else is finished too; SINGLE_TOP (or singleTop) hands it to the top one
     * of that class. The finished ones leave in follow.
     */
    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int flags = intent.getFlags();
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        ActivityController<? extends Activity> there = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (there == null && c.get().getClass() == type && !c.get().isFinishing()) there = c;
        }
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
        boolean clearTask = (flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (clearTask) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        } else if (clearTop && there != null) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c == there && singleTop) break;
                c.get().finish();
                if (c == there) break;
            }
        }
        if (there != null && !there.get().isFinishing() && (clearTop || there == stack.peek() && singleTop)) {
            boolean top = there == stack.peek();
            if (top) there.pause();
            there.newIntent(intent);
            if (top) there.resume();
            return;
        }
        boolean root = stack.isEmpty() || clearTask;
        if (!stack.isEmpty()) stack.peek().pause().stop();
        ActivityController<? extends Activity> made = Robolectric.buildActivity(type, intent);
        // Only the task's first activity is its root, as on a device.
        shadowOf(made.get()).setIsTaskRoot(root);
        stack.push(made.setup());
    }

    /** Lets MS of time pass on the main looper and for the app's own threads, then follows the app. */
    public void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            Thread.sleep(20);
            // The network takes real time, however fast the device's clock runs here (at most 2 s a step).
            for (int w = 0; w < 100 && onTheWire(); w++) Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            watch();
            for (View root : windows()) frame(root);
        }
    }

    /** Whether a request is on the wire: OkHttp names the thread that carries a call after its URL. */
    private static boolean onTheWire() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }

    /** What a frame does for scrolling: each view's running scroll (a pager's turn, a fling) moves on. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) frame(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Takes in the new toasts, notifications, text messages and permission requests. */
    private void watch() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Toast toast = shown.get(toasts);
            notices.add(new Object[]{"(toast) " + ReflectionHelpers.getField(Shadow.extract(toast), "text"),
                    SystemClock.uptimeMillis() + (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)});
        }
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("UMSMS");
        for (; texts < sms.size(); texts++) {
            notices.add(new Object[]{"(SMS) " + sms.get(texts).msg, SystemClock.uptimeMillis() + 60_000});
        }
        NotificationManager bar = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : bar.getActiveNotifications()) {
            // A new or changed notification shows until a screen has shown it (see screen).
            Bundle extras = posted.getNotification().extras;
            String line = "(notification) " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!line.equals(notified.put(posted.getKey(), line))) notices.add(new Object[]{line, Long.MAX_VALUE});
        }
        notices.removeIf(n -> (Long) n[1] < SystemClock.uptimeMillis());
        Activity top = activity();
        if (asked != null || system != null || top == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || !requests.add(request)) return;
        asked = request;
        stack.peek().pause();
        // What is granted already is granted again at once, without the dialog.
        if (Arrays.stream(request.requestedPermissions).allMatch(p -> top.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)) answer(true);
    }

    /** The person's answer in the system's permission dialog, handed to the activity (or its fragment) that asked. */
    private void answer(boolean allow) {
        Activity top = activity();
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = Arrays.stream(asked.requestedPermissions).mapToInt(top::checkSelfPermission).toArray();
        ShadowActivity.PermissionsRequest request = asked;
        asked = null;
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        stack.peek().resume();
    }

    /** Starts the activities that the current one asked for, and drops the ones that finished. */
    private void follow() throws Exception {
        for (ActivityController<? extends Activity> top = stack.peek(); top != null; top = stack.peek()) {
            // Robolectric hands the started intents back newest first: start them in their order.
            Deque<Intent> started = new ArrayDeque<>();
            Set<Intent> wantResult = new HashSet<>();
            for (Intent next; (next = shadowOf(top.get()).getNextStartedActivity()) != null; ) {
                // The same intent heads the list of those started for a result when it was one.
                ShadowActivity.IntentForResult request = shadowOf(top.get()).peekNextStartedActivityForResult();
                if (request != null && request.intent == next) {
                    shadowOf(top.get()).getNextStartedActivityForResult();
                    if (request.requestCode >= 0) wantResult.add(next);
                }
                // The system's permission dialog is shown from the request itself (see watch).
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) started.push(next);
            }
            for (Intent next : started) {
                if (!ofApp(next)) {
                    // Another app's or the system's screen: it shows until the person goes back.
                    system = next;
                    systemFor = top.get();
                    systemForResult = wantResult.contains(next);
                    top.pause();
                    continue;
                }
                start(next);
                if (wantResult.contains(next)) forResult.add(stack.peek().get());
            }
            if (system != null) return;
            if (!started.isEmpty()) continue;
            // finishAffinity finishes the activities under its caller in the task too.
            boolean under = false;
            for (ActivityController<? extends Activity> c : stack) {
                if (under) c.get().finish();
                under |= Shadow.<Affinity>extract(c.get()).finished;
            }
            boolean dropped = false;
            for (ActivityController<? extends Activity> below : new ArrayList<>(stack)) {
                if (below.get().isFinishing() && !below.get().isDestroyed()) {
                    if (below == top) below.pause();
                    below.stop().destroy();
                    List<ActivityController<? extends Activity>> order = new ArrayList<>(stack);
                    int at = order.indexOf(below);
                    stack.remove(below);
                    if (forResult.remove(below.get()) && at + 1 < order.size()) {
                        Activity done = below.get();
                        shadowOf(order.get(at + 1).get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    dropped = true;
                }
            }
            if (!dropped || stack.isEmpty()) return;
            shadowOf(stack.peekLast().get()).setIsTaskRoot(true);
            if (stack.peek() != top) stack.peek().restart().resume();
        }
    }

    /**
     * The system's side of Activity.finishAffinity (registered in robolectric.properties), which
     * Robolectric takes for a plain finish: it marks its caller, and follow finishes the activities
     * under it in the task as well.
     */
    @Implements(Activity.class)
    public static class Affinity extends ShadowActivity {
        private boolean finished;

        @Implementation
        protected void finishAffinity() {
            super.finishAffinity();
            finished = true;
        }
    }

    /**
     * Makes an intent the app started into the app's activity that takes it, as the system resolves
     * it; false when it is no activity of the app's.
     */
    private static boolean ofApp(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        if (found == null || !app.getPackageName().equals(found.activityInfo.packageName)) return false;
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        return true;
    }

    /** The screen of the system or of another app that shows over the app, or null. */
    public Intent systemScreen() {
        return asked != null ? new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS) : system;
    }

    /** The lines that the system's screen shows, or null while the app's own screen shows. */
    private List<String> systemLines() {
        if (asked != null) {
            return Arrays.asList("(system) permission request from " + activity().getClass().getSimpleName() + ": "
                    + String.join(", ", asked.requestedPermissions), "[tap 允许]", "[tap 拒绝]");
        }
        if (system == null) return null;
        String name = system.getComponent() != null ? system.getComponent().flattenToShortString()
                : system.getAction() + (system.getType() == null ? "" : " " + system.getType())
                + (system.getData() == null ? "" : " " + system.getData());
        Intent shared = system.getParcelableExtra(Intent.EXTRA_INTENT);
        if (shared != null) {
            name += ": " + shared.getAction() + " " + shared.getType()
                    + (shared.hasExtra(Intent.EXTRA_STREAM) ? " " + shared.getParcelableExtra(Intent.EXTRA_STREAM) : "")
                    + (shared.hasExtra(Intent.EXTRA_TEXT) ? " \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "");
        }
        return Arrays.asList("(system) another app's screen: " + name, "(back returns to the app)");
    }

    /** The visible windows of the top activity, bottom first: the activity's, then its dialogs'. */
    public List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> visible = new ArrayList<>();
        Set<View> below = new HashSet<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() != activity()) below.add(c.get().getWindow().peekDecorView());
        }
        for (Object v : new ArrayList<>((List<?>) views.get(instance))) {
            View root = (View) v;
            Context owner = root.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (root.isShown() && !below.contains(root) && (!(owner instanceof Activity) || owner == activity())) visible.add(root);
        }
        // As the window manager stacks them: the activity's own window under its dialogs, whichever was added first.
        visible.sort(Comparator.comparing(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        return visible;
    }

    /**
     * The screen as text: each visible text, with the ids of the views that take taps or text, the
     * fields numbered; then the toasts and text messages that show; or the system's screen on top.
     */
    public String screen() throws Exception {
        StringBuilder out = new StringBuilder("== ").append(activity() == null ? "(no activity)" : activity().getClass().getSimpleName()).append('\n');
        List<String> system = systemLines();
        if (system != null) {
            for (String line : system) out.append("  ").append(line).append('\n');
        } else {
            int[] fields = {0};
            for (View root : windows()) describe(root, out, fields);
        }
        for (Object[] notice : notices) {
            out.append("  ").append(notice[0]).append('\n');
            // A notification is printed once: it goes with the next step of time.
            if ((Long) notice[1] == Long.MAX_VALUE) notice[1] = SystemClock.uptimeMillis();
        }
        return out.toString();
    }

    /** Whether a person sees some of the view: shown, and not scrolled or clipped off the screen. */
    private static boolean seen(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    private void describe(View view, StringBuilder out, int[] fields) {
        if (!seen(view)) return;
        String id = view.getId() > 0 ? "#" + name(view) : "";
        if (view.getParent() instanceof RecyclerView) {
            out.append("  - row ").append(((RecyclerView) view.getParent()).getChildAdapterPosition(view)).append('\n');
        } else if (view.getParent() instanceof AdapterView) {
            out.append("  - row ").append(((AdapterView<?>) view.getParent()).getPositionForView(view)).append('\n');
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("  [field ").append(++fields[0]).append(id.isEmpty() ? "" : " " + id).append(" hint=\"").append(edit.getHint() == null ? "" : edit.getHint())
                    .append("\"] ").append(edit.getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isClickable() ? "  [tap " + id + "] " : "  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof AdapterView || view instanceof RecyclerView) {
            // A list with no id goes by the nearest id around it.
            View named = view;
            while (named.getId() <= 0 && named.getParent() instanceof View) named = (View) named.getParent();
            if (named.getId() > 0 && first(named, AdapterView.class, RecyclerView.class) == view) out.append("  [list #").append(name(named)).append("]\n");
        } else if (view.isClickable() && !id.isEmpty()) {
            out.append("  [tap ").append(id).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, fields);
        }
    }

    private static String name(View view) {
        // an id made at run time (View.generateViewId) names no resource: the table would log it
        if (view.getId() >>> 24 == 0) return String.valueOf(view.getId());
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    /** Draws the visible windows into a PNG, with the toasts and text messages, or the system's screen over them. */
    public void screenshot(File file) throws Exception {
        List<View> roots = windows();
        if (roots.isEmpty() || roots.get(0).getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(roots.get(0).getWidth(), roots.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int[] at = new int[2];
        for (View root : roots) {
            WindowManager.LayoutParams attrs = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (attrs.dimAmount * 255), 0, 0, 0));
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        List<String> lines = new ArrayList<>();
        List<String> system = systemLines();
        if (system != null) {
            canvas.drawColor(0xC0000000);
            lines.addAll(system);
        }
        for (Object[] notice : notices) lines.add((String) notice[0]);
        Paint paint = new Paint();
        float dp = roots.get(0).getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * dp);
        for (int i = 0; i < lines.size(); i++) {
            float y = bitmap.getHeight() - 24 * dp * (lines.size() - i);
            paint.setColor(0xE0303030);
            canvas.drawRect(0, y - 4 * dp, bitmap.getWidth(), y + 20 * dp, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(lines.get(i), 8 * dp, y + 12 * dp, paint);
        }
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /**
     * The view on the screen with this id (#name or name), or this text; for fields also this hint or
     * their number on the screen. Topmost window first, in the windows that a touch reaches: one
     * under a dialog's window is covered. One that a scrolling list or view holds out of sight is
     * scrolled into sight first, as a person scrolls to it.
     */
    public View find(String key, boolean field) throws Exception {
        return find(key, field, 0);
    }

    /** How long a person waits for a view to show before saying it isn't there (ms of device time). */
    private static final long PATIENCE = 3000;

    /** As find, letting up to WAIT ms of device time pass, in settle steps, until the view shows. */
    private View find(String key, boolean field, long wait) throws Exception {
        if (systemLines() != null) throw new IllegalStateException("the system's screen is on top\n" + screen());
        String bare = key.startsWith("#") ? key.substring(1) : key;
        View hit = await(wait, () -> lookup(bare, field, true));
        if (hit == null && lookup(bare, field, false) != null) throw new IllegalArgumentException(key + " is covered by the window over it\n" + screen());
        return inSight(hit, key);
    }

    /** FOUND's view, letting up to WAIT ms of device time pass, in settle steps, until it gives one; else null. */
    private View await(long wait, Callable<View> found) throws Exception {
        View view;
        for (long waited = 0; (view = found.call()) == null && waited < wait; waited += 100) settle(50);
        return view;
    }

    /** The view with this id, text, hint or field number in the windows a touch reaches (TOUCHED), else in any window; or null. */
    private View lookup(String bare, boolean field, boolean touched) throws Exception {
        List<View> roots = windows();
        List<View> reached = touched ? touched(roots) : roots;
        if (field && bare.matches("\\d+")) {
            List<View> all = new ArrayList<>();
            for (View root : roots) fields(root, all);
            int n = Integer.parseInt(bare);
            if (n >= 1 && n <= all.size()) return reached.contains(all.get(n - 1).getRootView()) ? all.get(n - 1) : null;
        }
        View hit = null;
        for (int i = reached.size() - 1; i >= 0 && hit == null; i--) hit = find(reached.get(i), bare, field, true);
        for (int i = reached.size() - 1; i >= 0 && hit == null; i--) hit = find(reached.get(i), bare, field, false);
        return hit;
    }

    /**
     * The windows that a touch reaches, bottom first: from the top down, those that take touches,
     * down to the first that takes them all (a dialog's window, modal: neither NOT_FOCUSABLE nor
     * NOT_TOUCH_MODAL), which covers the ones below.
     */
    private static List<View> touched(List<View> roots) {
        List<View> reached = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            int flags = ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            reached.add(0, roots.get(i));
            if ((flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) break;
        }
        return reached;
    }

    private View inSight(View view, String key) throws Exception {
        if (view == null) throw new IllegalArgumentException("nothing on screen is " + key + "\n" + screen());
        for (int i = 0; i < 5 && !seen(view); i++) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            settle(100);
        }
        if (!seen(view)) throw new IllegalArgumentException(key + " is out of sight, and no scrolling brings it\n" + screen());
        return view;
    }

    private static void fields(View view, List<View> all) {
        if (!seen(view)) return;
        if (view instanceof EditText) all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), all);
        }
    }

    private static View find(View view, String key, boolean field, boolean onScreen) {
        if (onScreen ? !seen(view) : view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() > 0 && key.equals(name(view)) && (!field || view instanceof EditText)) return view;
        if (field && view instanceof EditText && ((EditText) view).getHint() != null
                && key.equals(((EditText) view).getHint().toString())) return view;
        if (!field && view instanceof TextView && key.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), key, field, onScreen);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static final Pattern ROW = Pattern.compile("(#\\S+) (\\d+)(?: (.+))?");

    /**
     * Taps as a finger does: the view with this text or id, or "#list N [KEY]", row N (from 0) of
     * the list or grid with that id, or the view in it with that text or id. The tap goes to the
     * nearest view that takes clicks, or to the list whose row it is. In the system's permission
     * dialog, 允许 allows and 拒绝 refuses. Then lets the app settle.
     */
    public Driver tap(String key) throws Exception {
        if (asked != null && (key.equals("允许") || key.equals("拒绝"))) {
            answer(key.equals("允许"));
            settle(300);
            return this;
        }
        Matcher row = ROW.matcher(key);
        View view;
        if (row.matches()) {
            View list = find(row.group(1), false, PATIENCE);
            int n = Integer.parseInt(row.group(2));
            view = await(PATIENCE, () -> row(list, n));
            if (view == null) throw new IllegalArgumentException("row " + n + " of " + row.group(1) + " is not on the screen: scroll to it");
        } else {
            view = find(key, false, PATIENCE);
        }
        if (row.matches() && row.group(3) != null) {
            String bare = row.group(3).startsWith("#") ? row.group(3).substring(1) : row.group(3);
            View in = find(view, bare, false, true);
            view = inSight(in != null ? in : find(view, bare, false, false), row.group(3));
        }
        for (View target = view; ; target = (View) target.getParent()) {
            if (target.isClickable()) {
                target.performClick();
                break;
            }
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int at = list.getPositionForView(target);
                list.performItemClick(target, at, list.getItemIdAtPosition(at));
                break;
            }
            if (!(target.getParent() instanceof View)) {
                view.performClick();
                break;
            }
        }
        settle(300);
        return this;
    }

    /** Row N of a list or grid (or of the one in this group), or of another group of views, as it shows now; or null. */
    private static View row(View list, int n) {
        View row = null;
        View in = first(list, AdapterView.class, RecyclerView.class);
        if (in != null) list = in;
        if (list instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
            row = holder == null ? null : holder.itemView;
        } else if (list instanceof AdapterView) {
            row = ((AdapterView<?>) list).getChildAt(n - ((AdapterView<?>) list).getFirstVisiblePosition());
        } else if (list instanceof ViewGroup) {
            row = ((ViewGroup) list).getChildAt(n);
        }
        return row;
    }

    /** The first view in sight, VIEW or in it, of one of these TYPES, or null. */
    private static View first(View view, Class<?>... types) {
        if (!seen(view)) return null;
        for (Class<?> type : types) {
            if (type.isInstance(view)) return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View in = first(((ViewGroup) view).getChildAt(i), types);
            if (in != null) return in;
        }
        return null;
    }

    /** The topmost window whose flags lack FLAG (the one that takes touches or keys), else the lowest; null with none. */
    private View topmost(int flag) throws Exception {
        List<View> roots = windows();
        int i = roots.size() - 1;
        if (i < 0) return null;
        while (i > 0 && (((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags & flag) != 0) i--;
        return roots.get(i);
    }

    private static final Pattern TOUCH = Pattern.compile("(\\S+) ([\\d.]+) ([\\d.]+)( twice| to ([\\d.]+) ([\\d.]+))?");

    /**
     * Touches the view with this id or text as a finger does, "KEY X Y", at X, Y (fractions of its
     * width and height from its top left): a tap; "KEY X Y twice", a double tap; "KEY X Y to X2 Y2",
     * a drag. Then lets the app settle.
     */
    public Driver touch(String args) throws Exception {
        Matcher m = TOUCH.matcher(args);
        if (!m.matches()) throw new IllegalArgumentException("touch #id X Y [twice|to X2 Y2]");
        View view = find(m.group(1), false, PATIENCE);
        float x = Float.parseFloat(m.group(2)), y = Float.parseFloat(m.group(3));
        if (m.group(5) != null) drag(view, x, y, Float.parseFloat(m.group(5)), Float.parseFloat(m.group(6)));
        else for (int i = 0; i < (m.group(4) == null ? 1 : 2); i++) drag(view, x, y, x, y);
        settle(500);
        return this;
    }

    /**
     * A finger down on VIEW at X, Y (fractions of its size), moved to X2, Y2 in steps 50 ms apart
     * and lifted, 50 ms before the next touch: the events go to the topmost window that takes
     * touches, as the screen sends them.
     */
    private void drag(View view, float x, float y, float x2, float y2) throws Exception {
        View top = topmost(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        int[] at = new int[2], window = new int[2];
        view.getLocationOnScreen(at);
        top.getLocationOnScreen(window);
        int steps = x == x2 && y == y2 ? 0 : 10;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps + 1; i++) {
            float f = Math.min(i, Math.max(steps, 1)) / (float) Math.max(steps, 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] - window[0] + view.getWidth() * (x + (x2 - x) * f),
                    at[1] - window[1] + view.getHeight() * (y + (y2 - y) * f), 0);
            top.dispatchTouchEvent(event);
            event.recycle();
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Types TEXT into the field with this id, hint or number on the screen (from 1). */
    public Driver type(String key, String text) throws Exception {
        ((EditText) find(key, true, PATIENCE)).setText(text);
        settle(100);
        return this;
    }

    /**
     * Scrolls by most of a screen as a finger's swipe does: DIRECTION down, up, right or left shows
     * what lies that way; a pager turns one page. The list or scrolling view with this id, else the
     * largest one on the screen that can scroll that way.
     */
    public Driver scroll(String direction, String key) throws Exception {
        boolean across = direction.equals("left") || direction.equals("right");
        int sign = direction.equals("up") || direction.equals("left") ? -1 : 1;
        View view = key == null ? null : find(key, false);
        if (view == null) {
            List<View> roots = windows();
            view = scrollable(roots.get(roots.size() - 1), across, sign, null);
        }
        if (!across && (view == null || !view.canScrollVertically(sign))) {
            // Past a list's end (or start) the swipe pulls the refresh layout around it: it loads more (or refreshes).
            View pull = view != null ? view : first(windows().get(windows().size() - 1), RefreshLayout.class);
            while (pull != null && !(pull instanceof RefreshLayout)) pull = pull.getParent() instanceof View ? (View) pull.getParent() : null;
            if (pull != null) {
                drag(pull, 0.5f, sign > 0 ? 0.8f : 0.2f, 0.5f, sign > 0 ? 0.2f : 0.8f);
                settle(1000);
                return this;
            }
        }
        if (view == null) throw new IllegalArgumentException("nothing on screen scrolls " + direction);
        int d = sign * 3 * (across ? view.getWidth() : view.getHeight()) / 4;
        if (view instanceof ViewPager) ((ViewPager) view).setCurrentItem(((ViewPager) view).getCurrentItem() + sign);
        else if (view instanceof RecyclerView) ((RecyclerView) view).scrollBy(across ? d : 0, across ? 0 : d);
        else if (view instanceof AbsListView && !across) ((AbsListView) view).scrollListBy(d);
        else view.scrollBy(across ? d : 0, across ? 0 : d);
        settle(500);
        return this;
    }

    private static View scrollable(View view, boolean across, int sign, View best) {
        if (!seen(view)) return best;
        if ((across ? view.canScrollHorizontally(sign) : view.canScrollVertically(sign)) && (best == null
                || view.getWidth() * view.getHeight() > best.getWidth() * best.getHeight())) best = view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) best = scrollable(((ViewGroup) view).getChildAt(i), across, sign, best);
        }
        return best;
    }

    /** What the shown web page's script does with window.js2app.cmd(JSON): the call reaches the app's bridge on the page's thread. */
    public Driver page(String json) throws Exception {
        List<View> roots = windows();
        List<View> all = new ArrayList<>();
        for (View root : roots) webViews(root, all);
        if (all.isEmpty()) throw new IllegalArgumentException("no web page on the screen");
        Object bridge = shadowOf((WebView) all.get(0)).getJavascriptInterface("js2app");
        if (bridge == null) throw new IllegalArgumentException("the page has no js2app bridge");
        Method cmd = bridge.getClass().getMethod("cmd", String.class);
        cmd.setAccessible(true);
        Exception[] failed = {null};
        Thread script = new Thread(() -> {
            try {
                cmd.invoke(bridge, json);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        script.start();
        script.join();
        if (failed[0] != null) throw failed[0];
        settle(1000);
        return this;
    }

    private static void webViews(View view, List<View> all) {
        if (view instanceof WebView && view.isShown()) all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), all);
        }
    }

    /** Opens a link as the system does when a person taps one elsewhere: in the app's activity that takes it. */
    public Driver open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!ofApp(view)) throw new IllegalArgumentException("no activity of the app takes " + link);
        start(view);
        settle(500);
        return this;
    }

    /**
     * Presses back: the system's permission dialog refuses, another app's screen closes (the app
     * gets RESULT_CANCELED if it waited for a result); else the key goes down and up to the topmost
     * window that takes keys, a dialog's if one shows, else the activity's.
     */
    public Driver back() throws Exception {
        if (asked != null) {
            answer(false);
        } else if (system != null) {
            Intent shown = system;
            system = null;
            if (systemForResult) shadowOf(systemFor).receiveResult(shown, Activity.RESULT_CANCELED, null);
            stack.peek().resume();
        } else {
            View top = topmost(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            if (top != null) {
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
        settle(300);
        return this;
    }
}
