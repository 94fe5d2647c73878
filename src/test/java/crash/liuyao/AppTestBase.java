package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.history.HistoryManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendServer;
import stubs.ChartServer;

/**
 * Starts the two stand-in servers from stubs/ on free loopback ports and points the app at them
 * the way a user would: the chart URL through its setting, the backend URL in the preferences
 * that SettingsActivity writes. The app keeps some singletons in static fields, which outlive a
 * Robolectric test; they are cleared so each test starts like a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ChartServer chartServer;
    protected BackendServer backendServer;

    @Before
    public void startServers() throws Exception {
        // Port 0 lets each server take a free port, so the real address is only known from getUrl
        // afterwards.
        chartServer = ChartServer.start(0);
        backendServer = BackendServer.start(0);
        // System properties outlive a single test in the same JVM, so each test overwrites this
        // with its own server's URL.
        System.setProperty("liuyao.chart.url", chartServer.getUrl());
        // These resets must run before any activity is built; a cleared HistoryManager instance
        // rereads the history file of this test's files dir.
        setStatic(HistoryManager.class, "instance", null);
        setStatic(MainActivity.class, "hasInitializeAnnouncementService", false);
        setStatic(MainActivity.class, "lastQuestion", null);
        setStatic(MainActivity.class, "lastLiuYaoNumber", null);
        // Every test starts with the backend switched on but no activation code; tests that need a
        // code call this again before building MainActivity.
        saveBackendConfig("");
    }

    @After
    public void stopServers() {
        chartServer.stop();
        backendServer.stop();
    }

    /** Stores the server URL and activation code as SettingsActivity's Save does. */
    protected void saveBackendConfig(String activationCode) {
        // commit() writes synchronously, so the next activity built in the same test already reads
        // these values.
        context().getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE).edit()
                .putString("server_url", backendServer.getUrl())
                .putString("activation_code", activationCode)
                .putBoolean("use_backend", true)
                .commit();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills the inputs, taps the reading button and opens the result screen that MainActivity
     * starts. Main-looper tasks run one at a time so the screen exists before the answer is sent.
     */
    protected static DivinationResultActivity castAndAsk(MainActivity activity, String yao, String question) {
        type(activity, R.id.editYao, yao);
        type(activity, R.id.editQuestion, question);
        activity.findViewById(R.id.radioMale).performClick();
        activity.findViewById(R.id.btnCall).performClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept in an array the lambda may
        // write to.
        waitForTask(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DivinationResultActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(DivinationResultActivity.class, started[0]).setup().get();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, for up to 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 30 ms real sleep give the 15 s; each round also moves the looper clock 50
        // ms, 25 s in all.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // idleFor only moves the virtual clock; the real sleep gives the server and worker
            // threads time to answer.
            sleep();
        }
        fail("condition not reached");
    }

    /**
     * Like waitFor, but runs the main looper's due tasks one at a time, so that the test can act
     * between two tasks that were posted together.
     */
    protected static void waitForTask(BooleanSupplier condition) {
        // At most 2000 × 30 ms = 60 s of real sleep if the looper stays idle.
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) return;
            // The clock is never advanced here, so delayed posts do not run, only tasks already
            // due.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                sleep();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        fail("condition not reached");
    }

    private static void sleep() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** All text shown under a view, for checking what a screen or dialog displays. */
    protected static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            // EditText and Button are TextViews too, so their text is included, one line per view
            // in depth-first order.
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(textOf(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Whether the latest alert dialog is showing and its message contains the text. */
    protected static boolean latestDialogSays(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text "null", so contains never sees
        // null.
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }

    /** Lays the list out on a tall screen, so that its rows exist as child views. */
    protected static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        // 4000 px is tall enough for every row these tests create, so child index equals adapter
        // position while unscrolled.
        rows.layout(0, 0, 1000, 4000);
        return rows;
    }

    /** The most recently shown dialog of this type that is still showing, or null. */
    protected static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Shown dialogs stay in the list after dismissal, so the newest one that is still showing
        // wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that class; a renamed field fails setup
        // with NoSuchFieldException.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
