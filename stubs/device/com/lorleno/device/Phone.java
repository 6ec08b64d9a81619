// Stand-in for the phone: runs LorleNo's MainActivity in Robolectric (its host here) and plays a
// script of user steps, printing what it does and sees. It does only what a phone does that
// Robolectric leaves out: it binds the service, and keeps Robolectric's clock in step with real time.
package com.lorleno.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorleno.android.MainActivity;
import com.lorleno.android.RemoteControlService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static long clock = System.nanoTime();
    private int toastsSeen, notificationsSeen;

    /** Starts the app as a launcher tap would, with its service bound as the system binds it. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        RemoteControlService service = Robolectric.setupService(RemoteControlService.class);
        Intent bind = new Intent(app, RemoteControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RemoteControlService.class), service.onBind(bind));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return activity;
    }

    /** Runs what is due on the main thread, with the clock moved on by the real time that passed. */
    public static void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - clock)));
        clock = now;
    }

    /** Lets real time pass, the app running meanwhile. */
    public static void run(long milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        do { pump(); Thread.sleep(10); } while (System.currentTimeMillis() < end);
    }

    /** Every window's root view, the topmost last. */
    public static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown()) shown.add(root);
        return shown;
    }

    /** The visible view that shows the text or has it as its description, topmost window first. */
    public static View find(String text) {
        List<View> roots = windows();
        Collections.reverse(roots);
        for (View root : roots) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if ((view instanceof TextView label && text.contentEquals(label.getText()))
                || (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))) return view;
        if (view instanceof EditText field && field.getHint() != null && text.contentEquals(field.getHint())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap: on the view itself, the nearest clickable parent, or its row in a list. */
    public static void tap(String text) {
        View view = required(text);
        for (View current = view; current != null; current = current.getParent() instanceof View parent ? parent : null) {
            if (current.getParent() instanceof AdapterView<?> list) {
                int position = list.getPositionForView(current);
                list.performItemClick(current, position, list.getItemIdAtPosition(position));
                return;
            }
            if (current.isClickable()) { current.performClick(); return; }
        }
        view.performClick();
    }

    private static View required(String text) {
        View view = find(text);
        if (view == null) throw new IllegalStateException("nothing shows \"" + text + "\"");
        return view;
    }

    @Test public void play() throws Exception {
        String path = System.getProperty("script", "");
        BufferedReader script = new BufferedReader(path.isEmpty() ? new InputStreamReader(System.in) : new FileReader(path));
        launch();
        run(500);
        for (String line; (line = script.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap" -> tap(rest);
                case "longpress" -> required(rest).performLongClick();
                case "type" -> type(rest);
                case "back" -> back();
                case "wait" -> run((long) (Double.parseDouble(rest) * 1000));
                case "dump" -> dump();
                case "shot" -> shot(rest);
                default -> throw new IllegalArgumentException("unknown step: " + line);
            }
            run(300);
        }
    }

    /** type HINT TEXT: the field is named by its hint or its current text, as a user sees it. */
    private static void type(String rest) {
        List<View> roots = windows();
        Collections.reverse(roots);
        for (int split = rest.indexOf(' '); split > 0; split = rest.indexOf(' ', split + 1)) {
            View field = find(rest.substring(0, split));
            if (field instanceof EditText edit) {
                edit.requestFocus();
                edit.setText(rest.substring(split + 1));
                return;
            }
        }
        throw new IllegalStateException("no field for \"" + rest + "\"");
    }

    private static void back() {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        long now = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    private void dump() {
        for (View root : windows()) {
            System.out.println("[window " + root.getClass().getSimpleName() + "]");
            texts(root, "  ");
        }
        List<ShadowToast> toasts = new ArrayList<>();
        int count = ShadowToast.shownToastCount();
        for (; toastsSeen < count; toastsSeen++) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        for (Notification notification : notifications)
            System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("[intent] " + started);
    }

    private static void texts(View view, String indent) {
        if (!view.isShown()) return;
        String text = view instanceof TextView label && label.getText().length() > 0 ? label.getText().toString() : null;
        if (view instanceof EditText field && text == null && field.getHint() != null) text = "(" + field.getHint() + ")";
        if (text == null && view.getContentDescription() != null && !(view instanceof ViewGroup)) text = "{" + view.getContentDescription() + "}";
        if (text != null) System.out.println(indent + text.replace('\n', ' ') + (view.isEnabled() ? "" : " [disabled]"));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
    }

    /** shot FILE.png: every window drawn, the topmost last, centred on the screen. */
    private static void shot(String file) throws Exception {
        List<View> roots = windows();
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int saved = canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(saved);
        }
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("[shot] " + file);
    }
}
