/*
 * Drives the app under Robolectric the way Android would: launch and startActivity build each
 * activity of the app's package with a controller kept on a stack whose first element is the shown
 * one, while intents for other packages only go into leftApp. step is the heartbeat every action
 * ends with: it advances the main looper by 100 ms, draws the current window, starts the services
 * and activities the app asked for, closes finished activities with their result, and prints the
 * screen if it changed. runUntil repeats step against real time so that answers from the
 * StubServer's thread can arrive. screen, find and texts read the visible TextViews of the current
 * activity and of a dialog over it, while tap, pullDown and push feed input in.
 */
package com.wellavan.campusaffairs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolserver.StubServer;

/**
 * The part Android plays for the app, under Robolectric: it builds each activity the app starts,
 * runs each service it starts, and moves the main looper on while the school's server (the
 * stand-in) answers. Intents for other apps are kept in leftApp. With an output stream it prints
 * each screen as it comes: the activity and its visible texts.
 */
public class Host {

    /**
     * The Robolectric application of the current test; its shadow records the services and
     * activities the app starts, which step drains.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent startActivity did not build, in the order given: one with no component or
     * naming another package; tests read the last one to see where the app sent the user.
     */
    public final List<Intent> leftApp = new ArrayList<>();
    /**
     * Activity controllers, top first: startActivity adds at the front and closeFinished removes
     * finishing ones at any depth, so current() is always the first one's activity.
     */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    /**
     * May be null, which turns off all printing, both of screens and of intents that leave the
     * app.
     */
    private final PrintStream out;
    /**
     * The last printed screen, so print only writes when the activity or its texts differ; as it
     * starts empty, the first screen is printed.
     */
    private String shown = "";
    /**
     * Start id handed to each service's startCommand, counted up from 1 over the Host's life.
     */
    private int serviceId;
    /**
     * Offscreen canvas that step draws the decor view into; rebuilt when the decor's size changes.
     */
    private Canvas canvas;

    public Host(PrintStream out) {
        this.out = out;
        // a device keeps its folders; Robolectric gives each test new ones, which the file
        // provider must not have cached from an earlier test
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Starts the server stand-in on the port (0: a free one) and points the app's domain at it
     */
    public static StubServer startServer(int port) throws IOException {
        // A relative File resolves against the working directory, so tests must run from the
        // folder that holds stubs/server/data.
        StubServer server = StubServer.start(port, new File("stubs/server/data"));
        // For port 0 the base address holds the port the system picked, so the domain can only be
        // set once the server has started.
        AppConfig.setDomain(RuntimeEnvironment.getApplication(), server.getBase());
        return server;
    }

    /**
     * Launches the app as the home screen does, from the manifest's MAIN/LAUNCHER activity
     */
    public Activity launch() {
        // Goes through startActivity like any other intent, so the launcher activity is built and
        // set up at once; a manifest with no launcher entry gives a null intent, which
        // startActivity cannot take.
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Returned before any step has run, so activities it starts in onCreate are not yet built.
        return current();
    }

    public Activity current() {
        // Null before launch and after every activity has finished and been removed; step and
        // print check for that.
        return stack.isEmpty() ? null : stack.getFirst().get();
    }

    /**
     * Runs the app until done holds or ms of real time have passed; tells whether done held
     */
    public boolean runUntil(BooleanSupplier done, long ms) {
        // The deadline is wall-clock time while each step moves the looper's clock by 100 ms, so
        // when a round takes little more than its 20 ms sleep, looper time runs about five times
        // faster than real time.
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            // step runs before the first check, so even a done that already holds costs one step,
            // and runUntil(() -> false, ms) just lets the app run for ms.
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            // Checked after done, so a condition that turns true in the last step still counts.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // The pause gives the server's and the app's background threads time to deliver
                // before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait, reported as done not holding.
                return false;
            }
        }
    }

    /**
     * Runs the app until the screen shows the text, or ms have passed
     */
    public boolean runUntilShown(String text, long ms) {
        // A substring match over the whole screen, so the text may span several views joined by
        // newlines.
        return runUntil(() -> screen().contains(text), ms);
    }

    public void step() {
        // Runs every main-looper task due in the next 100 ms of looper time and moves the looper
        // clock, and so SystemClock, on by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (current() != null) {
            // drawing a frame is what moves scrolls, drawer slides and view animations on
            View decor = current().getWindow().getDecorView();
            // Set to the uptime idleFor just moved to, so animations drawn below see the new time;
            // skipped while the decor has no AttachInfo.
            Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            }
            // The canvas is kept between steps and only replaced when the decor's size differs.
            if (canvas == null || canvas.getWidth() != decor.getWidth() || canvas.getHeight() != decor.getHeight()) {
                // Math.max(1, ...) because createBitmap rejects a zero size, which a decor has
                // before its first layout.
                canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
            }
            decor.draw(canvas);
        }
        Intent intent;
        // Services first, then activities: a service run here may itself start an activity, as a
        // push does with its popup, and that activity is then built in the same step.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        // Each startActivity may queue more starts from onCreate, which this loop picks up until
        // none are left.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        // After the starts, so an activity that finishes itself during setup is removed in the
        // same step and the one below resumes.
        closeFinished();
        // Last, so the printed screen is the one the step ended on.
        print();
    }

    /**
     * The visible texts of the current activity and of a dialog shown over it, one per line
     */
    public String screen() {
        // The activity's views come first, then the dialog's, each depth first in child order, so
        // an expected string follows the layout order.
        List<TextView> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return join(texts);
    }

    /**
     * The shown view of a dialog over the current activity, or else of the activity, whose text is
     * the text
     */
    public View find(String text) {
        List<View> windows = windows();
        // Reversed so a dialog's view wins over the same text in the activity beneath it; within a
        // window the first match in layout order is returned.
        Collections.reverse(windows);
        for (View window : windows) {
            List<TextView> texts = new ArrayList<>();
            collect(window, texts);
            for (TextView view : texts) {
                if (text.equals(view.getText().toString())) {
                    return view;
                }
            }
        }
        // Fails the test rather than returning null, so the message names the text that was looked
        // for.
        throw new AssertionError("nothing shows " + text);
    }

    /**
     * The visible texts of a view and what it holds, one per line
     */
    public static String texts(View view) {
        // Needs no current activity, so it can read any view, such as a single list row.
        List<TextView> texts = new ArrayList<>();
        collect(view, texts);
        return join(texts);
    }

    /** The windows in view: the current activity's, then a dialog's shown over it */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (current() != null) {
            windows.add(current().getWindow().getDecorView());
        }
        // Only the latest dialog Robolectric has seen is read, so an older dialog still showing
        // under a newer one is left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog is skipped, so its texts don't linger on the screen.
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    private static String join(List<TextView> texts) {
        StringBuilder text = new StringBuilder();
        for (TextView view : texts) {
            // Every text ends in a newline, the last one too; an empty list gives the empty
            // string.
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * The shown text views with a text that the view holds, itself first
     */
    private static void collect(View view, List<TextView> texts) {
        // A hidden or gone view hides its whole subtree; views outside their parent's bounds are
        // still collected, apart from a pager's other pages.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels add no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // of a pager only the page in view
                if (!(view instanceof ViewPager) || child.getLeft() <= view.getScrollX() && view.getScrollX() < child.getRight()) {
                    collect(child, texts);
                }
            }
        }
    }

    /**
     * Launches the app and picks the role (its view on the role selection screen); returns once
     * the main screen shows the role's first tab
     */
    public void openMain(int roleView) {
        // Neither wait's result is checked: a screen that never comes shows up in the tap or in a
        // later assertion.
        launch();
        runUntil(() -> current() instanceof RoleSelectionActivity, 20000);
        // roleView is a view id in RoleSelectionActivity's layout, such as R.id.tvCurrentStudent.
        tap(current().findViewById(roleView));
        // "News" is the first tab's title for both roles the tests pick; a role whose first tab
        // differs would wait the full 20 s.
        runUntil(() -> current() instanceof MainActivity && screen().contains("News"), 20000);
    }

    /**
     * Opens the main screen's drawer and taps the entry with the title
     */
    public void openScreen(String title) {
        DrawerLayout drawer = (DrawerLayout) current().findViewById(R.id.drawer_layout);
        // Opened before the list is read, so its rows get laid out and can be found by position.
        drawer.openDrawer(GravityCompat.START);
        RecyclerView items = (RecyclerView) current().findViewById(R.id.drawerList);
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            // Scrolling to each row in turn makes the RecyclerView bind it; a row never bound has
            // no view holder to read.
            items.scrollToPosition(i);
            // 300 ms of real time for the scroll and the drawer's slide to be drawn through step.
            runUntil(() -> false, 300);
            // Every drawer row is taken to hold a tvName TextView.
            View item = items.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) item.findViewById(R.id.tvName)).getText().toString())) {
                tap(item);
                // Waits for the drawer to slide shut, so the next screen's texts are not mixed
                // with the drawer's.
                runUntil(() -> !drawer.isDrawerVisible(GravityCompat.START), 3000);
                return;
            }
        }
        throw new AssertionError("no screen " + title + " in the drawer");
    }

    /**
     * Drags a finger down the view from its top, as to refresh a list
     */
    public void pullDown(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // Starts 10 px inside the view's top, in window coordinates, the space the root's dispatch
        // uses.
        float y = at[1] + 10;
        long time = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Sent to the root so the event is routed through the real hierarchy, where a
        // SwipeRefreshLayout above the list can intercept it.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 40 px and 20 ms apart, make a 400 px drag in 200 ms, ended by the up at
            // 250 ms.
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_UP, x, y + 400, 0));
        // Lets the spinner's slide-in run before the loop below looks for the refreshing layout.
        step();
        // Robolectric runs the spinner's slide-in without telling the spinner view that it ended,
        // which is what starts the refresh; the host tells it, as the device does
        for (View parent = view; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            // Only the nearest refreshing SwipeRefreshLayout is told; if none is refreshing, the
            // drag started no refresh and nothing more is done.
            if (parent instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) parent).isRefreshing()) {
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(parent, "mCircleView"), "onAnimationEnd");
                step();
                return;
            }
        }
    }

    /**
     * Touches the middle of the view as a finger does, then lets the app react
     */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // True when the view's bottom is past the window's: at[1] 1800 and height 200 against a
        // root 1920 tall gives 2000 > 1920.
        if (at[1] + view.getHeight() > view.getRootView().getHeight()) {
            // below the fold: scrolled into view first
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            step();
            view.getLocationInWindow(at);
        }
        // The middle of the view in window coordinates, the space the root's dispatch uses.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down with no move between, so the view sees a click rather
        // than a drag.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    /**
     * Hands a push message to the app as GCM does: its data to the service that the manifest
     * gives for GCM's RECEIVE action
     */
    public void push(Bundle data) {
        // The package limits the lookup to this app's services, and the extras carry the message's
        // fields.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(data);
        // The class comes from the manifest's intent filter, so the test follows whichever service
        // is declared there.
        runService(intent.setClassName(app, app.getPackageManager().resolveService(intent, 0).serviceInfo.name));
        // The step starts what the service asked for, such as the popup activity, before push
        // returns.
        step();
    }

    private void print() {
        if (out == null || current() == null) {
            return;
        }
        // The activity's name is part of the compared text, so moving to another activity with the
        // same texts still prints.
        String now = "== " + current().getClass().getSimpleName() + "\n" + screen();
        if (!now.equals(shown)) {
            shown = now;
            // Indents each text line by three spaces under the "==" heading; trim drops the indent
            // left after the final newline.
            out.println(now.replace("\n", "\n   ").trim());
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The controller is not kept, so each start builds and creates a new service instance,
            // and each gets the next start id.
            Robolectric.buildService(type, intent).create().startCommand(0, ++serviceId);
        } catch (ClassNotFoundException e) {
            // A component class missing from the classpath ends the test.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // No component means an implicit intent, such as a dial or link; these are recorded, not
        // resolved, so tests can check where the app sent the user.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            leftApp.add(intent);
            if (out != null) {
                out.println("-> leaves the app: " + intent);
            }
            return;
        }
        if (!stack.isEmpty()) {
            // The old top is stopped before the new one is set up, so its onStop runs before the
            // new onCreate.
            stack.getFirst().pause().stop();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, post-create, resume and visible, so the new activity is
            // shown and current at once.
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
                // Only the top one is resumed, so only it is paused and stopped; those below were
                // stopped when covered.
                if (controller == stack.getFirst()) {
                    topClosed = true;
                    // Kept to hand its result to the activity that comes to the top.
                    child = controller.get();
                    controller.pause().stop();
                }
                controller.destroy();
                // The iterator's remove keeps the loop valid while any number of finishing
                // activities are taken out.
                it.remove();
            }
        }
        // When the last activity finishes the stack is empty, nothing resumes, and current()
        // returns null.
        if (topClosed && !stack.isEmpty()) {
            Activity parent = current();
            try {
                // The result goes to whatever is first once every finishing activity is gone;
                // receiveResult throws when that activity never started the child for a result,
                // which the catch ignores.
                shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            // Resumed after the result, so onActivityResult runs before onResume.
            stack.getFirst().restart().resume();
        }
    }
}
