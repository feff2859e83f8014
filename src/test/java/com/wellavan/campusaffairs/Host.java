package com.wellavan.campusaffairs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.campusaffairs.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import schoolserver.StubServer;

/**
 * The part Android plays for the app, under Robolectric: it builds each activity the app starts,
 * runs each service it starts, and moves the main looper on while the school's server (the
 * stand-in) answers. Intents for other apps are kept in leftApp. With an output stream it prints
 * each screen as it comes: the activity and its visible texts.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> leftApp = new ArrayList<>();
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final PrintStream out;
    private String shown = "";
    private int serviceId;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    public Host(PrintStream out) {
        this.out = out;
    }

    /**
     * Starts the server stand-in on the port (0: a free one) and points the app's domain at it
     */
    public static StubServer startServer(int port) throws IOException {
        StubServer server = StubServer.start(port, new File("stubs/server/data"));
        AppConfig.setDomain(RuntimeEnvironment.getApplication(), server.getBase());
        return server;
    }

    /**
     * Launches the app as the home screen does, from the manifest's MAIN/LAUNCHER activity
     */
    public Activity launch() {
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.getFirst().get();
    }

    /**
     * Runs the app until done holds or ms of real time have passed; tells whether done held
     */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the app until the screen shows the text, or ms have passed
     */
    public boolean runUntilShown(String text, long ms) {
        return runUntil(() -> screen().contains(text), ms);
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (current() != null) {
            // drawing is what moves scrolls and drawer slides on
            current().getWindow().getDecorView().draw(canvas);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        closeFinished();
        print();
    }

    /**
     * The visible texts of the current activity and of a dialog shown over it, one per line
     */
    public String screen() {
        StringBuilder text = new StringBuilder();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // of a pager only the page in view
                if (!(view instanceof ViewPager) || child.getLeft() <= view.getScrollX() && view.getScrollX() < child.getRight()) {
                    collect(child, text);
                }
            }
        }
    }

    /**
     * Touches the middle of the view as a finger does, then lets the app react
     */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    private void print() {
        if (out == null || current() == null) {
            return;
        }
        String now = "== " + current().getClass().getSimpleName() + "\n" + screen();
        if (!now.equals(shown)) {
            shown = now;
            out.println(now.replace("\n", "\n   ").trim());
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, ++serviceId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            leftApp.add(intent);
            if (out != null) {
                out.println("-> leaves the app: " + intent);
            }
            return;
        }
        if (!stack.isEmpty()) {
            stack.getFirst().pause().stop();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.addFirst(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Destroys finished activities; the one below a finished top gets its result and resumes
     */
    private void closeFinished() {
        boolean topClosed = false;
        Activity child = null;
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                if (controller == stack.getFirst()) {
                    topClosed = true;
                    child = controller.get();
                    controller.pause().stop();
                }
                controller.destroy();
                it.remove();
            }
        }
        if (topClosed && !stack.isEmpty()) {
            Activity parent = current();
            try {
                shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            stack.getFirst().restart().resume();
        }
    }
}
