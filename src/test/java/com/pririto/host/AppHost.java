package com.pririto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's host here, in place of a device: starts the app as the launcher would (the manifest's
 * Application, then its MAIN/LAUNCHER activity) under Robolectric, shows each new screen by
 * printing its visible texts (with the ids of the views that take taps or text) and writing a
 * screenshot PNG, and passes on a person's input, one line from standard input at a time:
 * <pre>
 *   tap TEXT|#id        tap the view with that text or id
 *   type #id|HINT TEXT  type TEXT into the field with that id or hint
 *   back                press back
 *   wait [MS]           let time pass (default 1000 ms)
 *   quit
 * </pre>
 * Screenshots go to the folder in the system property host.screens (default target/screens).
 * It is no test: {@link #main} runs it through JUnit only to get Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File screens = new File(System.getProperty("host.screens", "target/screens"));
    private String lastScreen = "";
    private int shots;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        start(launcher);
        settle(500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap": tap(line.substring(4).trim()); break;
                    case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": back(); break;
                    case "wait": settle(words.length > 1 ? Long.parseLong(words[1]) : 1000); continue;
                    case "quit": return;
                    default: System.out.println("? tap TEXT|#id, type #id|HINT TEXT, back, wait [MS], quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(300);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets MS of time pass on the main looper and for the app's own threads, then follows the app. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
        show();
    }

    /** Starts the activities that the current one asked for, and drops the ones that finished. */
    private void follow() throws Exception {
        for (ActivityController<? extends Activity> top = stack.peek(); top != null; top = stack.peek()) {
            Intent next = shadowOf(top.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            } else if (top.get().isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
            } else {
                return;
            }
        }
    }

    private List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> visible = new ArrayList<>();
        for (Object v : new ArrayList<>((List<?>) views.get(instance))) {
            View view = (View) v;
            if (view.isShown()) visible.add(view);
        }
        if (visible.isEmpty() && !stack.isEmpty()) visible.add(stack.peek().get().getWindow().getDecorView());
        return visible;
    }

    private void show() throws Exception {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) describe(root, out);
        String screen = "== " + (stack.isEmpty() ? "(no activity)" : stack.peek().get().getClass().getSimpleName())
                + (stack.isEmpty() || !stack.peek().get().isFinishing() ? "" : " (finishing)") + "\n" + out;
        if (screen.equals(lastScreen)) return;
        lastScreen = screen;
        System.out.print(screen);
        screenshot();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? "#" + name(view) + " " : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("  [field ").append(id).append("hint=\"").append(edit.getHint() == null ? "" : edit.getHint())
                    .append("\"] ").append(edit.getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isClickable() ? "  [tap " + id.trim() + "] " : "  ").append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && !id.isEmpty()) {
            out.append("  [tap ").append(id.trim()).append("]\n");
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

    private void screenshot() throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        if (base.getWidth() == 0 || base.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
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
        String activity = stack.isEmpty() ? "none" : stack.peek().get().getClass().getSimpleName();
        File file = new File(screens, String.format("%03d-%s.png", ++shots, activity));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("   (screenshot " + file.getPath() + ")");
    }

    private View find(String key, boolean field) throws Exception {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View hit = find(roots.get(i), key.startsWith("#") ? key.substring(1) : key, field);
            if (hit != null) return hit;
        }
        throw new IllegalArgumentException("nothing on screen is " + key);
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

    private void tap(String key) throws Exception {
        View view = find(key, false);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : view).performClick();
    }

    private void type(String key, String text) throws Exception {
        ((EditText) find(key, true)).setText(text);
    }

    private void back() throws Exception {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        if (!stack.isEmpty() && top != stack.peek().get().getWindow().getDecorView()) {
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (!stack.isEmpty()) {
            stack.peek().get().onBackPressed();
        }
    }
}
