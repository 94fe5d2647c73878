/*
 * Displays one divination reading and runs its follow-up conversation. onCreate reads the chart
 * fields from the launching intent, then either loads a stored record through HistoryManager or
 * registers resultReceiver and waits. Both paths end in showAnswer, which sets initialAnswer and
 * reveals the follow-up input. sendFollowUp and editFollowUp both lead to askFollowUp, which
 * rebuilds the chat, calls the current AI service on a worker thread and writes the reply back on
 * the UI thread through saveFollowUp. The sendingFollowUp flag allows one request at a time, and
 * onDestroy stops the timer and unregisters the receiver.
 */
package crash.liuyao;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import crash.liuyao.ai.AIModel;
import crash.liuyao.ai.AIModelManager;
import crash.liuyao.ai.AIResponse;
import crash.liuyao.ai.AIServiceManager;
import crash.liuyao.ai.BackendAIService;
import crash.liuyao.ai.ChatMessage;
import crash.liuyao.config.CreditsConfigManager;
import crash.liuyao.databinding.ActivityDivinationResultBinding;
import crash.liuyao.databinding.DialogTokenStatsBinding;
import crash.liuyao.databinding.ItemTokenDetailBinding;
import crash.liuyao.history.DivinationHistory;
import crash.liuyao.history.FollowUpQuestion;
import crash.liuyao.history.HistoryManager;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Shows one reading: the chart, the first answer and its follow-up questions. Opened from
 * MainActivity before the AI answer exists (it then waits for the DIVINATION_RESULT broadcast), or
 * from HistoryActivity for a saved record (historyId set).
 */
public class DivinationResultActivity extends AppCompatActivity {
    /**
     * Placeholder answer for a row whose request is in flight; askFollowUp compares against this
     * exact string to keep unanswered rows out of the conversation it sends.
     */
    private static final String WAITING_ANSWER = "正在思考中...";

    private ActivityDivinationResultBinding binding;
    private HistoryManager historyManager;
    private Markwon markwon;
    private FollowUpAdapter adapter;
    /**
     * Rows shown by adapter, indexed by the same positions passed to askFollowUp and editFollowUp;
     * after a successful answer a row is replaced by the object kept in the history store.
     */
    private final List<FollowUpQuestion> followUps = new ArrayList<>();
    /**
     * Main-looper handler that drives the once-a-second waiting timer; onDestroy clears all of its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Key of the stored record. When opened from MainActivity it stays null until the first answer
     * is saved, and token stats and follow-up saves look the record up by it.
     */
    private String historyId;
    private String question, yaoNumbers, time, gender, paipanJson;
    /**
     * First AI answer, sent as the assistant turn right after question in every follow-up request.
     */
    private String initialAnswer;
    /**
     * True only between registering the receiver and the first broadcast it handles.
     */
    private boolean waitingForResult = false;
    private boolean receiverRegistered = false;
    /**
     * Set while a follow-up request runs; sendFollowUp and editFollowUp both return early while it
     * is true.
     */
    private boolean sendingFollowUp = false;

    /**
     * Receives the first answer for a reading opened from MainActivity. Only the first broadcast
     * counts; later ones belong to other requests.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!waitingForResult) return;
            waitingForResult = false;
            binding.tvBackgroundWarning.setVisibility(View.GONE);

            // An error extra wins over any result: it is shown as plain text, nothing is saved,
            // historyId stays null and the follow-up input stays hidden.
            String error = intent.getStringExtra("error");
            if (error != null) {
                binding.textDivinationResult.setText(error);
                return;
            }
            String result = intent.getStringExtra("result");
            String modelUsed = intent.getStringExtra("modelUsed");
            // Missing token extras count as 0.
            int inputTokens = intent.getIntExtra("inputTokens", 0);
            int outputTokens = intent.getIntExtra("outputTokens", 0);

            // MainActivity saved a placeholder record before the AI call; replace its answer. If it
            // is gone (or was never saved) the reading is saved as a new record.
            String existingHistoryId = intent.getStringExtra("existingHistoryId");
            if (existingHistoryId == null || !historyManager.updateDivinationHistory(
                    existingHistoryId, result, modelUsed, inputTokens, outputTokens)) {
                existingHistoryId = historyManager.saveDivinationHistory(question, yaoNumbers, time,
                        gender, paipanJson, result, modelUsed, inputTokens, outputTokens);
            }
            // From here on, token stats and follow-up saves address this record.
            historyId = existingHistoryId;
            showAnswer(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityDivinationResultBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        historyManager = HistoryManager.getInstance(this);
        markwon = Markwon.create(this);

        Intent intent = getIntent();
        historyId = intent.getStringExtra("historyId");
        question = intent.getStringExtra("question");
        yaoNumbers = intent.getStringExtra("yaoNumbers");
        time = intent.getStringExtra("time");
        gender = intent.getStringExtra("gender");
        paipanJson = intent.getStringExtra("paipanJson");

        binding.textDivinationTime.setText(time);
        // An empty or missing chart JSON hides the chart area instead of rendering it.
        if (TextUtils.isEmpty(paipanJson)) {
            binding.layoutPaipan.setVisibility(View.GONE);
        } else {
            PaipanRenderer.render(paipanJson, binding.layoutPaipan, this);
        }

        adapter = new FollowUpAdapter(followUps, this);
        // A row tap hands its position and current question text to editFollowUp.
        adapter.setOnQuestionEditListener(this::editFollowUp);
        binding.recyclerFollowUps.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off so the list scrolls with the outer scrollView, which
        // scrollToBottom moves.
        binding.recyclerFollowUps.setNestedScrollingEnabled(false);
        binding.recyclerFollowUps.setAdapter(adapter);

        CreditsConfigManager creditsManager = GlobalApplication.getCreditsConfigManager();
        // Shows the cost of one follow-up, read from the shared credits configuration.
        binding.tvFollowUpCreditsCost.setText("追问消耗: "
                + creditsManager.formatCredits(creditsManager.getCreditsForRequestType("followup")) + "积分");

        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnShowHistory.setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        binding.btnTokenStats.setOnClickListener(v -> showTokenStats());
        binding.btnActivationStatus.setOnClickListener(v -> showActivationStatus());
        binding.btnSendFollowUp.setOnClickListener(v -> sendFollowUp());

        if (historyId != null) {
            // Saved record: the follow-ups are only in the history store.
            String result = intent.getStringExtra("result");
            DivinationHistory history = historyManager.findHistoryById(historyId);
            if (history != null) {
                result = history.getInitialAnswer();
                followUps.addAll(history.getFollowUpQuestions());
                adapter.updateData(followUps);
            }
            showAnswer(result);
        } else {
            // Set before registering so the first broadcast is accepted.
            waitingForResult = true;
            binding.textDivinationResult.setText("正在解卦中，请稍候...");
            binding.tvBackgroundWarning.setVisibility(View.VISIBLE);
            // The input stays hidden until showAnswer, because every follow-up request needs
            // initialAnswer.
            binding.layoutFollowUpInput.setVisibility(View.GONE);
            IntentFilter filter = new IntentFilter("DIVINATION_RESULT");
            // From Android 13 a runtime receiver must declare whether it is exported; not exported
            // keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(resultReceiver, filter);
            }
            // Recorded so onDestroy unregisters only a receiver that was actually registered.
            receiverRegistered = true;
        }
    }

    /**
     * A null answer renders as empty markdown; the follow-up input is shown in either case.
     */
    private void showAnswer(String answer) {
        initialAnswer = answer;
        markwon.setMarkdown(binding.textDivinationResult, answer != null ? answer : "");
        binding.layoutFollowUpInput.setVisibility(View.VISIBLE);
    }

    private void sendFollowUp() {
        // Text is trimmed, so input made only of whitespace counts as empty.
        String text = binding.editFollowUpQuestion.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入追问内容", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sendingFollowUp) return;
        // The input is cleared and the row appended before the request, so the question shows at
        // once with the placeholder; the random UUID lets a later edit find the stored copy.
        binding.editFollowUpQuestion.setText("");
        followUps.add(new FollowUpQuestion(UUID.randomUUID().toString(), text, WAITING_ANSWER, "Unknown"));
        // The new row is last, so its position is size - 1.
        askFollowUp(followUps.size() - 1);
    }

    /**
     * Tapping a question edits it, or retries it after an error; the answer is asked again with
     * the turns before it.
     */
    private void editFollowUp(int position, String oldQuestion) {
        if (sendingFollowUp) return;
        EditText input = new EditText(this);
        input.setText(oldQuestion);
        new MaterialAlertDialogBuilder(this)
                .setTitle("编辑追问")
                .setView(input)
                .setPositiveButton("发送", (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    // A blank edit leaves the row unchanged and sends nothing.
                    if (text.isEmpty()) return;
                    // A new row with the same id: the saved question changes only when the answer arrives.
                    followUps.set(position, new FollowUpQuestion(followUps.get(position).getId(),
                            text, WAITING_ANSWER, "Unknown"));
                    askFollowUp(position);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends the conversation up to the row at position (the first question and answer, the
     * answered follow-ups before it, then its question) and fills the row with the reply.
     */
    private void askFollowUp(int position) {
        // pending is the same object held in followUps, so setting its fields changes the list
        // row.
        FollowUpQuestion pending = followUps.get(position);
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(ChatMessage.user(question));
        messages.add(ChatMessage.assistant(initialAnswer));
        // Only rows before position are sent. Example: rows 0 and 1 exist, row 1 is an error and
        // row 2 is pending; the messages are question, initialAnswer, row 0's question and answer,
        // then row 2's question, five in all.
        for (int i = 0; i < position; i++) {
            FollowUpQuestion earlier = followUps.get(i);
            // Rows marked "Error" and rows still waiting are skipped, so the model never receives
            // failure text or the placeholder as an earlier answer.
            if (!"Error".equals(earlier.getModelUsed()) && !WAITING_ANSWER.equals(earlier.getAnswer())) {
                messages.add(ChatMessage.user(earlier.getQuestion()));
                messages.add(ChatMessage.assistant(earlier.getAnswer()));
            }
        }
        messages.add(ChatMessage.user(pending.getQuestion()));

        // The flag and the disabled button are set on the UI thread before the worker starts, so a
        // second tap is refused.
        sendingFollowUp = true;
        binding.btnSendFollowUp.setEnabled(false);
        binding.tvBackgroundWarning.setVisibility(View.VISIBLE);
        adapter.updateData(followUps);
        scrollToBottom();

        // elapsedRealtime is monotonic, so wall-clock changes don't distort the waiting time.
        long start = SystemClock.elapsedRealtime();
        // Reposts itself every second; it stops only when the reply callback or onDestroy removes
        // it.
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                adapter.updateElapsedTime(position, "已等待 " + elapsedSeconds(start) + " 秒");
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(tick);

        // The network call runs off the main thread; its result and error are copied to final
        // locals for the UI lambda.
        new Thread(() -> {
            AIResponse response = null;
            String error = null;
            try {
                response = AIServiceManager.getCurrentService().sendMessages(messages);
            } catch (Exception e) {
                // The exception's message, which may be null, becomes the error text.
                error = e.getMessage();
            }
            AIResponse finalResponse = response;
            String finalError = error;
            runOnUiThread(() -> {
                // The timer is removed before the final time is written, so a late tick cannot
                // overwrite it.
                handler.removeCallbacks(tick);
                if (finalResponse != null) {
                    pending.setAnswer(finalResponse.getCleanContent());
                    pending.setModelUsed(finalResponse.getModel() != null ? finalResponse.getModel().getName() : "Unknown");
                    pending.setInputTokens(finalResponse.getInputTokens());
                    pending.setOutputTokens(finalResponse.getOutputTokens());
                    // saveFollowUp returns the stored object, so from now on the list and the
                    // store share this row.
                    followUps.set(position, saveFollowUp(pending));
                } else {
                    // Shown as the adapter's error row and not saved.
                    pending.setAnswer("追问失败:" + finalError);
                    pending.setModelUsed("Error");
                }
                adapter.updateData(followUps);
                // elapsedSeconds truncates: a reply after 12.7 seconds shows 耗时 12 秒.
                adapter.updateFinalElapsedTime(position, "耗时 " + elapsedSeconds(start) + " 秒");
                // Reset after success and after error alike, so the next question can be sent.
                sendingFollowUp = false;
                binding.btnSendFollowUp.setEnabled(true);
                binding.tvBackgroundWarning.setVisibility(View.GONE);
                scrollToBottom();
            });
        }).start();
    }

    /**
     * Stores an answered follow-up: an edited one is updated in place, a new one is added. Returns
     * the stored object, so a later edit of the row finds it by id.
     */
    private FollowUpQuestion saveFollowUp(FollowUpQuestion answered) {
        DivinationHistory history = historyManager.findHistoryById(historyId);
        // Without a stored record the answer stays only in memory: the row shows it but nothing is
        // written.
        if (history == null) return answered;
        // A matching id means the row was edited: the stored copy is changed in place and the
        // whole history is written out.
        for (FollowUpQuestion saved : history.getFollowUpQuestions()) {
            if (saved.getId().equals(answered.getId())) {
                saved.setQuestion(answered.getQuestion());
                saved.setAnswer(answered.getAnswer());
                saved.setModelUsed(answered.getModelUsed());
                saved.setInputTokens(answered.getInputTokens());
                saved.setOutputTokens(answered.getOutputTokens());
                historyManager.saveHistoryToFile();
                return saved;
            }
        }
        // An id not yet stored means a new question, appended through HistoryManager.
        historyManager.addFollowUpQuestion(historyId, answered.getQuestion(), answered.getAnswer(),
                answered.getModelUsed(), answered.getInputTokens(), answered.getOutputTokens());
        // The returned row is the last entry of the record's list after the add.
        List<FollowUpQuestion> saved = history.getFollowUpQuestions();
        return saved.get(saved.size() - 1);
    }

    private static long elapsedSeconds(long start) {
        // Whole seconds, truncated: 2,999 ms gives 2.
        return (SystemClock.elapsedRealtime() - start) / 1000;
    }

    private void scrollToBottom() {
        // Posted so the scroll runs after the newly added content has been laid out.
        binding.scrollView.post(() -> binding.scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void showTokenStats() {
        // No record exists while the first answer is awaited or after it failed, so only a toast
        // is shown.
        DivinationHistory history = historyId != null ? historyManager.findHistoryById(historyId) : null;
        if (history == null) {
            Toast.makeText(this, "暂无Token统计", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogTokenStatsBinding stats = DialogTokenStatsBinding.inflate(getLayoutInflater());
        stats.textInputTokens.setText(String.valueOf(history.getTotalInputTokens()));
        stats.textOutputTokens.setText(String.valueOf(history.getTotalOutputTokens()));
        stats.textTotalTokens.setText(String.valueOf(history.getTotalTokens()));

        // The total is the first request's cost plus each follow-up's; a row whose model is
        // unknown adds 0.
        double totalCost = addTokenItem(stats, "首次解卦", history.getModelUsed(),
                history.getInitialInputTokens(), history.getInitialOutputTokens());
        List<FollowUpQuestion> questions = history.getFollowUpQuestions();
        for (int i = 0; i < questions.size(); i++) {
            FollowUpQuestion followUp = questions.get(i);
            totalCost += addTokenItem(stats, "追问 " + (i + 1), followUp.getModelUsed(),
                    followUp.getInputTokens(), followUp.getOutputTokens());
        }
        // When no model's price is known the total is 0 and the whole cost section is hidden.
        if (totalCost > 0) {
            stats.textCostUSD.setText(String.format(Locale.US, "$%.5f", totalCost));
            // The yuan figure is the dollar total times 7.2, shown with four decimals against the
            // dollar figure's five.
            stats.textCostCNY.setText(String.format(Locale.US, "¥%.4f", totalCost * 7.2));
        } else {
            stats.layoutCostInfo.setVisibility(View.GONE);
        }

        // The dialog is created before the OK listener so the lambda can dismiss it.
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(this).setView(stats.getRoot()).create();
        stats.btnOk.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Adds one request's row to the token dialog and returns its cost in dollars, or 0 when the
     * model's prices are unknown.
     */
    private double addTokenItem(DialogTokenStatsBinding stats, String title, String modelUsed,
                                int inputTokens, int outputTokens) {
        // Attaching to layoutDetailStats appends rows in call order: the first answer, then each
        // follow-up.
        ItemTokenDetailBinding item = ItemTokenDetailBinding.inflate(getLayoutInflater(), stats.layoutDetailStats, true);
        item.textItemTitle.setText(title);
        item.textItemTokens.setText("输入 " + inputTokens + " / 输出 " + outputTokens);
        AIModel model = AIModelManager.getModelByName(modelUsed);
        if (model == null) {
            item.layoutCostDetail.setVisibility(View.GONE);
            return 0;
        }
        // Prices are per million tokens. Example: 2,000 input tokens at 0.5 and 500 output tokens
        // at 1.5 give 0.001 + 0.00075 = $0.00175.
        double cost = inputTokens / 1_000_000.0 * model.getInputPricePerMillion()
                + outputTokens / 1_000_000.0 * model.getOutputPricePerMillion();
        item.textItemCost.setText(String.format(Locale.US, "$%.5f", cost));
        return cost;
    }

    private void showActivationStatus() {
        // Validation runs on a worker thread; the message is built there and the dialog is shown
        // on the UI thread.
        new Thread(() -> {
            String message;
            try {
                BackendAIService.ActivationValidationResult result = new BackendAIService(this).validateActivationCode();
                CreditsConfigManager creditsManager = GlobalApplication.getCreditsConfigManager();
                message = result.isValid()
                        ? "激活码有效\n剩余积分: " + creditsManager.formatCredits(result.getRemainingCredits())
                          + "\n今日使用: " + result.getTodayUsage()
                        : "激活码无效: " + result.getMessage();
            } catch (Exception e) {
                message = "验证失败: " + e.getMessage();
            }
            String finalMessage = message;
            runOnUiThread(() -> {
                // If the activity is finishing when the reply arrives, no dialog is shown.
                if (isFinishing()) return;
                new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                        .setTitle("激活状态")
                        .setMessage(finalMessage)
                        .setPositiveButton("确定", null)
                        .show();
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null token removes every pending callback, including the tick of a request still
        // running.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            unregisterReceiver(resultReceiver);
        }
    }
}
