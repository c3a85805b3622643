package com.pririto.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The app's host here, in place of a device: starts the app as the launcher would (the manifest's
 * Application, then its MAIN/LAUNCHER activity) under Robolectric, shows each new screen by
 * printing its visible texts (with the ids of the views that take taps or text) and writing a
 * screenshot PNG, and passes on a person's input, one line from standard input at a time:
 * <pre>
 *   tap TEXT|#id        tap the view with that text or id (允许 / 拒绝 answer the system's permission dialog)
 *   tap #id N [TEXT|#id]  tap row N (from 0) of that list or grid (or the one in that view), or the view in it with that text or id
 *   touch #id X Y [twice|to X2 Y2]  a finger's tap, double tap or drag at X, Y (fractions of the view's width and height)
 *   type #id|HINT|N TEXT  type TEXT into the field with that id or hint, or the Nth field on the screen
 *   scroll [down|up|right|left] [#id]  swipe that list, view or pager, or the screen's largest, to show what lies that way (past a list's end it pulls its refresh layout)
 *   page JSON           the shown web page sends JSON to the app's bridge, as its script's js2app.cmd(JSON)
 *   open URL            open a link as when a person taps it in another app
 *   back                press the back key (leaves another app's or the system's screen)
 *   wait [MS]           let time pass (default 1000 ms)
 *   quit
 * </pre>
 * Screenshots go to the folder in the system property host.screens (default target/screens); the
 * device's photos are the JPEGs in the folder in host.photos (see Photos).
 * It is no test: {@link #main} runs it through JUnit only to get Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final Driver app = new Driver();
    private final File screens = new File(System.getProperty("host.screens", "target/screens"));
    private String lastScreen = "";
    private int shots;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        app.launch();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap": app.tap(line.substring(4).trim()); break;
                    case "touch": app.touch(line.substring(5).trim()); break;
                    case "type": app.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "scroll": scroll(line.substring(6).trim()); break;
                    case "page": app.page(line.substring(4).trim()); break;
                    case "open": app.open(words[1]); break;
                    case "back": app.back(); break;
                    case "wait": app.settle(words.length > 1 ? Long.parseLong(words[1]) : 1000); break;
                    case "quit": return;
                    default: System.out.println("? tap TEXT|#id|#id N [TEXT|#id], touch #id X Y [twice|to X2 Y2], type #id|HINT|N TEXT, scroll [down|up|right|left] [#id], page JSON, open URL, back, wait [MS], quit");
                }
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
            show();
        }
    }

    private void scroll(String args) throws Exception {
        String key = null;
        String direction = "down";
        for (String word : args.split("\\s+")) {
            if (word.matches("up|down|left|right")) direction = word;
            else if (word.startsWith("#")) key = word;
        }
        app.scroll(direction, key);
    }

    /** Prints the screen when its texts have changed, and writes its screenshot. */
    private void show() throws Exception {
        String screen = app.screen();
        System.out.print(screen.equals(lastScreen) ? "  (texts unchanged)\n" : screen);
        lastScreen = screen;
        String name = app.activity() == null ? "none" : app.activity().getClass().getSimpleName();
        File file = new File(screens, String.format("%03d-%s.png", ++shots, name));
        app.screenshot(file);
        System.out.println("   (screenshot " + file.getPath() + ")");
    }
}
