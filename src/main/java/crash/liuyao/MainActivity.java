/*
 * Drives the main screen of a six-line casting app. The user fills in six digits, a time, a gender
 * and a question; `callAPI` checks them, fetches a chart through `LiuYao` on a worker thread, and
 * shows it in `layoutPaipan`. It also opens `DivinationResultActivity` with the chart JSON, saves
 * a placeholder history entry, asks `LiuYaoAIHelper` for a reading and sends the outcome as a
 * `DIVINATION_RESULT` broadcast. The instance flag `isProcessingDivination` blocks overlapping
 * requests, and the static `lastQuestion`/`lastLiuYaoNumber` pair catches a changed question that
 * reuses the old cast. The rest wires a navigation drawer, a model-picker dialog, about/contact
 * dialogs that fall back to cached text, update and announcement checks, and a credits-cost label
 * reloaded from the server on create and resume.
 */
package crash.liuyao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import crash.liuyao.ai.AIModel;
import crash.liuyao.ai.AIModelManager;
import crash.liuyao.ai.AIProvider;
import crash.liuyao.ai.AIResponse;
import crash.liuyao.ai.AIServiceManager;
import crash.liuyao.announcement.AnnouncementService;
import crash.liuyao.config.AIConfig;
import crash.liuyao.config.CreditsConfigManager;
import crash.liuyao.config.DialogContentManager;
import crash.liuyao.history.DivinationHistory;
import crash.liuyao.history.HistoryManager;
import crash.liuyao.ui.EditTextStyleUtil;
import crash.liuyao.ui.UIUtil;
import crash.liuyao.ui.YaoSelectionDialog;
import crash.liuyao.update.UpdateService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

/**
 * Worker threads started here never touch views directly; every view change from them is posted
 * back through `runOnUiThread`, while the fields below are read and written on the main thread.
 */
public class MainActivity extends AppCompatActivity {
    private EditText editYao, editQuestion, editTime;
    private RadioGroup radioGroupGender;
    private RadioButton radioMale, radioFemale;
    private Button btnCall, btnShake, btnPaipanOnlyTop;
    private ImageButton btnMenu;

    private LinearLayout layoutPaipan;

    private TextView textCurrentModel;
    private DrawerLayout drawerLayout;
    private TextView textHistoryCount;
    private List<AIModel> availableModels;

    private AnnouncementService announcementService;
    private UpdateService updateService;

    /**
     * True between `startShake` and `stopShake`. The shake button reads it to decide whether a tap
     * starts a new cast or ends the running one.
     */
    private boolean isShaking = false;
    /**
     * Set when `callAPI` begins. It is cleared on the validation exits, when the AI result or
     * error reaches the UI thread, when the chart fetch returns null, and in `onPause`.
     */
    private boolean isProcessingDivination = false; // 防重复调用标识
    /**
     * Created during construction on the main thread with no looper argument, so it binds to the
     * main looper, and `shakeRunnable` can update `editYao` directly.
     */
    private Handler handler = new Handler();
    private Random random = new Random();
    /**
     * One value in 0..3 per cast line, filled from slot 0 upward. `yaoIndex` counts how many slots
     * the current cast has filled, from 0 to 6.
     */
    private int[] yaoArray = new int[6];
    private int yaoIndex = 0;

/**
 * Static, so it outlives a recreated activity within the same process. Together with
 * `lastQuestion` it lets `callAPI` notice a new question asked with the previous cast.
 */
private static String lastLiuYaoNumber=null;

private static String lastQuestion=null;

    /**
     * Static, so the delayed announcement check is scheduled at most once per process, even when
     * the activity is recreated by rotation or re-launch.
     */
    private static boolean hasInitializeAnnouncementService=false;

    /**
     * Stays empty until `callAPI` finds a checked radio button. An empty value makes the
     * completeness check reject the request.
     */
    private String gender="";
    /**
     * Each run draws one value and reposts itself 100 ms later. Six draws fill the array; the
     * seventh run sees `yaoIndex` at 6 and calls `stopShake`, which removes the callback and
     * requests a chart.
     */
    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            if (yaoIndex >= 6) {
                stopShake();
                return;
            }

            // `nextInt(4)` yields 0, 1, 2 or 3, one value per line.
            int value = random.nextInt(4);

            yaoArray[yaoIndex] = value;
            yaoIndex++;

            // 倒序显示在EditText中
            StringBuilder sb = new StringBuilder();
            // Newest value first. After draws 2, 0, 3 the field shows "3 0 2". Six draws make six
            // digits and five spaces, 11 characters, which is the length `paipan` and
            // `performPaipanOnly` require.
            for (int i = yaoIndex - 1; i >= 0; i--) {
                sb.append(yaoArray[i]);
                if (i != 0) sb.append(" ");
            }
            editYao.setText(sb.toString());

            // 继续下一次摇动（每100ms一次）
            handler.postDelayed(this, 100);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate called - instance: " + this.hashCode() + ", savedInstanceState: " + (savedInstanceState != null ? "not null" : "null"));
        
        // 强制设置为亮色主题，禁用深色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        
        // Every `findViewById` call that follows depends on this layout having been set first.
        setContentView(R.layout.activity_main);

        initializeAIServices();

        editYao = findViewById(R.id.editYao);

        // 点击Edit弹出选择三枚硬币六爻的Dialog
        editYao.setOnClickListener(v -> showYaoSelectionDialog());
        editQuestion = findViewById(R.id.editQuestion);
        radioGroupGender = findViewById(R.id.radioGroupGender);
        radioMale = findViewById(R.id.radioMale);
        radioFemale = findViewById(R.id.radioFemale);
        btnCall = findViewById(R.id.btnCall);

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `callAPI` declares `UnsupportedEncodingException` and `JSONException`. Any
                // exception thrown on the main thread is shown as a toast instead of crashing the
                // screen.
                try {
                    // 防止重复调用
                    if (isProcessingDivination) {
                        // Rejects a second tap while a request started earlier has not yet cleared
                        // the flag.
                        Toast.makeText(MainActivity.this, "\u6b63\u5728\u89e3\u5366\u4e2d\uff0c\u8bf7\u7a0d\u5019...", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    hideKeyboard(MainActivity.this);
                    callAPI();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this.getApplication(),
                        e.toString(),
                        Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnShake = findViewById(R.id.btnShake);
        btnShake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field first means a new cast never appends to the digits of the
                // previous one.
                editYao.setText("");
                hideKeyboard(MainActivity.this);
                // Hides the chart of the previous cast so it is not shown next to digits that no
                // longer match it.
                layoutPaipan.setVisibility(View.GONE);
                if (editYao.getText().toString().length() == 11) {
                    paipan();
                    return;
                }
                // Acts as a toggle: a tap during an active shake stops it early, otherwise a fresh
                // six-line shake begins.
                if (isShaking) {
                    stopShake();
                } else {
                    startShake();
                }

            }
        });

        editTime = findViewById(R.id.editTime);
        // A long press overwrites whatever was typed with the current local time, in the same
        // pattern as the initial value.
        editTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The pattern yields e.g. "HH:mm:ss" clock parts joined by colons and a space.
                // That space and those colons are URL-encoded before the chart request.
                String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                editTime.setText(nowDate);
                return true;
            }
        });
        // Pre-fills the time so a user who only shakes and asks still passes the non-empty check
        // in `callAPI`.
        String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        editTime.setText(nowDate);

        layoutPaipan = findViewById(R.id.layoutPaipan);

        // Display-only label. It shows the current model name and provider and is refreshed by
        // `updateCurrentModelDisplay`.
        textCurrentModel = findViewById(R.id.textCurrentModel);
        // 设置不可点击
        textCurrentModel.setClickable(false);
        textCurrentModel.setFocusable(false);
        btnPaipanOnlyTop = findViewById(R.id.btnPaipanOnlyTop);
        btnMenu = findViewById(R.id.btn_menu);
        // Runs before `updateCurrentModelDisplay` and the menu wiring. It assigns `drawerLayout`
        // and `textHistoryCount`, which the menu button, back handling and history label use.
        setupDrawerLayout();
        updateCurrentModelDisplay();

        // 设置仅排盘按钮点击事件
        setupPaipanOnlyTopButton();

        // 设置菜单按钮点击事件
        setupMenuButton();

        // 应用统一的EditText样式
        EditTextStyleUtil.applyEditTextStyle(editYao);
        EditTextStyleUtil.applyEditTextStyle(editQuestion);
        EditTextStyleUtil.applyEditTextStyle(editTime);

        // 应用UI样式到按钮
        UIUtil.createGreenButton(btnCall);
        UIUtil.createGreenButton(btnShake);
        UIUtil.createGreenButton(btnPaipanOnlyTop);

        // 应用白色背景到结果布局
        UIUtil.setWhiteBackground(layoutPaipan);

        // Only looks up the toolbar title; no listener is attached to it.
        setupToolbarClick();
        // Guarded by a static flag, so only the first created instance schedules the announcement
        // check.
        initializeAnnouncementService();
        initializeUpdateService();
        
        // 初始化积分显示
        initializeCreditsDisplay();
    }

    /**
     * Runs on the main thread. It validates the form and checks that the backend is configured,
     * then catches a changed question asked with an unchanged cast. Only after those checks does
     * it start a worker thread that fetches the chart, opens the result screen, saves a
     * placeholder history entry and requests the AI reading. Each early return clears
     * `isProcessingDivination`, since the flag is set before any check runs.
     */
    private void callAPI() throws UnsupportedEncodingException, JSONException {
        // 设置解卦标识，防止重复调用
        isProcessingDivination = true;

        // 检查后端配置
        if (!isBackendConfigured()) {
            // Without a saved server URL and activation code, the user is sent toward settings and
            // no network work starts.
            showConfigurationDialog();
            isProcessingDivination = false; // 重置标识
            return;
        }

        // All three inputs are trimmed, so whitespace-only entries count as empty in the check
        // below.
        String yao = editYao.getText().toString().trim();
        String question = editQuestion.getText().toString().trim();
        String time = editTime.getText().toString().trim();
        // Returns -1 when no button is checked. Neither branch then matches, and `gender` keeps
        // its previous value.
        int selectedId = radioGroupGender.getCheckedRadioButtonId();

        if (selectedId == R.id.radioMale) {
            gender = "\u7537";
        } else if (selectedId == R.id.radioFemale) {
            gender = "\u5973";
        }

        // All four fields must be non-empty. The digit format itself is not checked here; the
        // chart request receives the digits as typed.
        if (TextUtils.isEmpty(yao) || TextUtils.isEmpty(question) || TextUtils.isEmpty(gender) || TextUtils.isEmpty(time)) {
            Toast.makeText(this, "\u8bf7\u586b\u5199\u5b8c\u6574\u4fe1\u606f", Toast.LENGTH_SHORT).show();
            isProcessingDivination = false; // 重置标识
            return;
        }

        // 验证问题长度（最大150个字符）
        if (question.length() > 150) {
            // The limit counts UTF-16 `char` units as returned by `String.length()`, and the toast
            // includes the current count.
            Toast.makeText(this, "\u95ee\u9898\u5185\u5bb9\u4e0d\u80fd\u8d85\u8fc7150\u5b57\u7b26\uff0c\u5f53\u524d\uff1a" + question.length() + "\u5b57\u7b26", Toast.LENGTH_SHORT).show();
            isProcessingDivination = false; // 重置标识
            return;
        }

        // On the first request in a process both are seeded with the current input, so the
        // comparison below passes and the request goes ahead.
        if (lastQuestion ==null || lastLiuYaoNumber ==null){
            lastQuestion = question;
            lastLiuYaoNumber = yao;
        }

        // Triggers only when the question text differs but the digits match the last request.
        // Example: last request "A" with "1 2 3 0 1 2", now "B" with the same digits shows the
        // dialog. A new question with new digits, or the same question re-sent, goes straight
        // through.
        if (!lastQuestion.equals(question) && lastLiuYaoNumber.equals(yao)){
            new MaterialAlertDialogBuilder(this).setTitle("\u63d0\u793a")
                    .setCancelable(false)
                    .setMessage("\u68c0\u6d4b\u5230\u4f60\u7684\u63d0\u95ee\u4fee\u6539\u4e86\uff0c\u4f46\u662f\u4f60\u4f3c\u4e4e\u5fd8\u4e86\u91cd\u65b0\u6447\u5366\uff0c\u8fd9\u53ef\u80fd\u5bfc\u81f4\u9519\u8bef\uff0c\u662f\u5426\u91cd\u65b0\u6447\u5366\uff1f")
                    .setPositiveButton("\u91cd\u65b0\u6447\u5366(\u63a8\u8350)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs the shake button's listener, which clears the digits and starts
                            // a fresh shake. The user then has to tap the call button again.
                            btnShake.performClick();
                        }
                    })
                    .setNegativeButton("\u4e0d\uff0c\u6211\u660e\u767d\u6211\u5728\u505a\u4ec0\u4e48", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Records the new pair, so the next tap no longer matches the "changed
                            // question, same cast" case and proceeds.
                            lastLiuYaoNumber = yao;
                            lastQuestion = question;
                        }
                    }).show();
            // The dialog does not block, so the flag is cleared at once and this call returns
            // without starting a request.
            isProcessingDivination = false; // 重置标识
            return;
        }
        // Converts the display form to the form sent to the chart service, e.g. "1 2 3 0 1 2"
        // becomes "1,2,3,0,1,2".
        String yaoNumbers = yao.replace(" ", ",");
        // Stored before the request starts, so the next call compares against this request even if
        // it later fails.
        lastQuestion = question;
        lastLiuYaoNumber = yao;
        // Network work runs on this worker thread. Each view change inside it is posted back with
        // `runOnUiThread`.
        new Thread(new Runnable() {
            // Held per request, so a second reading started meanwhile cannot change this one's id.
            String processingHistoryId = null;

            @Override
            public void run() {
                try {
                    // 排盘
                    JsonObject result = LiuYao.fetchAndExtract(yaoNumbers, URLEncoder.encode(time, "UTF-8"));
                    String paipanJson;

                    // A null result is treated as a failed fetch. The toast and the flag reset are
                    // posted to the UI thread, and no history entry or AI call follows.
                    if (result == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "\u83b7\u53d6\u6392\u76d8\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                                // 排盘失败，重置解卦标识
                                isProcessingDivination = false;
                            }
                        });
                        return;
                    }

                    try {
                        // The JSON text is built once here and reused for the intent, the
                        // rendering and the history entry.
                        paipanJson = result.toString();
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "\u6392\u76d8\u6570\u636e\u5f02\u5e38", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // Posted, not awaited. The worker goes on to save history and call the AI
                    // while this runnable waits its turn on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 跳转到结果 Activity 并传递数据
                                Intent intent = new Intent(MainActivity.this, DivinationResultActivity.class);
                                intent.putExtra("question", question);
                                intent.putExtra("yaoNumbers", yaoNumbers);
                                intent.putExtra("time", time);
                                intent.putExtra("gender", gender);
                                intent.putExtra("paipanJson", paipanJson);
                                // The result screen starts before the local chart is rendered. A
                                // rendering error only raises a toast and does not undo the
                                // navigation.
                                startActivity(intent);

                                // 显示排盘结果
                                layoutPaipan.setVisibility(View.VISIBLE);
                                PaipanRenderer.render(paipanJson, layoutPaipan, MainActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this.getApplication(),
                                        e.toString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                    // A placeholder history entry is written before the AI call, so the cast is
                    // kept even if the AI step fails. A failed save is only logged, and the id
                    // then stays null.
                    try {
                        // Runs on the worker thread, possibly at the same moment the UI runnable
                        // above is starting the result activity.
                        HistoryManager historyManager = HistoryManager.getInstance(MainActivity.this);
                        String initialInterpretation = "\u6b63\u5728\u89e3\u5366\u4e2d...";
                        String aiModelUsed = "AI";

                        // 保存初步的历史记录（无解卦结果）
                        processingHistoryId = historyManager.saveDivinationHistory(
                            question, yaoNumbers, time, gender, paipanJson, initialInterpretation, aiModelUsed);
                        // Logs the returned id. The id is null if the save threw, and the
                        // broadcasts then carry no `existingHistoryId`.
                        Log.d("MainActivity", "\u5df2\u4fdd\u5b58\u5904\u7406\u4e2d\u7684\u5386\u53f2\u8bb0\u5f55: " + processingHistoryId);
                    } catch (Exception e) {
                        Log.e("MainActivity", "\u4fdd\u5b58\u5904\u7406\u4e2d\u5386\u53f2\u8bb0\u5f55\u5931\u8d25", e);
                    }

                    // Both broadcasts below pass this request's id as existingHistoryId so the
                    // receiver can update the placeholder entry rather than add a second one.
                    // Blocking network call, so it stays on this background thread.
                    AIResponse aiResponse = LiuYaoAIHelper.callWithPaipan(result, question, time, gender);

                    // Clearing the flag here, on the main thread, means the call button only
                    // unlocks once the AI step has finished, successfully or not.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // 重置解卦标识
                            isProcessingDivination = false;

                            // 发送广播通知解卦结果
                            Intent intent = new Intent("DIVINATION_RESULT");
                            // On success the broadcast carries the cleaned text, the model name
                            // and the token counts; on failure it carries only the error message.
                            if (aiResponse.isSuccess()) {
                                intent.putExtra("result", aiResponse.getCleanContent());
                                // 使用AIResponse中的模型信息
                                String modelUsed = "Unknown";
                                // Falls back to "Unknown" when the response has no model attached.
                                if (aiResponse.getModel() != null) {
                                    modelUsed = aiResponse.getModel().getName();
                                }
                                intent.putExtra("modelUsed", modelUsed);
                                intent.putExtra("inputTokens", aiResponse.getInputTokens());
                                intent.putExtra("outputTokens", aiResponse.getOutputTokens());
                            } else {
                                intent.putExtra("error", aiResponse.getErrorMessage());
                            }
                            // Only a successful placeholder save adds `existingHistoryId`. Without
                            // it, the receiver has no entry to update.
                            if(processingHistoryId!=null){
                                intent.putExtra("existingHistoryId", processingHistoryId);
                            }

                            // Sent as a plain action string. Whatever receiver is registered for
                            // `DIVINATION_RESULT` gets the result; no explicit target is named.
                            sendBroadcast(intent);
                        };
                    });

                } catch (Exception e) {
                    // Covers the URL encoding, the chart fetch and the AI call. The message of the
                    // caught exception is put into the error broadcast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // 异常处理，重置解卦标识
                            isProcessingDivination = false;

                            // 发送错误广播
                            Intent intent = new Intent("DIVINATION_RESULT");
                            intent.putExtra("error", "\u89e3\u5366\u5f02\u5e38\uff1a" + e.getMessage());
                            // 添加已保存的历史记录ID，避免重复保存
                            if (processingHistoryId != null) {
                                intent.putExtra("existingHistoryId", processingHistoryId);
                            }
                            sendBroadcast(intent);
                        };
                    });
                }
            }
        }).start();
    }


    /**
     * Resetting `yaoIndex` makes the new cast overwrite the array from slot 0. Posting with no
     * delay gives the first value at once.
     */
    private void startShake() {
        yaoIndex = 0;
        isShaking = true;
        btnShake.setText("\u505c\u6b62\u6447\u5366");
        editYao.setText("");
        handler.post(shakeRunnable);
    }

    /**
     * Removing the callbacks drops a pending run, so no extra value is added after stopping.
     * `paipan` then requests a chart only if the field holds all six values (11 characters); a
     * shake stopped after three values ("x x x", 5 characters) shows no chart.
     */
    private void stopShake() {
        isShaking = false;
        btnShake.setText("\u968f\u673a\u6447\u5366");
        handler.removeCallbacks(shakeRunnable);
        paipan();
    }

    /**
     * Static, so other activities can reuse it. If no view has focus it does nothing, because no
     * window token is available to hide the keyboard from.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Chart-only path. It neither sets nor reads `isProcessingDivination`, saves no history and
     * calls no AI. The length test uses the untrimmed text, while the values sent are trimmed.
     */
    private void paipan() {
        if (editYao.getText().toString().length() == 11) {
            String yao = editYao.getText().toString().trim();
            String time = editTime.getText().toString().trim();

            // Same conversion as in `callAPI`, e.g. "0 1 2 3 0 1" becomes "0,1,2,3,0,1".
            String yaoNumbers = yao.replace(" ", ",");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 排盘并获取JSON
                        JsonObject json = LiuYao.fetchAndExtract(yaoNumbers, URLEncoder.encode(time, "UTF-8"));
                        // A null result means the fetch failed. The user gets a toast and the
                        // previous chart stays hidden.
                        if (json == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "\u83b7\u53d6\u6392\u76d8\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        // UI渲染放到主线程
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    layoutPaipan.setVisibility(View.VISIBLE);
                                    // Rendering runs on the main thread because it adds views to
                                    // `layoutPaipan`. Errors thrown while rendering become toasts.
                                    PaipanRenderer.render(json.toString(), layoutPaipan, MainActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this.getApplication(),
                                            e.toString(),
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    } catch (Exception e) {
                        // Fetch or encoding errors are reported as a `DIVINATION_RESULT` broadcast
                        // carrying an error message, not as a toast.
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // 发送错误广播
                                Intent intent = new Intent("DIVINATION_RESULT");
                                intent.putExtra("error", "\u6392\u76d8\u5f02\u5e38\uff1a" + e.getMessage());
                                sendBroadcast(intent);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Creates the AI service manager with empty key strings and its boolean argument set to true,
     * then picks a default model by a fixed id. Because this runs in every `onCreate`, each new
     * instance makes that default the current and saved model again whenever the id is found.
     */
    private void initializeAIServices() {
        AIConfig.getApiKey(this, AIProvider.OPENAI);
        AIConfig.getApiKey(this, AIProvider.GEMINI);
        AIConfig.getApiKey(this, AIProvider.CLAUDE);

        // 初始化AI服务管理器
        AIServiceManager.initialize(this, "", "", "", true);

        // 设置默认模型为Claude Sonnet 4
        AIModel defaultModel = AIModelManager.getModelById("claude-sonnet-4-20250514");
        // `getModelById` yields null for an unknown id. The current model and saved settings are
        // then left unchanged.
        if (defaultModel != null) {
            AIServiceManager.setCurrentModel(defaultModel);
            // 保存模型选择到配置
            AIConfig.saveSelectedModel(this, defaultModel.getId());
            AIConfig.saveSelectedProvider(this, defaultModel.getProvider());
        }
    }

    private void initializeAnnouncementService() {
        try {
            if(hasInitializeAnnouncementService){
                Log.w("MainActivity", "AnnouncementService already initialized, skipping");
                return;
            }
            // Set before the service is built, so even a failing constructor prevents later
            // attempts in this process.
            hasInitializeAnnouncementService=true;
            Log.d("MainActivity", "Initializing AnnouncementService");
            announcementService = new AnnouncementService(this);
            // The check runs 500 ms later on the main looper; the lambda holds this activity until
            // then.
            new Handler().postDelayed(() -> {
                Log.d("MainActivity", "Handler executing announcement check");
                announcementService.checkAndShowAnnouncements(this);
            }, 500);
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to initialize AnnouncementService", e);
            e.printStackTrace();
        };
    }

    /**
     * Any constructor failure leaves `updateService` null. `onStart` then builds it again, and the
     * drawer's update item shows a toast instead of checking.
     */
    private void initializeUpdateService() {
        try {
            updateService = new UpdateService(this);
            // 将在onStart中进行自动检查
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbarClick() {
        // 标题不设置点击监听器
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
    }

    private void setupPaipanOnlyTopButton() {
        btnPaipanOnlyTop.setOnClickListener(v -> {
            // 隐藏键盘
            hideKeyboard(this);
            performPaipanOnly();
        });
    }

    /**
     * The dialog's callback writes the chosen digits straight into `editYao`, replacing anything
     * typed or shaken before.
     */
    private void showYaoSelectionDialog() {
        YaoSelectionDialog dialog = new YaoSelectionDialog(this, yaoNumbers -> {
            // 当用户确认选择后，将结果填入EditText
            editYao.setText(yaoNumbers);
        });
        dialog.show();
    }

    /**
     * Lookup or listener errors are only printed, and the rest of `onCreate` carries on.
     */
    private void setupDrawerLayout() {
        try {
            drawerLayout = findViewById(R.id.drawer_layout);
            textHistoryCount = findViewById(R.id.textHistoryCount);

            // 设置侧边栏菜单项点击事件
            setupDrawerMenuListeners();

            updateHistoryCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the drawer on its start edge, the same edge `onBackPressed` checks.
     */
    private void setupMenuButton() {
        btnMenu.setOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Reads the count from the shared `HistoryManager` instance. It runs at creation and in
     * `onResume`, so entries saved on other screens show up on return.
     */
    private void updateHistoryCount() {
        HistoryManager historyManager = HistoryManager.getInstance(this);
        int count = historyManager.getHistoryCount();
        textHistoryCount.setText("\u5386\u53f2\u8bb0\u5f55: " + count + " \u6761");
    }

    /**
     * Returns at most the first five entries in the order `getAllHistory` gives them. An empty
     * history gives an empty list; `subList` is a view backed by the full list, not a copy.
     */
    private List<DivinationHistory> getRecentHistory() {
        HistoryManager historyManager = HistoryManager.getInstance(this);
        List<DivinationHistory> allHistory = historyManager.getAllHistory();
        // 返回前5条记录
        int maxItems = Math.min(5, allHistory.size());
        return allHistory.subList(0, maxItems);
    }


    /**
     * Every item except home starts some action first; all of them close the drawer afterward.
     */
    private void setupDrawerMenuListeners() {
        // 主界面
        findViewById(R.id.nav_home_item).setOnClickListener(v -> {
            drawerLayout.closeDrawer(Gravity.START);
        });

        // 全部占卜历史
        findViewById(R.id.nav_all_history_item).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        });

        // 设置
        findViewById(R.id.nav_settings_item).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        });

        // 检查更新
        findViewById(R.id.nav_check_update_item).setOnClickListener(v -> {
            // `updateService` may be null if its constructor failed and `onStart` has not yet
            // rebuilt it.
            if (updateService != null) {
                updateService.manualCheckForUpdate(this);
            } else {
                Toast.makeText(this, "\u66f4\u65b0\u670d\u52a1\u672a\u521d\u59cb\u5316", Toast.LENGTH_SHORT).show();
            }
            drawerLayout.closeDrawer(Gravity.START);
        });

        // 联系作者
        findViewById(R.id.nav_contact_author_item).setOnClickListener(v -> {
            // 打开QQ群
            openQQGroup("100000001");
            drawerLayout.closeDrawer(Gravity.START);
        });

        // 关于
        findViewById(R.id.nav_about_item).setOnClickListener(v -> {
            showAboutDialog();
            drawerLayout.closeDrawer(Gravity.START);
        });
    }


    /**
     * Does nothing when there is no current model, leaving the label at its layout default.
     */
    private void updateCurrentModelDisplay() {
        AIModel currentModel = AIServiceManager.getCurrentModel();
        if (currentModel != null) {
            String displayText = String.format("\u5f53\u524d\u6a21\u578b\uff1a%s (%s)",
                currentModel.getName(),
                getProviderDisplayName(currentModel.getProvider()));
            textCurrentModel.setText(displayText);
        }
    }

    /**
     * Maps each provider to the label shown after the model name. Any other value prints
     * "Unknown".
     */
    private String getProviderDisplayName(AIProvider provider) {
        switch (provider) {
            case OPENAI: return "OpenAI";
            case GEMINI: return "Google";
            case CLAUDE: return "Anthropic";
            default: return "Unknown";
        }
    }

    /**
     * Checks only that the digits and time are present and that the trimmed digits are 11
     * characters, e.g. "1 2 3 0 1 2". `paipan` repeats the length check on the untrimmed text.
     */
    private void performPaipanOnly() {
        // 验证输入
        String yao = editYao.getText().toString().trim();
        String time = editTime.getText().toString().trim();

        if (yao.isEmpty() || time.isEmpty()) {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u516d\u723b\u6570\u5b57\u548c\u65f6\u95f4", Toast.LENGTH_SHORT).show();
            return;
        }

        // 隐藏排盘结果
        layoutPaipan.setVisibility(View.GONE);

        // 调用现有的排盘功能
        if (yao.length() == 11) {
            paipan();
        } else {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u516d\u723b\u6570\u5b57\u683c\u5f0f", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * `btnConfirm` indexes into `availableModels`, which `updateDialogModelSpinner` replaces each
     * time a provider is chosen. The model spinner's position therefore always refers to the list
     * of the provider currently selected.
     */
    private void showModelSelectionDialog() {
        // 使用带样式的构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MaterialDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_model_selection, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        // 设置对话框背景
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

        // 初始化对话框中的组件
        Spinner spinnerProvider = dialogView.findViewById(R.id.spinnerProvider);
        Spinner spinnerModel = dialogView.findViewById(R.id.spinnerModel);
        TextView textModelInfo = dialogView.findViewById(R.id.textModelInfo);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        // 设置提供商选择下拉框
        setupDialogProviderSpinner(spinnerProvider, spinnerModel, textModelInfo);

        // 设置按钮点击事件
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnConfirm.setOnClickListener(v -> {
            // `getSelectedItemPosition` returns -1 when nothing is selected; in that case no
            // switch happens and the dialog just closes.
            if (availableModels != null && spinnerModel.getSelectedItemPosition() >= 0) {
                AIModel selectedModel = availableModels.get(spinnerModel.getSelectedItemPosition());
                try {
                    AIServiceManager.setCurrentModel(selectedModel);
                    AIConfig.saveSelectedModel(this, selectedModel.getId());
                    updateCurrentModelDisplay();
                    Toast.makeText(this, "\u6a21\u578b\u5df2\u5207\u6362", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, "\u5207\u6362\u6a21\u578b\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * The order of these three names must match the 0, 1, 2 mapping in `getProviderPosition` and
     * `getProviderByPosition`, or a selection would pick the wrong provider's models.
     */
    private void setupDialogProviderSpinner(Spinner spinnerProvider, Spinner spinnerModel, TextView textModelInfo) {
        List<String> providerNames = new ArrayList<>();
        providerNames.add("OpenAI (GPT\u7cfb\u5217)");
        providerNames.add("Google (Gemini\u7cfb\u5217)");
        providerNames.add("Anthropic (Claude\u7cfb\u5217)");

        ArrayAdapter<String> providerAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, providerNames);
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProvider.setAdapter(providerAdapter);

        // 设置当前选中的提供商
        AIModel currentModel = AIServiceManager.getCurrentModel();
        if (currentModel != null) {
            int position = getProviderPosition(currentModel.getProvider());
            // The provider spinner is selected before its listener is attached. The model list is
            // then filled by the direct call below, not only by the listener.
            spinnerProvider.setSelection(position);
        }

        // Changing provider rebuilds the model spinner and resets `availableModels` for that
        // provider.
        spinnerProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AIProvider selectedProvider = getProviderByPosition(position);
                updateDialogModelSpinner(selectedProvider, spinnerModel, textModelInfo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // 初始化模型选择
        if (currentModel != null) {
            // Fills the model spinner for the current provider right away. With no current model,
            // the model list waits until the provider listener fires.
            updateDialogModelSpinner(currentModel.getProvider(), spinnerModel, textModelInfo);
        }
    }

    /**
     * Inverse of `getProviderByPosition`. Any provider outside the three cases maps to position 0.
     */
    private int getProviderPosition(AIProvider provider) {
        switch (provider) {
            case OPENAI: return 0;
            case GEMINI: return 1;
            case CLAUDE: return 2;
            default: return 0;
        }
    }

    /**
     * Positions outside 0..2 fall back to the first provider.
     */
    private AIProvider getProviderByPosition(int position) {
        switch (position) {
            case 0: return AIProvider.OPENAI;
            case 1: return AIProvider.GEMINI;
            case 2: return AIProvider.CLAUDE;
            default: return AIProvider.OPENAI;
        }
    }

    /**
     * Reloads `availableModels` for the given provider and rebuilds the adapter from the model
     * names in the same order. Positions in the spinner and in the list therefore line up.
     */
    private void updateDialogModelSpinner(AIProvider provider, Spinner spinnerModel, TextView textModelInfo) {
        availableModels = AIModelManager.getModelsByProvider(provider);

        List<String> modelNames = new ArrayList<>();
        for (AIModel model : availableModels) {
            modelNames.add(model.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, modelNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModel.setAdapter(adapter);

        // 设置当前选中的模型
        AIModel currentModel = AIServiceManager.getCurrentModel();
        if (currentModel != null && currentModel.getProvider() == provider) {
            // `indexOf` relies on `AIModel` equality to find the current model. When it is not
            // found (-1), the spinner keeps its default first position.
            int position = availableModels.indexOf(currentModel);
            if (position >= 0) {
                spinnerModel.setSelection(position);
            }
        }

        spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a position left over from an adapter that held
                // more models than the current list.
                if (availableModels != null && position < availableModels.size()) {
                    AIModel selectedModel = availableModels.get(position);
                    updateDialogModelInfo(selectedModel, textModelInfo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // 初始化模型信息显示
        if (!availableModels.isEmpty()) {
            // Shows the details of the pre-selected model at once, so the info text is not blank
            // before the user touches the spinner.
            int selectedPosition = spinnerModel.getSelectedItemPosition();
            if (selectedPosition >= 0 && selectedPosition < availableModels.size()) {
                updateDialogModelInfo(availableModels.get(selectedPosition), textModelInfo);
            }
        }
    }

    private void updateDialogModelInfo(AIModel model, TextView textModelInfo) {
        // Prices are printed with three decimals, e.g. 3.0 becomes "3.000" and 0.15 becomes
        // "0.150", followed by the context length.
        String info = String.format("%s (%s)\n\u8f93\u5165\uff1a$%.3f/\u767e\u4e07token\n\u8f93\u51fa\uff1a$%.3f/\u767e\u4e07token\n\u4e0a\u4e0b\u6587\uff1a%d tokens",
            model.getName(),
            getProviderDisplayName(model.getProvider()),
            model.getInputPricePerMillion(),
            model.getOutputPricePerMillion(),
            model.getContextLength());
        textModelInfo.setText(info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies `action_settings` and `action_about`, which
        // `onOptionsItemSelected` handles.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        }

        // Items not handled here go to the superclass, which returns false for unknown ids.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cached text is read before the async fetch, so it is ready both for a failed fetch and
     * for a user cancel. A network result shows a fresh dialog; a failure shows the cached text
     * with a note appended. After a cancel, the fetch's result shows nothing more.
     */
    private void showAboutDialog() {
        // 创建带样式的进度对话框
        ProgressDialog progressDialog = new ProgressDialog(this, R.style.MaterialDialogStyle);
        progressDialog.setTitle("\u5173\u4e8e");
        progressDialog.setMessage("\u6b63\u5728\u83b7\u53d6\u6700\u65b0\u4fe1\u606f...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // A new content manager is made for each call. The cached text is read synchronously
        // before the network request starts.
        DialogContentManager dialogManager = new DialogContentManager(this);

        // 先读取缓存内容
        String cachedContent = dialogManager.getCachedAboutContent();

        // 异步获取最新内容
        dialogManager.getAboutContent(true)
            .thenAccept(content -> {
                // The future's callbacks may run off the main thread, so the dialog work is posted
                // to it.
                runOnUiThread(() -> {
                    // 用户已取消时，取消监听器已显示缓存内容
                    if (!progressDialog.isShowing()) {
                        return;
                    }
                    // Dismissing the progress dialog here, not cancelling it, does not fire the
                    // cancel listener, so only one content dialog appears.
                    progressDialog.dismiss();

                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                            .setTitle("\u5173\u4e8e")
                            .setMessage(content)
                            .setPositiveButton("\u786e\u5b9a", null)
                            .create();

                    dialog.show();

                    android.util.Log.d("MainActivity", "\u5173\u4e8e\u5bf9\u8bdd\u6846\u5df2\u663e\u793a\uff0c\u5185\u5bb9\u957f\u5ea6: " + content.length());
                });
            })
            .exceptionally(throwable -> {
                // Runs when the fetch future completes exceptionally. The cached text is shown
                // with an appended note marking it as cached.
                runOnUiThread(() -> {
                    // 用户已取消时，取消监听器已显示缓存内容
                    if (!progressDialog.isShowing()) {
                        return;
                    }
                    progressDialog.dismiss();

                    // 显示缓存内容
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                            .setTitle("\u5173\u4e8e")
                            .setMessage(cachedContent + "\n\n(\u663e\u793a\u7f13\u5b58\u5185\u5bb9)")
                            .setPositiveButton("\u786e\u5b9a", null)
                            .create();

                    dialog.show();

                    android.util.Log.w("MainActivity", "\u83b7\u53d6\u5173\u4e8e\u5185\u5bb9\u5931\u8d25\uff0c\u663e\u793a\u7f13\u5b58\u5185\u5bb9", throwable);
                });
                // `exceptionally` has to return a value of the stage's type; null completes the
                // recovered stage without content.
                return null;
            });

        // 设置进度对话框取消监听器
        progressDialog.setOnCancelListener(dialog -> {
            // 用户取消时显示缓存内容
            AlertDialog contentDialog = new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                    .setTitle("\u5173\u4e8e")
                    .setMessage(cachedContent)
                    .setPositiveButton("\u786e\u5b9a", null)
                    .create();

            // Fires only on a user cancel, such as back or an outside touch, because
            // `setCancelable(true)` was set. Later fetch callbacks see the dialog gone and return
            // early.
            contentDialog.show();
            android.util.Log.d("MainActivity", "\u7528\u6237\u53d6\u6d88\u7f51\u7edc\u83b7\u53d6\uff0c\u663e\u793a\u7f13\u5b58\u5185\u5bb9");
        });
    }

    /**
     * Same progress, fetch, fallback and cancel pattern as `showAboutDialog`, but every outcome
     * goes through `showContactDialog` so the open-chat button is always available.
     */
    private void showContactAuthorDialog() {
        // 创建带样式的进度对话框
        ProgressDialog progressDialog = new ProgressDialog(this, R.style.MaterialDialogStyle);
        progressDialog.setTitle("\u8054\u7cfb\u4f5c\u8005");
        progressDialog.setMessage("\u6b63\u5728\u83b7\u53d6\u6700\u65b0\u8054\u7cfb\u4fe1\u606f...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        DialogContentManager dialogManager = new DialogContentManager(this);

        // 先读取缓存内容
        String cachedContent = dialogManager.getCachedContactContent();

        // 异步获取最新内容
        dialogManager.getContactContent(true)
            .thenAccept(content -> {
                runOnUiThread(() -> {
                    // 用户已取消时，取消监听器已显示缓存内容
                    if (!progressDialog.isShowing()) {
                        return;
                    }
                    // Dismissed before the contact dialog is shown, so the cancel listener does
                    // not also show the cached text.
                    progressDialog.dismiss();

                    // 解析QQ号并创建对话框
                    showContactDialog(content);

                    android.util.Log.d("MainActivity", "\u8054\u7cfb\u4f5c\u8005\u5bf9\u8bdd\u6846\u5df2\u663e\u793a\uff0c\u5185\u5bb9\u957f\u5ea6: " + content.length());
                });
            })
            .exceptionally(throwable -> {
                runOnUiThread(() -> {
                    // 用户已取消时，取消监听器已显示缓存内容
                    if (!progressDialog.isShowing()) {
                        return;
                    }
                    progressDialog.dismiss();

                    // 显示缓存内容
                    showContactDialog(cachedContent + "\n\n(\u663e\u793a\u7f13\u5b58\u5185\u5bb9)");

                    android.util.Log.w("MainActivity", "\u83b7\u53d6\u8054\u7cfb\u4fe1\u606f\u5931\u8d25\uff0c\u663e\u793a\u7f13\u5b58\u5185\u5bb9", throwable);
                });
                return null;
            });

        // 设置进度对话框取消监听器
        progressDialog.setOnCancelListener(dialog -> {
            // 用户取消时显示缓存内容
            showContactDialog(cachedContent);
            android.util.Log.d("MainActivity", "\u7528\u6237\u53d6\u6d88\u7f51\u7edc\u83b7\u53d6\uff0c\u663e\u793a\u7f13\u5b58\u5185\u5bb9");
        });
    }

    /**
     * The positive button parses a number out of the same text it shows. Cached content with the
     * appended note still parses, since the match is found anywhere in the text.
     */
    private void showContactDialog(String content) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                .setTitle("\u8054\u7cfb\u4f5c\u8005")
                .setMessage(content)
                .setPositiveButton("\u6253\u5f00QQ", (d, which) -> {
                    // 解析QQ号并打开聊天
                    String qqNumber = extractQQNumber(content);
                    openQQChat(qqNumber);
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .create();

        dialog.show();
    }

    /**
     * Takes the digits after the first "QQ" followed by an ASCII or full-width colon, e.g.
     * "QQ:12345" gives "12345". With no match, the fixed number below is returned.
     */
    private String extractQQNumber(String contactText) {
        // 从联系文本中提取QQ号
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("QQ[\uff1a:](\\d+)");
        java.util.regex.Matcher matcher = pattern.matcher(contactText);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "100000002"; // 默认QQ号
    }

    /**
     * `startActivity` throws when no installed app handles the scheme. The catch then copies the
     * number to the clipboard and says so in a long toast.
     */
    private void openQQChat(String qqNumber) {
        try {
            Intent qqIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber));
            // `FLAG_ACTIVITY_NEW_TASK` starts the external app in its own task, not on top of this
            // activity's stack.
            qqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(qqIntent);
        } catch (Exception e) {
            // 如果没有安装QQ，复制QQ号到剪贴板
            android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip =
                android.content.ClipData.newPlainText("QQ", qqNumber);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, "QQ\u53f7\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f\uff1a" + qqNumber, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same launch-or-copy fallback as `openQQChat`, but with a group profile URI built from the
     * group number.
     */
    private void openQQGroup(String groupNumber) {
        try {
            // 尝试唤醒QQ客户端
            Intent qqIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + groupNumber + "&card_type=group&source=qrcode"));
            qqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(qqIntent);
        } catch (Exception e) {
            // 如果没有安装QQ，复制群号到剪贴板
            android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip =
                android.content.ClipData.newPlainText("QQ\u7fa4", groupNumber);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, "QQ\u7fa4\u53f7\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f\uff1a" + groupNumber, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second back leaves the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 检查后端是否已配置
     */
    private boolean isBackendConfigured() {
        // Both values are read from the private "liuyao_backend_config" preferences and default to
        // empty strings when missing.
        android.content.SharedPreferences prefs = getSharedPreferences("liuyao_backend_config", MODE_PRIVATE);
        String serverUrl = prefs.getString("server_url", "");
        String activationCode = prefs.getString("activation_code", "");

        // Both must be non-blank after trimming; whitespace alone counts as not configured.
        return !serverUrl.trim().isEmpty() && !activationCode.trim().isEmpty();
    }

    /**
     * 显示配置提示对话框
     */
    private void showConfigurationDialog() {
        // The positive button opens settings but does not resume the request; the user has to tap
        // the call button again after configuring.
        new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                .setTitle("\u9700\u8981\u914d\u7f6e")
                .setMessage("\u8bf7\u5148\u914d\u7f6e\u540e\u7aef\u670d\u52a1\u4fe1\u606f\u624d\u80fd\u4f7f\u7528AI\u89e3\u5366\u529f\u80fd\u3002\n\n\u9700\u8981\u914d\u7f6e\uff1a\n\u2022 \u540e\u7aef\u670d\u52a1\u5668\u5730\u5740\n\u2022 \u6fc0\u6d3b\u7801\n\n\u914d\u7f6e\u5b8c\u6210\u540e\u5373\u53ef\u6b63\u5e38\u4f7f\u7528\u3002")
                .setPositiveButton("\u53bb\u914d\u7f6e", (dialog, which) -> {
                    // 跳转到设置页面
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onStart() {
        // Each start, including a return from another activity, asks the update service for an
        // automatic check.
        super.onStart();
        // 每次启动时自动检查更新
        if (updateService != null) {
            updateService.autoCheckForUpdate(this);
        } else {
            // 重新初始化UpdateService（如果之前失败了）
            updateService = new UpdateService(this);
            updateService.autoCheckForUpdate(this);
        }
    }

    @Override
    protected void onResume() {
        // Also runs after `onCreate`, so the credits refresh started there is followed by a second
        // one on the first resume.
        super.onResume();
        // 刷新历史记录计数
        updateHistoryCount();

        // 强制从服务端重新加载积分配置
        refreshCreditsDisplayFromServer();

        // 如果是后端模式，重新加载配置
        if (AIServiceManager.isBackendMode()) {
            // Reloads backend settings changed in `SettingsActivity` while this screen was paused.
            AIServiceManager.reloadBackendConfiguration();
            Log.d("MainActivity", "onResume - \u91cd\u65b0\u52a0\u8f7d\u540e\u7aef\u670d\u52a1\u914d\u7f6e");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag on pause means a request still running in the background no longer
        // blocks the call button after the user returns.
        isProcessingDivination = false;
    }

    /**
     * 初始化积分显示
     */
    private void initializeCreditsDisplay() {
        // 强制从服务端刷新积分配置
        refreshCreditsDisplayFromServer();
    }

    /**
     * 强制从服务端刷新积分显示
     */
    private void refreshCreditsDisplayFromServer() {
        // The worker thread only starts the asynchronous refresh. The label is updated on the main
        // thread once that refresh finishes, whether it succeeds or not, using whatever values the
        // manager then holds.
        new Thread(() -> {
            try {
                CreditsConfigManager creditConfigManager = GlobalApplication.getCreditsConfigManager();

                // 强制从服务端刷新配置
                creditConfigManager.forceRefreshFromServer()
                    .whenComplete((success, throwable) -> {
                        runOnUiThread(() -> {
                            // Looked up on each refresh. If the layout has no such view,
                            // `updateCreditsDisplay` returns without doing anything.
                            TextView tvCreditsCost = findViewById(R.id.tvCreditsCost);
                            updateCreditsDisplay(tvCreditsCost, "initial");

                            if (success) {
                                android.util.Log.d("MainActivity", "\u79ef\u5206\u914d\u7f6e\u5f3a\u5236\u5237\u65b0\u6210\u529f");
                            } else {
                                android.util.Log.d("MainActivity", "\u79ef\u5206\u914d\u7f6e\u5f3a\u5236\u5237\u65b0\u5931\u8d25\uff0c\u4f7f\u7528\u7f13\u5b58");
                            }
                        });
                    });

            } catch (Exception e) {
                android.util.Log.e("MainActivity", "\u5f3a\u5236\u5237\u65b0\u79ef\u5206\u663e\u793a\u5931\u8d25", e);
                // 回退到本地缓存
                runOnUiThread(() -> {
                    TextView tvCreditsCost = findViewById(R.id.tvCreditsCost);
                    updateCreditsDisplay(tvCreditsCost, "initial");
                });
            }
        }).start();
    }

    /**
     * 更新积分显示
     */
    private void updateCreditsDisplay(TextView textView, String requestType) {
        // A missing label is ignored, so callers need not null-check the lookup.
        if (textView == null) return;

        try {
            CreditsConfigManager creditsManager = GlobalApplication.getCreditsConfigManager();
            // "initial" selects the cost of a first reading; any other request type is labelled as
            // a follow-up question cost.
            double credits = creditsManager.getCreditsForRequestType(requestType);
            String formattedCredits = creditsManager.formatCredits(credits);

            String displayText;
            if (requestType.equals("initial")) {
                displayText = "\u672c\u6b21\u6d88\u8017: " + formattedCredits + "\u79ef\u5206";
            } else {
                displayText = "\u8ffd\u95ee\u6d88\u8017: " + formattedCredits + "\u79ef\u5206";
            }

            textView.setText(displayText);
            android.util.Log.d("MainActivity", "\u79ef\u5206\u663e\u793a\u5df2\u66f4\u65b0: " + displayText);

        } catch (Exception e) {
            // When the manager throws, fixed fallback figures are shown: 100 for "initial" and 25
            // for anything else.
            android.util.Log.w("MainActivity", "\u66f4\u65b0\u79ef\u5206\u663e\u793a\u5931\u8d25", e);
            // 设置默认显示
            String defaultText;
            if (requestType.equals("initial")) {
                defaultText = "\u672c\u6b21\u6d88\u8017: 100\u79ef\u5206";
            } else {
                defaultText = "\u8ffd\u95ee\u6d88\u8017: 25\u79ef\u5206";
            }
            textView.setText(defaultText);
        }
    }

}
