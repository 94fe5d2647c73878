/*
 * Exercises the result screen against the BackendServer: a reading started from MainActivity,
 * follow-up questions, retrying a failed follow-up, and the token-statistics and activation-status
 * dialogs. Credits granted to an activation code before the screen opens decide whether the
 * backend answers. openSaved writes a finished record through HistoryManager instead and opens the
 * screen with the extras HistoryActivity would pass, so the screen starts with ANSWER already
 * shown. Replies are awaited with waitFor, which runs the main looper until the expected text or
 * record appears.
 */
package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import crash.liuyao.ai.BackendAIService;
import crash.liuyao.ai.ChatMessage;
import crash.liuyao.history.DivinationHistory;
import crash.liuyao.history.FollowUpQuestion;
import crash.liuyao.history.HistoryManager;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DivinationResultActivityTest extends AppTestBase {
    /**
     * Fixed reading text for saved records; its heading contains the hexagram names and its body
     * "世应相生", which the tests search for.
     */
    private static final String ANSWER = "## 山泽损 变 天水讼\n\n世爻在三爻，应爻在上爻，"
            + "世应相生，所问之事先损后益，宜耐心等待时机，不宜急于求成。";

    /**
     * Types into the follow-up field and taps send; the reply arrives later, so callers must wait
     * for it.
     */
    private static void ask(DivinationResultActivity screen, String question) {
        ((EditText) screen.findViewById(R.id.editFollowUpQuestion)).setText(question);
        screen.findViewById(R.id.btnSendFollowUp).performClick();
    }

    /**
     * Lays out the follow-up list first, because its rows exist as child views only after layout.
     */
    private static String followUpRows(DivinationResultActivity screen) {
        return textOf(laidOut(screen.findViewById(R.id.recyclerFollowUps)));
    }

    @Test
    public void readingArrivesAndAFollowUpIsAnsweredAndSaved() {
        // 500 credits are enough for both the first reading and the follow-up.
        backendServer.grantCredits("PAID-CODE", 500);
        saveBackendConfig("PAID-CODE");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DivinationResultActivity screen = castAndAsk(main, "1 2 2 0 1 3", "这次面试能成功吗");

        TextView answer = screen.findViewById(R.id.textDivinationResult);
        waitFor(() -> answer.getText().toString().contains("山泽损"));
        // After a successful reading, the follow-up input is visible and the warning is hidden;
        // readingIsRefusedForAnUnpaidCode checks the input for the refused case.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutFollowUpInput).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvBackgroundWarning).getVisibility());
        // The placeholder record that MainActivity saved now holds the reading.
        HistoryManager history = HistoryManager.getInstance(screen);
        assertEquals(1, history.getHistoryCount());
        DivinationHistory saved = history.getAllHistory().get(0);
        assertTrue(saved.getInitialAnswer().contains("山泽损"));

        ask(screen, "什么时候会有结果");
        // The wait reads saved, the record object fetched above, so it passes only once the
        // follow-up has been added to that same object and its row is shown.
        waitFor(() -> saved.getFollowUpQuestions().size() == 1
                && followUpRows(screen).contains("你问：「什么时候会有结果」"));
        FollowUpQuestion followUp = saved.getFollowUpQuestions().get(0);
        assertEquals("什么时候会有结果", followUp.getQuestion());
        assertTrue(followUp.getAnswer().contains("山泽损"));
        // The backend's reply must carry a token count greater than zero for the follow-up.
        assertTrue(followUp.getOutputTokens() > 0);
    }

    @Test
    public void chartBlockInTheSystemMessageIsSentWithTheQuestion() throws Exception {
        backendServer.grantCredits("PAID-CODE", 500);
        saveBackendConfig("PAID-CODE");
        // Builds a real chart through the chart server and places it between two identical marker
        // lines in the system message.
        String chart = LiuYao.fetchAndExtract("1,1,1,1,1,1", URLEncoder.encode("2025-03-01 14:05:09", "UTF-8")).toString();
        String block = "====== 六爻排盘 JSON ========";
        String reading = new BackendAIService(context()).sendMessages(Arrays.asList(
                ChatMessage.system("排盘如下\n" + block + "\n" + chart + "\n" + block),
                ChatMessage.user("这次面试能成功吗"))).getContent();
        // The backend's reply must repeat the user's question after the bold label, which shows
        // that the question was sent along with the chart block.
        assertTrue(reading, reading.contains("**所问之事**：这次面试能成功吗"));
    }

    /** Opens a saved reading the way HistoryActivity does. */
    private DivinationResultActivity openSaved(String activationCode) {
        saveBackendConfig(activationCode);
        Robolectric.buildActivity(MainActivity.class).setup();
        HistoryManager history = HistoryManager.getInstance(context());
        // The last two numbers are the input and output token counts, 1000 and 2000, which
        // tokenStatsShowTotalsAndCost reads back.
        String id = history.saveDivinationHistory("这次面试能成功吗", "1,2,2,0,1,3", "2025-03-01 14:05:09",
                "男", "", ANSWER, "Claude Sonnet 4", 1000, 2000);
        // "paipanJson" is left empty; the screen takes its text from "result".
        Intent intent = new Intent(context(), DivinationResultActivity.class)
                .putExtra("historyId", id)
                .putExtra("question", "这次面试能成功吗")
                .putExtra("time", "2025-03-01 14:05:09")
                .putExtra("paipanJson", "")
                .putExtra("result", ANSWER)
                .putExtra("modelUsed", "Claude Sonnet 4");
        return Robolectric.buildActivity(DivinationResultActivity.class, intent).setup().get();
    }

    @Test
    public void failedFollowUpIsNotSavedAndIsRetriedByTappingIt() {
        // No credits are granted before this call, so the first follow-up is refused.
        DivinationResultActivity screen = openSaved("PAID-CODE");
        DivinationHistory saved = HistoryManager.getInstance(screen).getAllHistory().get(0);
        assertTrue(((TextView) screen.findViewById(R.id.textDivinationResult)).getText().toString().contains("世应相生"));

        ask(screen, "还需要准备什么");
        waitFor(() -> followUpRows(screen).contains("追问失败:"));
        // A failed follow-up shows an error row but adds nothing to the stored record.
        assertEquals(0, saved.getFollowUpQuestions().size());

        // Once the code has 100 credits, tapping the question row opens an edit dialog, and its
        // positive button sends the same question again.
        backendServer.grantCredits("PAID-CODE", 100);
        screen.findViewById(R.id.layoutQuestion).performClick();
        androidx.appcompat.app.AlertDialog edit = showing(androidx.appcompat.app.AlertDialog.class);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry must both save the follow-up and replace the failed row.
        waitFor(() -> saved.getFollowUpQuestions().size() == 1 && !followUpRows(screen).contains("追问失败:"));
        assertEquals("还需要准备什么", saved.getFollowUpQuestions().get(0).getQuestion());
    }

    @Test
    public void tokenStatsShowTotalsAndCost() {
        DivinationResultActivity screen = openSaved("PAID-CODE");
        screen.findViewById(R.id.btnTokenStats).performClick();
        String stats = textOf(showing(androidx.appcompat.app.AlertDialog.class).getWindow().getDecorView());
        // 3000 is the total of the 1000 input and 2000 output tokens.
        assertTrue(stats, stats.contains("1000") && stats.contains("2000") && stats.contains("3000"));
        // Claude Sonnet 4 at 3/15 dollars per million tokens: 0.003 + 0.03.
        assertTrue(stats, stats.contains("$0.03300"));
    }

    @Test
    public void activationStatusShowsTheRemainingCredits() {
        backendServer.grantCredits("PAID-CODE", 500);
        DivinationResultActivity screen = openSaved("PAID-CODE");
        screen.findViewById(R.id.btnActivationStatus).performClick();
        // 500 credits are shown with two decimals; the status is read from the server, so the test
        // waits for it.
        waitFor(() -> latestDialogSays("500.00"));
    }
}
