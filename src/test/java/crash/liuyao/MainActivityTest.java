/*
 * Drives MainActivity against the chart and backend servers. It covers the input screen, casting
 * by shake or by the line-by-line dialog, and chart-only requests. It also covers reading requests
 * with missing, unpaid or changed input, the drawer and options menu, announcements, the update
 * download and the about text. Most tests start the activity with start, click views, and then
 * wait with waitFor or waitForTask, because the results appear only after main-looper tasks run.
 * Outcomes are read from views, toasts, shown dialogs, and the started and broadcast intents that
 * Robolectric's shadows record.
 */
package crash.liuyao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import crash.liuyao.announcement.AnnouncementDialog;
import crash.liuyao.history.HistoryManager;
import crash.liuyao.update.UpdateDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class MainActivityTest extends AppTestBase {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns an empty string while the chart layout is hidden, so a wait on its text cannot pass
     * before a chart is shown.
     */
    private static String chartText(MainActivity activity) {
        LinearLayout layoutPaipan = activity.findViewById(R.id.layoutPaipan);
        return layoutPaipan.getVisibility() == View.VISIBLE ? textOf(layoutPaipan) : "";
    }

    @Test
    public void launcherScreenStarts() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.editYao, R.id.editQuestion, R.id.editTime, R.id.radioMale,
                R.id.radioFemale, R.id.btnCall, R.id.btnShake, R.id.btnPaipanOnlyTop, R.id.btn_menu}) {
            assertNotNull(activity.findViewById(id));
        }
        // The time field is filled in on start with the current time in "yyyy-MM-dd HH:mm:ss"
        // form.
        assertTrue(((EditText) activity.findViewById(R.id.editTime)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void shakeCastsSixLinesAndChartsThem() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnShake).performClick();
        waitFor(() -> chartText(activity).contains("宫"));
        String yao = ((EditText) activity.findViewById(R.id.editYao)).getText().toString();
        // A shake must leave six numbers from 0 to 3, separated by single spaces.
        assertTrue(yao, yao.matches("[0-3]( [0-3]){5}"));
    }

    @Test
    public void yaoSelectionDialogFillsTheCastLineByLine() {
        MainActivity activity = start();
        activity.findViewById(R.id.editYao).performClick();
        AlertDialog selection = showing(AlertDialog.class);
        selection.findViewById(R.id.btnConfirm).performClick();
        // Confirming with no lines chosen is refused with a toast.
        assertEquals("请选择所有六个爻", ShadowToast.getTextOfLatestToast());

        // Each step taps one line's label and then an option in the small dialog that opens for
        // it.
        int[] lines = {R.id.yao1_text, R.id.yao2_text, R.id.yao3_text, R.id.yao4_text, R.id.yao5_text, R.id.yao6_text};
        int[] options = {R.id.option_laoyang, R.id.option_shaoyin, R.id.option_shaoyang, R.id.option_laoyin,
                R.id.option_shaoyang, R.id.option_shaoyin};
        for (int i = 0; i < 6; i++) {
            selection.findViewById(lines[i]).performClick();
            showing(AlertDialog.class).findViewById(options[i]).performClick();
            // Runs the posted work from the option click before the next line is tapped.
            shadowOf(Looper.getMainLooper()).idle();
        }
        selection.findViewById(R.id.btnConfirm).performClick();
        // The field lists the yao6 choice first: shaoyin 0, shaoyang 1, laoyin 2, shaoyang 1,
        // shaoyin 0, then yao1's laoyang 3. So the codes are shaoyin 0, shaoyang 1, laoyin 2 and
        // laoyang 3, which matches ChartTest, where 3 is a moving solid line.
        assertEquals("0 1 2 1 0 3", ((EditText) activity.findViewById(R.id.editYao)).getText().toString());
    }

    @Test
    public void chartOnlyChartsATypedCastAndRejectsBadInput() {
        MainActivity activity = start();
        View btnPaipanOnly = activity.findViewById(R.id.btnPaipanOnlyTop);

        btnPaipanOnly.performClick();
        // With nothing typed in the cast field, a toast appears at once, with no wait.
        assertEquals("\u8bf7\u8f93\u5165\u516d\u723b\u6570\u5b57\u548c\u65f6\u95f4", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.editYao, "1 1 1");
        btnPaipanOnly.performClick();
        // Three numbers are refused at once with a different toast.
        assertEquals("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u516d\u723b\u6570\u5b57\u683c\u5f0f", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.editYao, "1 1 4 1 1 1");
        btnPaipanOnly.performClick();
        // "1 1 4 1 1 1" passes the local check, but the chart request returns no chart, so this
        // toast appears only after waiting.
        waitFor(() -> "\u83b7\u53d6\u6392\u76d8\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5".equals(ShadowToast.getTextOfLatestToast()));

        type(activity, R.id.editYao, "1 1 1 1 1 1");
        // A fixed time gives a known chart; the cast is typed with spaces, not the commas used in
        // ChartTest.
        type(activity, R.id.editTime, "2025-03-01 14:05:09");
        btnPaipanOnly.performClick();
        // The header joins the name, palace and structure that ChartTest checks for the same cast.
        waitFor(() -> chartText(activity).contains("乾为天(乾宫-六冲)"));
    }

    @Test
    public void readingWithoutActivationCodeAsksForConfiguration() {
        MainActivity activity = start();
        type(activity, R.id.editYao, "1 1 1 1 1 1");
        type(activity, R.id.editQuestion, "这次面试能成功吗");
        activity.findViewById(R.id.btnCall).performClick();
        // startServers saved an empty activation code, so tapping the reading button shows a
        // dialog, and its positive button opens SettingsActivity.
        showing(AlertDialog.class).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the dialog click before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerLeadsToHistoryAndSettings() {
        MainActivity activity = start();
        activity.findViewById(R.id.nav_all_history_item).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.nav_settings_item).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingIsRefusedForAnUnpaidCode() {
        // The backend refuses readings for a code that has no credits granted.
        saveBackendConfig("UNPAID-CODE");
        MainActivity activity = start();
        DivinationResultActivity result = castAndAsk(activity, "1 2 2 0 1 3", "这次面试能成功吗");
        TextView answer = result.findViewById(R.id.textDivinationResult);
        waitFor(() -> answer.getText().toString().contains("未付费"));
        // On a refusal the follow-up input stays hidden.
        assertEquals(View.GONE, result.findViewById(R.id.layoutFollowUpInput).getVisibility());
    }

    @Test
    public void changedQuestionWarningLeavesTheReadingButtonUsable() {
        saveBackendConfig("UNPAID-CODE");
        MainActivity activity = start();
        castAndAsk(activity, "1 1 1 1 1 1", "第一个问题");
        // Waits for the first reading to send its broadcast before the question is changed.
        waitFor(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());

        type(activity, R.id.editQuestion, "改过的问题");
        activity.findViewById(R.id.btnCall).performClick();
        // Dismisses the changed-question dialog with its negative button; the reading button must
        // still work afterwards and send the edited question.
        showing(androidx.appcompat.app.AlertDialog.class).getButton(Dialog.BUTTON_NEGATIVE).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnCall).performClick();
        Intent[] started = new Intent[1];
        waitForTask(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("改过的问题", started[0].getStringExtra("question"));
    }

    @Test
    public void overlappingReadingsEachReportTheirOwnHistoryRecord() {
        saveBackendConfig("UNPAID-CODE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HistoryManager history = HistoryManager.getInstance(activity);
        // The backend answers no reading until both placeholder records are saved.
        synchronized (backendServer) {
            castAndAsk(activity, "1 1 1 1 1 1", "第一个问题");
            // The result screen pauses this one, which frees the reading button.
            controller.pause().resume();
            type(activity, R.id.editYao, "1 1 1 1 1 0");
            type(activity, R.id.editQuestion, "第二个问题");
            activity.findViewById(R.id.btnCall).performClick();
            // Both placeholder records must be saved before any answer arrives.
            waitFor(() -> history.getHistoryCount() == 2);
        }
        Set<String> reported = new HashSet<>();
        // The broadcast list keeps growing, so the set is rebuilt on each poll, and only
        // DIVINATION_RESULT intents count.
        waitFor(() -> {
            reported.clear();
            for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
                if ("DIVINATION_RESULT".equals(sent.getAction())) reported.add(sent.getStringExtra("existingHistoryId"));
            }
            return reported.size() == 2;
        });
        Set<String> saved = new HashSet<>();
        history.getAllHistory().forEach(record -> saved.add(record.getId()));
        // The reported ids must equal the saved ids, so two distinct ids means each reading
        // reported its own record.
        assertEquals(saved, reported);
    }

    @Test
    public void creditsLabelShowsTheServersPrice() {
        MainActivity activity = start();
        TextView label = activity.findViewById(R.id.tvCreditsCost);
        // The price comes from the server and is shown with two decimals.
        waitFor(() -> label.getText().toString().contains("120.00"));
    }

    @Test
    public void announcementsAreShownByPriorityAndClosed() {
        start();
        String[] titles = new String[2];
        // The two announcements appear one after another; the next one is shown only after the
        // current one is closed.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> showing(AnnouncementDialog.class) != null);
            Dialog dialog = showing(AnnouncementDialog.class);
            titles[i] = ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
            dialog.findViewById(R.id.btn_close).performClick();
            assertTrue(!dialog.isShowing());
        }
        // The expected order puts the higher-priority announcement first.
        assertArrayEquals(new String[] {"服务维护提醒", "欢迎使用六爻排盘"}, titles);
    }

    @Test
    public void manualUpdateCheckDownloadsAndInstalls() throws Exception {
        MainActivity activity = start();
        // The check on start shows the update first; "later" closes it.
        waitFor(() -> showing(UpdateDialog.class) != null);
        showing(UpdateDialog.class).findViewById(R.id.btn_later).performClick();

        // The drawer's manual check shows the update dialog again, even after "later" was chosen
        // on start.
        activity.findViewById(R.id.nav_check_update_item).performClick();
        waitFor(() -> showing(UpdateDialog.class) != null);
        Dialog dialog = showing(UpdateDialog.class);
        // The dialog must name the offered version, 1.1.
        assertTrue(textOf(dialog.getWindow().getDecorView()).contains("1.1"));
        ((Button) dialog.findViewById(R.id.btn_update)).performClick();

        Intent[] install = new Intent[1];
        // Finishing the download starts an install intent: ACTION_VIEW with the package MIME type
        // and a content URI that grants read permission.
        waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The progress label must read 100%, and the dialog must have closed itself.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_download_percent)).getText().toString());
        assertTrue(!dialog.isShowing());

        // The file saved under files/updates must match stubs/data/app-update.apk byte for byte.
        File apk = new File(new File(activity.getFilesDir(), "updates"), "liuyao_1.1.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/app-update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aboutDialogShowsTheServersText() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.nav_about_item).performClick();
        waitForAboutText();
    }

    @Test
    public void optionsMenuOpensSettingsAndAbout() throws Exception {
        MainActivity activity = start();
        ListView menu = pressMenuKey(activity);
        // The options menu holds exactly two items, settings first and about second.
        assertEquals(2, menu.getCount());
        MenuItem settings = (MenuItem) menu.getItemAtPosition(0);
        MenuItem about = (MenuItem) menu.getItemAtPosition(1);
        assertEquals(R.id.action_settings, settings.getItemId());
        assertEquals("设置", settings.getTitle().toString());
        assertEquals(R.id.action_about, about.getItemId());
        assertEquals("关于", about.getTitle().toString());

        // Tapping the first row opens SettingsActivity; the menu key is pressed again to get the
        // list for the about item.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu = pressMenuKey(activity);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitForAboutText();
    }

    /** Presses and releases the menu key; returns the list of the options panel that it opens. */
    private static ListView pressMenuKey(MainActivity activity) {
        // A full press is a down event and then an up event on the decor view.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The options panel is taken to be the most recently added window view, with its list as
        // the first child.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        return (ListView) ((ViewGroup) views.get(views.size() - 1)).getChildAt(0);
    }

    /** Waits for the about dialog to show the first line of the server's about text. */
    private static void waitForAboutText() throws Exception {
        // The path is relative to the working directory; only the text before the first "\n" is
        // awaited in the dialog message.
        String firstLine = new String(Files.readAllBytes(new File("stubs/data/about.txt").toPath()),
                StandardCharsets.UTF_8).split("\n")[0];
        waitFor(() -> latestDialogSays(firstLine));
    }
}
