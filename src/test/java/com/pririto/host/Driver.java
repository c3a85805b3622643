package com.pririto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app as a device would, inside Robolectric's sandbox: starts its launcher activity,
 * follows the activities it starts and finishes, and acts on the screen as a person would (tap a
 * view by its text or id, type into a field, press back, let time pass). The host (AppHost) and
 * the job tests both drive the app through it.
 */
public class Driver {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The activities started for a result: their result goes to the activity below them when they finish. */
    private final Set<Activity> forResult = new HashSet<>();

    /** Starts the app's MAIN/LAUNCHER activity, as the launcher does. */
    public Driver launch() throws Exception {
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

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        boolean root = stack.isEmpty();
        if (!root) stack.peek().pause().stop();
        ActivityController<? extends Activity> made = Robolectric.buildActivity(type, intent);
        // Only the task's first activity is its root, as on a device.
        shadowOf(made.get()).setIsTaskRoot(root);
        stack.push(made.setup());
    }

    /** Lets MS of time pass on the main looper and for the app's own threads, then follows the app. */
    public void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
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
                if (next.getComponent() != null) started.push(next);
            }
            for (Intent next : started) {
                start(next);
                if (wantResult.contains(next)) forResult.add(stack.peek().get());
            }
            if (!started.isEmpty()) continue;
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

    /** The visible windows, bottom first: the activity's, then its dialogs'. */
    public List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> visible = new ArrayList<>();
        for (Object v : new ArrayList<>((List<?>) views.get(instance))) {
            if (((View) v).isShown()) visible.add((View) v);
        }
        return visible;
    }

    /** The screen as text: each visible text, with the ids of the views that take taps or text. */
    public String screen() throws Exception {
        StringBuilder out = new StringBuilder("== ").append(activity() == null ? "(no activity)" : activity().getClass().getSimpleName()).append('\n');
        for (View root : windows()) describe(root, out);
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? "#" + name(view) : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("  [field ").append(id).append(" hint=\"").append(edit.getHint() == null ? "" : edit.getHint())
                    .append("\"] ").append(edit.getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isClickable() ? "  [tap " + id + "] " : "  ").append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && !id.isEmpty()) {
            out.append("  [tap ").append(id).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    /** Draws the visible windows into a PNG. */
    public void screenshot(File file) throws Exception {
        List<View> roots = windows();
        if (roots.isEmpty() || roots.get(0).getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(roots.get(0).getWidth(), roots.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int[] at = new int[2];
        for (View root : roots) {
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** The visible view with this id (#name or name), or this text; for fields also this hint. Topmost window first. */
    public View find(String key, boolean field) throws Exception {
        String bare = key.startsWith("#") ? key.substring(1) : key;
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View hit = find(roots.get(i), bare, field);
            if (hit != null) return hit;
        }
        throw new IllegalArgumentException("nothing on screen is " + key + "\n" + screen());
    }

    private View find(View view, String key, boolean field) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() > 0 && key.equals(name(view)) && (!field || view instanceof EditText)) return view;
        if (field && view instanceof EditText && ((EditText) view).getHint() != null
                && key.equals(((EditText) view).getHint().toString())) return view;
        if (!field && view instanceof TextView && key.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), key, field);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the view with this text or id (or its nearest clickable parent), then lets the app settle. */
    public Driver tap(String key) throws Exception {
        View view = find(key, false);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : view).performClick();
        settle(300);
        return this;
    }

    public Driver type(String key, String text) throws Exception {
        ((EditText) find(key, true)).setText(text);
        settle(100);
        return this;
    }

    /** Presses back: to the topmost dialog if one shows, else to the activity. */
    public Driver back() throws Exception {
        List<View> roots = windows();
        View top = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (top != null && activity() != null && top != activity().getWindow().getDecorView()) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (activity() != null) {
            activity().onBackPressed();
        }
        settle(300);
        return this;
    }
}
