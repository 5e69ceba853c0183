package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;
import com.zaldarix.bcc.activity.AdvancedSettingActivity;
import server.VersionServer;

/**
 * The start command: runs the app under Robolectric at one activity (-Dactivity=..., default the
 * camera search screen) and plays a person's actions read from standard input, one a line (README,
 * "Start the app"). Robolectric stands in for the phone: it starts the screens and services the app
 * asks for, and this class only taps, types and presses back; it never calls the app's own methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    /**
     * The top of the stack is the screen a person sees. There is one service instance per class
     * name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * These count the toasts and broadcasts already printed, so each print reports only new ones.
     */
    private int toasts, broadcasts;
    /**
     * Each network callback the app registered is answered once.
     */
    private final Set<ConnectivityManager.NetworkCallback> joined = new HashSet<>();
    /** The screen stopped under another app's screen that it asked for a result, until `result`. */
    private ActivityController<? extends Activity> asking;

    /** One started activity and the request code its starter is waiting on (-1: none). */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Runs the single test through JUnit, so the command works outside a build tool. It exits with
     * 1 when the run fails.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        // The person has granted what the app asks for, and the app's own services can be bound.
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        // As on Android, unbinding a service does not report it disconnected to the one who unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The camera (a device) is in range: its stand-in answers over Bluetooth and Wi-Fi.
        CameraStandIn.start();
        // The firmware-version server answers on loopback, announcing firmware 2.6.
        AdvancedSettingActivity.versionUrl = new VersionServer(2, 6).url();
        // The phone's media index starts empty, and its DCIM folder holds a copy of what -Dfiles names.
        testing.EmptyMediaStore.install();
        if (System.getProperty("files") != null) {
            copy(new File(System.getProperty("files")),
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM));
        }
        // Each declared service is built once, and its binder is what bindService hands back. A
        // service whose class is not on the classpath is skipped.
        for (ServiceInfo s : info.services == null ? new ServiceInfo[0] : info.services) {
            Service service = service(new Intent().setClassName(app, s.name));
            if (service != null) shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, s.name), service.onBind(new Intent().setClassName(app, s.name)));
        }
        // The phone has storage (4 GB, half free) and a media player that opens any media file.
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        Intent start = new Intent().setClassName(app,
                System.getProperty("activity", "com.zaldarix.bcc.activity.SearchingCameraActivity"));
        // A file opened from a file manager (-Ddata), e.g. an exported scene for ImportSceneActivity.
        if (System.getProperty("data") != null) start.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(System.getProperty("data"))));
        // Request code -1 means no screen waits for this one's result.
        launch(start, -1);
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reading stops at the end of input, or once the last screen has closed.
        for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line.trim());
            try {
                // The split stops at three parts, so the rest of the line stays whole. For
                // example, "text name Jo Ann" gives the value "Jo Ann".
                act(line.trim().split(" ", 3));
                settle();
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "click": {
                // a tap lands on the view, or on the nearest one around it that takes taps (a tab's label)
                View view = find(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0);
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                // A disabled view is not tapped, as on a phone.
                if (view.isEnabled()) view.performClick();
                else System.out.println("! " + a[1] + " is disabled");
                break;
            }
            case "text":
                ((TextView) find(a[1])).setText(a.length > 2 ? a[2] : "");
                break;
            case "check":
                ((View) (Checkable) find(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0)).performClick();
                break;
            case "open":
                // as a developer's `am start`: one of the app's screens over the current one
                launch(new Intent().setClassName(app, a[1]), -1);
                break;
            case "item":
                item(find(a[1]), Integer.parseInt(a[2]));
                break;
            case "back":
                // Back goes to the topmost window, the last one in windows(). A press is sent as a
                // key down, then a key up.
                View focus = windows().get(windows().size() - 1);
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // Real time passes here while the main looper advances in 10 ms steps. Background
                // threads and delayed messages both move on, and networks asked for meanwhile are
                // joined.
                for (long end = System.currentTimeMillis() + Long.parseLong(a[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(10);
                    joinRequestedNetworks();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                break;
            case "result":
                // Takes a request code, a result code and an optional path. "result 5 -1
                // /tmp/a.jpg" arrives as ["result", "5", "-1 /tmp/a.jpg"], is joined and split
                // again into ["5", "-1", "/tmp/a.jpg"]. Without a path, data is null.
                String[] r = (a[1] + " " + (a.length > 2 ? a[2] : "")).trim().split(" ");
                Intent data = r.length > 2 ? new Intent().setData(Uri.fromFile(new File(r[2]))) : null;
                // the screen that asked comes back, as when the other app's screen closes
                if (asking != null) comeBack(asking, Integer.parseInt(r[0]), Integer.parseInt(r[1]), data);
                else shadowOf(top()).callOnActivityResult(Integer.parseInt(r[0]), Integer.parseInt(r[1]), data);
                // One result answers one request.
                asking = null;
                break;
            case "shot":
                shot(new File(a[1]));
                break;
            // Does nothing, so the loop just prints the current screen.
            case "screen":
                break;
            default:
                System.out.println("! actions: click text item check open back wait result shot screen");
        }
    }

    /** Taps row n of a list, or picks entry n of a spinner. */
    private void item(View list, int n) {
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            // The row is scrolled into view and the list is laid out again at its current size.
            // Only then does a view holder exist for row n.
            rv.scrollToPosition(n);
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            rv.findViewHolderForAdapterPosition(n).itemView.performClick();
        } else if (list instanceof ListView) {
            shadowOf((ListView) list).performItemClick(n);
        } else if (!(list instanceof AdapterView)) {
            ((ViewGroup) list).getChildAt(n).performClick();
        } else {
            ((AdapterView<?>) list).setSelection(n);
        }
    }

    /** Lets the main thread run what is due, then starts, finishes and reports what the app asked for. */
    private void settle() throws Exception {
        // Repeats until a pass changes nothing. Each pass launches at most one activity, closes at
        // most one screen and starts every pending service.
        for (boolean busy = true; busy; ) {
            joinRequestedNetworks();
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                ComponentName c = next.intent.getComponent();
                // Only the app's own activities are built. Any other intent is printed.
                if (c != null && c.getPackageName().equals(app.getPackageName())) launch(next.intent, next.requestCode);
                else {
                    System.out.println("intent out: " + describe(next.intent) + " request " + next.requestCode);
                    // as on a phone, another app's screen asked for a result covers the asking one, which stops
                    if (next.requestCode >= 0 && asking == null) asking = stack.peek().controller.pause().stop();
                }
                busy = true;
            }
            // As on a phone, what a screen started opens before the screen closes, and one closes a pass,
            // so that only a screen left on top comes back.
            for (Screen s : new ArrayList<>(stack)) {
                // A screen closes only in a pass that launched nothing, and only the first
                // finished screen closes in that pass.
                if (!busy && s.activity().isFinishing()) {
                    finish(s);
                    busy = true;
                }
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
                Service service = service(started);
                // Every start uses flags 0 and start id 1.
                if (service != null) service.onStartCommand(started, 0, 1);
                else System.out.println("intent out: " + describe(started));
            }
        }
    }

    /** The phone joins each Wi-Fi network the app asks for, as when the person accepts the system's prompt. */
    private void joinRequestedNetworks() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            // add is false for a callback seen before. The running count gives each joined
            // callback its own network: 1, 2, and so on.
            if (joined.add(callback)) {
                System.out.println("system: the phone joins the Wi-Fi network the app asked for");
                callback.onAvailable(ShadowNetwork.newInstance(joined.size()));
            }
        }
    }

    /**
     * Returns one instance per class, built on first use. It returns null for another package or
     * an unknown class, and callers treat that as outside the app.
     */
    private Service service(Intent intent) throws Exception {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) return null;
        Service service = services.get(c.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(c.getClassName()).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(c.getClassName(), service);
        }
        return service;
    }

    /**
     * Copies a tree recursively and keeps modification times, so the files keep their original
     * dates.
     */
    private static void copy(File from, File to) throws java.io.IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            to.setLastModified(from.lastModified());
        }
    }

    /**
     * The order is pause the screen below, build the new one, then stop the one below.
     */
    private void launch(Intent intent, int requestCode) throws Exception {
        Screen below = stack.peek();
        if (below != null) below.controller.pause();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
        if (below != null) below.controller.stop();
    }

    /** Closes a finished screen; the one below gets its result and comes back. */
    private void finish(Screen s) {
        // Only the top screen was resumed, so only it is paused. A screen closed from under
        // another brings nothing back, and its result is not delivered.
        boolean wasTop = s == stack.peek();
        stack.remove(s);
        if (wasTop) s.controller.pause();
        s.controller.stop().destroy();
        Screen back = stack.peek();
        if (!wasTop || back == null) return;
        comeBack(back.controller, s.requestCode, shadowOf(s.activity()).getResultCode(), shadowOf(s.activity()).getResultIntent());
    }

    /** A stopped screen comes back: it restarts, gets the result it asked for (request -1: none), then resumes. */
    private static void comeBack(ActivityController<? extends Activity> screen, int requestCode, int resultCode, Intent data) {
        // Restart comes before the result, and the result before resume.
        screen.restart();
        if (requestCode >= 0) shadowOf(screen.get()).callOnActivityResult(requestCode, resultCode, data);
        screen.resume().topActivityResumed(true);
    }

    private Activity top() {
        return stack.peek().activity();
    }

    /** The window views a person sees: the top activity, then its open dialogs. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(top().getWindow().getDecorView());
        for (Dialog d : dialogs()) windows.add(d.getWindow().getDecorView());
        // Popups come last, above the dialogs.
        windows.addAll(popups());
        return windows;
    }

    /** The open dialogs, less those of finished screens, whose windows the phone has removed. */
    private static List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // Each dialog appears once in the list.
            if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isFinishing()) && !dialogs.contains(d)) dialogs.add(d);
        }
        return dialogs;
    }

    /** Popup windows (menus shown over the screen), which sit in panels of their own. */
    private static List<View> popups() {
        List<View> popups = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v.isShown() && v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
                popups.add(v);
        return popups;
    }

    /** The shown view with this id name, looked up from the topmost window down. */
    private View find(String name) {
        return find(name, 0);
    }

    /** The n-th shown view (from 0) with that id, the topmost window first. */
    private View find(String name, int n) {
        List<View> windows = windows();
        List<View> found = new ArrayList<>();
        // Windows are walked top first, so n = 0 is in the window on top.
        for (int i = windows.size() - 1; i >= 0; i--) {
            // A name is looked up in the app's ids, then the platform's. A name such as "#42"
            // gives the number directly.
            for (String pkg : new String[] {app.getPackageName(), "android"}) {
                find(windows.get(i), name.startsWith("#") ? Integer.parseInt(name.substring(1))
                        : app.getResources().getIdentifier(name, "id", pkg), found);
            }
        }
        if (found.size() <= n) throw new IllegalArgumentException("no shown view " + name);
        return found.get(n);
    }

    private static void find(View v, int id, List<View> found) {
        // getIdentifier returns 0 for an unknown name, so nothing matches. A hidden view is
        // skipped along with its children.
        if (!v.isShown() || id == 0) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), id, found);
            }
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("activity: none (the app closed)");
            return;
        }
        System.out.println("activity: " + top().getClass().getName());
        print(top().getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            System.out.println("dialog: " + d.getClass().getName());
            print(d.getWindow().getDecorView());
        }
        for (View popup : popups()) {
            System.out.println("popup:");
            print(popup);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Prints only broadcasts sent since the last print.
        for (; broadcasts < sent.size(); broadcasts++) System.out.println("broadcast: " + describe(sent.get(broadcasts)));
        // Only the latest toast's text is printed. Several toasts in one step show once.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println();
    }

    private void print(View v) {
        if (!v.isShown()) return;
        // The content frame and views without an id are not printed, but their children are.
        if (v.getId() > 0 && v.getId() != android.R.id.content) {
            // A view numbered by the app's code has no id name: it shows, and is clicked, as #number.
            String name = (v.getId() >>> 24) == 0 ? "#" + v.getId() : app.getResources().getResourceEntryName(v.getId());
            StringBuilder b = new StringBuilder("  ").append(name)
                    .append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) b.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            if (!v.isEnabled()) b.append(" disabled");
            System.out.println(b);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(intent.toString());
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet()) b.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        return b.toString();
    }

    /** Draws the top activity and its dialogs (centred, as the phone shows them) into a PNG file. */
    private void shot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View v : windows()) {
            // The activity fills the screen. Dialogs and popups keep their own size and are
            // centred.
            int vw = v == decor ? w : v.getWidth(), vh = v == decor ? h : v.getHeight();
            v.measure(View.MeasureSpec.makeMeasureSpec(vw, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(vh, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, vw, vh);
            // Dims everything below each dialog or popup with black at alpha 0x99, about 60%.
            if (v != decor) canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((w - vw) / 2f, (h - vh) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file.getAbsolutePath() + " " + w + "x" + h);
    }
}
