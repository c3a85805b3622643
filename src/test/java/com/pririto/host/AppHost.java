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
                    case "type": app.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": app.back(); break;
                    case "wait": app.settle(words.length > 1 ? Long.parseLong(words[1]) : 1000); break;
                    case "quit": return;
                    default: System.out.println("? tap TEXT|#id, type #id|HINT TEXT, back, wait [MS], quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            show();
        }
    }

    /** Prints the screen and writes its screenshot when it has changed. */
    private void show() throws Exception {
        String screen = app.screen();
        if (screen.equals(lastScreen)) return;
        lastScreen = screen;
        System.out.print(screen);
        String name = app.activity() == null ? "none" : app.activity().getClass().getSimpleName();
        File file = new File(screens, String.format("%03d-%s.png", ++shots, name));
        app.screenshot(file);
        System.out.println("   (screenshot " + file.getPath() + ")");
    }
}
