// Stand-in for the phone: runs LorleNo's MainActivity in Robolectric (its host here) and plays a
// script of user steps, printing what it does and sees. It does only what a phone does that
// Robolectric leaves out: it binds and starts the service, keeps Robolectric's clock in step with real
// time, opens https links as a browser would, renders the web check page by following its result
// link, gives TextureViews their surface (see Compositor for frames shown), answers LAN discovery
// with the computers named by -Dnearby=NAME=ADDRESS,…, answers the permission dialog and the
// picker as a user would, keeps a media store (see MediaStoreStandIn), and takes the user Home and
// back to the app.
package com.lorleno.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorleno.android.MainActivity;
import com.lorleno.android.RemoteControlService;
import com.lorleno.android.protocol.Pairing;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static RemoteControlService service;
    private static ActivityController<MainActivity> activity;
    private int toastsSeen, notificationsSeen;

    /** Starts the app as a launcher tap would, with its service bound as the system binds it. */
    public static ActivityController<MainActivity> launch() {
        shutdown();
        stale.addAll(WindowManagerGlobal.getInstance().getWindowViews());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        service = Robolectric.setupService(RemoteControlService.class);
        Intent bind = new Intent(app, RemoteControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RemoteControlService.class), service.onBind(bind));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return activity;
    }

    public static RemoteControlService service() {
        return service;
    }

    /** Lets go of the running app without ending it, as another phone would leave it running. */
    public static RemoteControlService forget() {
        RemoteControlService running = service;
        activity = null;
        service = null;
        return running;
    }

    /** The app's process ends: its service goes, and with it every connection it held. */
    public static void shutdown() {
        // Its screens go too, so nothing of an earlier run is found on screen.
        try { if (activity != null) activity.pause().stop().destroy(); } catch (RuntimeException gone) { }
        activity = null;
        away = null;
        if (service != null) service.onDestroy();
        service = null;
        started.clear();
    }

    /** Runs what is due on the main thread, with the clock moved on by the real time that passed. */
    public static void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - clock)));
        clock = now;
        answerPermissions();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (away != null && new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .equals(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()))) front();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && "https".equals(intent.getData().getScheme()))
                browse(intent.getData().toString());
        }
        for (View root : windows()) { webPages(root); surfaces(root); }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(RemoteControlService.class.getName()))
                service.onStartCommand(intent, 0, 1);
        }
        discovery();
    }

    /** The app's windows while the user is away from it (Home pressed), or null while it is in front. */
    private static List<View> away;

    /** Home: the app's screens go off and its activity stops; its process lives on by the foreground service. */
    public static void home() {
        activity.pause().stop();
        away = windows();
        for (View root : away) root.setVisibility(View.INVISIBLE);
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
    }

    /** The app is launched again while away: it comes to the front, restarted, started and resumed. */
    private static void front() {
        for (View root : away) root.setVisibility(View.VISIBLE);
        away = null;
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        activity.restart().resume();
    }

    /** How the system ranks the app's process, as ActivityManager reports it to the app. */
    public static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = importance;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private static final java.util.Set<TextureView> surfaced = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** A TextureView on screen gets its surface, as hardware rendering gives it one. */
    private static void surfaces(View view) {
        if (view instanceof TextureView texture && view.isShown() && texture.getSurfaceTextureListener() != null && surfaced.add(texture))
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i));
    }

    private static final java.util.Set<NsdManager.DiscoveryListener> answered = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Answers a search for computers on the LAN with those -Dnearby names, as mDNS would. */
    private static void discovery() {
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        String nearby = System.getProperty("nearby", "");
        List<NsdManager.DiscoveryListener> searching = shadowOf(nsd).getDiscoveryListeners(Pairing.SERVICE);
        for (NsdManager.DiscoveryListener listener : searching == null ? List.<NsdManager.DiscoveryListener>of() : searching) {
            if (!answered.add(listener)) continue;
            for (String entry : nearby.split(",")) {
                if (!entry.contains("=")) continue;
                NsdServiceInfo found = new NsdServiceInfo();
                found.setServiceName(entry.substring(0, entry.indexOf('=')));
                found.setServiceType(Pairing.SERVICE);
                listener.onServiceFound(found);
                for (NsdManager.ResolveListener resolve : shadowOf(nsd).getResolveListeners(found)) {
                    NsdServiceInfo resolved = new NsdServiceInfo();
                    resolved.setServiceName(found.getServiceName());
                    resolved.setPort(Pairing.PORT);
                    try { resolved.setHost(java.net.InetAddress.getByName(entry.substring(entry.indexOf('=') + 1))); }
                    catch (java.net.UnknownHostException invalid) { continue; }
                    resolve.onServiceResolved(resolved);
                }
            }
        }
    }

    /** Taps a notification's action by its title, as the shade would. */
    public static void notificationAction(String title) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions == null) continue;
            for (Notification.Action action : notification.actions) {
                if (title.contentEquals(action.title)) { action.actionIntent.send(); pump(); return; }
            }
        }
        throw new IllegalStateException("no notification action \"" + title + "\"");
    }

    /** Taps a notification by its title: it opens what it was made to open. */
    public static void openNotification(String title) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (shown != null && title.contentEquals(shown)) { notification.contentIntent.send(); pump(); return; }
        }
        throw new IllegalStateException("no notification \"" + title + "\"");
    }

    private static final List<Intent> started = new ArrayList<>();

    private static final java.util.Set<Object> answeredRequests = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The permission dialog, answered as a user who taps Allow; the picker, as one who picks the newest item. */
    private static void answerPermissions() {
        if (activity == null) return;
        MainActivity app = activity.get();
        for (org.robolectric.shadows.ShadowActivity.IntentForResult request; (request = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            if (!Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) continue;
            android.net.Uri picked = MediaStoreStandIn.newest();
            System.out.println("[phone] picked " + picked);
            shadowOf(app).receiveResult(request.intent, picked == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK,
                    picked == null ? null : new Intent().setData(picked));
        }
        var request = shadowOf(app).getLastRequestedPermission();
        if (request == null || !answeredRequests.add(request)) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        System.out.println("[phone] allowed " + String.join(", ", request.requestedPermissions));
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    /** The user takes a screenshot: the media store gets it, and its observers hear of it. */
    public static void screenshot() throws Exception {
        android.net.Uri uri = MediaStoreStandIn.screenshot(1080, 2400);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        System.out.println("[phone] took a screenshot: " + uri);
    }
    private static final java.util.Set<WebView> rendered = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** The browser: fetches the page, as opening it would. */
    private static String browse(String url) {
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("[browser] " + url + " · " + page.getResponseCode());
                return body;
            }
        } catch (Exception error) {
            System.out.println("[browser] " + url + " · " + error);
            return "";
        }
    }

    /** A web view showing a page gets the page's result link, as its script would follow it. */
    private static void webPages(View view) {
        if (view instanceof WebView web && !rendered.contains(web) && shadowOf(web).getLastLoadedUrl() != null
                && shadowOf(web).getWebViewClient() != null) {
            rendered.add(web);
            Matcher link = Pattern.compile("href=\"([a-z-]+://result[^\"]*)\"").matcher(browse(shadowOf(web).getLastLoadedUrl()));
            if (link.find()) {
                Uri result = Uri.parse(link.group(1).replace("&amp;", "&"));
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                    @Override public Uri getUrl() { return result; }
                    @Override public boolean isForMainFrame() { return true; }
                    @Override public boolean isRedirect() { return false; }
                    @Override public boolean hasGesture() { return false; }
                    @Override public String getMethod() { return "GET"; }
                    @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
                });
            }
        }
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) webPages(group.getChildAt(i));
    }

    /** Lets real time pass, the app running meanwhile. */
    public static void run(long milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        do { pump(); Thread.sleep(10); } while (System.currentTimeMillis() < end);
    }

    /** Windows left on screen by whatever ran before the app was launched: not the app's. */
    private static final java.util.Set<View> stale = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Every window of the running app (its screen and its dialogs), the topmost last. */
    public static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown() && !stale.contains(root)) shown.add(root);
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

    /** A long press: on the view itself or the nearest long-clickable parent. */
    public static void longPress(String text) {
        View view = required(text);
        for (View current = view; current != null; current = current.getParent() instanceof View parent ? parent : null)
            if (current.isLongClickable()) { current.performLongClick(); return; }
        view.performLongClick();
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
                case "longpress" -> longPress(rest);
                case "home" -> home();
                case "type" -> type(rest);
                case "back" -> back();
                case "wait" -> run((long) (Double.parseDouble(rest) * 1000));
                case "dump" -> dump();
                case "shot" -> shot(rest);
                case "touch" -> touch(rest);
                case "screenshot" -> screenshot();
                case "notification" -> openNotification(rest);
                case "action" -> notificationAction(rest);
                default -> throw new IllegalArgumentException("unknown step: " + line);
            }
            run(300);
        }
    }

    /**
     * type HINT TEXT: the field is named by its hint or its current text, or by the label just
     * above it, as a user sees it.
     */
    public static void type(String rest) {
        for (int split = rest.indexOf(' '); split > 0; split = rest.indexOf(' ', split + 1)) {
            View field = find(rest.substring(0, split));
            if (field != null && !(field instanceof EditText)) field = fieldAfter(field.getRootView(), field, new boolean[1]);
            if (field instanceof EditText edit) {
                edit.requestFocus();
                edit.setText(emailCode(rest.substring(split + 1)));
                return;
            }
        }
        throw new IllegalStateException("no field for \"" + rest + "\"");
    }

    /** The first text field after the label, in the order the screen shows them. */
    private static EditText fieldAfter(View view, View label, boolean[] passed) {
        if (view == label) passed[0] = true;
        else if (passed[0] && view instanceof EditText edit && view.isShown()) return edit;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = fieldAfter(group.getChildAt(i), label, passed);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * "@code" is the last email code the cloud stand-in printed, as reading the email gives it;
     * "@hostcode" the code the host stand-in shows on its screen.
     */
    private static String emailCode(String text) {
        try {
            String log = java.nio.file.Files.readString(java.nio.file.Path.of("target/stubs/cloud.log"));
            for (String[] code : new String[][]{{"@hostcode", "· code (\\d{6})"}, {"@code", "email code for \\S+: (\\d{6})"}}) {
                Matcher found = Pattern.compile(code[1]).matcher(log);
                String last = null;
                while (found.find()) last = found.group(1);
                if (last != null) text = text.replace(code[0], last);
            }
            return text;
        } catch (java.io.IOException unread) {
            return text;
        }
    }

    /** touch X Y: a finger tapped at that point, given as fractions of the screen. */
    private static void touch(String rest) {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        String[] at = rest.split(" ");
        float x = Float.parseFloat(at[0]) * top.getWidth(), y = Float.parseFloat(at[1]) * top.getHeight();
        long now = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        top.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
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
        for (Intent intent : started) System.out.println("[intent] " + intent);
        started.clear();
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
