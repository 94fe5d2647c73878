/*
 * Lets the user edit a backend server address and activation code, check them against that server,
 * and store them in this activity's private preferences. On creation the views are bound, the
 * stored values are loaded, and a stored non-empty code is validated automatically on a background
 * thread, after which the button listeners are attached. The connection test and manual validation
 * each build a temporary BackendAIService from the current field contents and run it off the UI
 * thread, posting results back to the status label or a dialog. This class writes its preferences
 * only in saveConfiguration, which also pushes the values into AIServiceManager and HistoryManager
 * and then closes the screen.
 */
package crash.liuyao;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import crash.liuyao.ai.AIServiceManager;
import crash.liuyao.ai.BackendAIService;
import crash.liuyao.history.HistoryManager;
import crash.liuyao.ui.UIUtil;

/**
 * 配置界面
 * 用于后端服务配置
 */
public class SettingsActivity extends AppCompatActivity {
    
    private EditText etServerUrl;
    private EditText etActivationCode;
    private TextInputLayout tilActivationCode;
    /**
     * Starts false, so the code field is treated as masked at first.
     * toggleActivationCodeVisibility flips it only after swapping the transformation method and
     * end icon, so each click reverses the previous state.
     */
    private boolean isActivationCodeVisible = false;
    private TextView tvActivationStatus;
    private Button btnTestConnection;
    private Button btnValidateCode;
    private Button btnGetActivationCode;
    private Button btnMergeActivationCodes;
    private Button btnSave;
    /**
     * Assigned in initViews from the "liuyao_backend_config" file and read in loadConfiguration.
     * It holds server_url, activation_code and use_backend, and only saveConfiguration writes
     * them.
     */
    private SharedPreferences prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backend_config);
        
        // Must run first: loadConfiguration reads prefs and writes into the views that initViews
        // binds, and setListeners attaches to its buttons.
        initViews();
        loadConfiguration();
        setListeners();
        
        // 切换到后端服务
        AIServiceManager.switchToBackendService(this);
    }
    
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was installed on the line above; enabling
        // home-as-up is what makes android.R.id.home reach onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("后端服务配置");
        
        etServerUrl = findViewById(R.id.et_server_url);
        etActivationCode = findViewById(R.id.et_activation_code);
        tilActivationCode = findViewById(R.id.til_activation_code);
        tvActivationStatus = findViewById(R.id.tv_activation_status);
        btnTestConnection = findViewById(R.id.btn_test_connection);
        btnValidateCode = findViewById(R.id.btn_validate_code);
        btnGetActivationCode = findViewById(R.id.btn_get_activation_code);
        btnMergeActivationCodes = findViewById(R.id.btn_merge_activation_codes);
        btnSave = findViewById(R.id.btn_save);
        
        prefs = getSharedPreferences("liuyao_backend_config", MODE_PRIVATE);
        
        // 应用绿色主题样式
        UIUtil.createGreenButton(btnTestConnection);
        UIUtil.createGreenButton(btnValidateCode);
        UIUtil.createGreenButton(btnGetActivationCode);
        UIUtil.createGreenButton(btnMergeActivationCodes);
        UIUtil.createGreenButton(btnSave);
        
        UIUtil.applyRoundedEditText(etServerUrl);
        UIUtil.applyRoundedEditText(etActivationCode);
        
        // 设置激活码可见性切换
        setupActivationCodeVisibility();
    }
    
    /**
     * 设置激活码可见性切换功能
     */
    private void setupActivationCodeVisibility() {
        // 设置点击事件
        tilActivationCode.setEndIconOnClickListener(v -> toggleActivationCodeVisibility());
    }
    
    /**
     * 切换激活码可见性
     */
    private void toggleActivationCodeVisibility() {
        // The branch tests the old state: if the code was visible it is masked and the icon
        // becomes "show", otherwise it is revealed and the icon becomes "hide".
        if (isActivationCodeVisible) {
            // 隐藏激活码
            etActivationCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
            tilActivationCode.setEndIconDrawable(R.drawable.ic_visibility);
        } else {
            // 显示激活码
            etActivationCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            tilActivationCode.setEndIconDrawable(R.drawable.ic_visibility_off);
        }
        
        isActivationCodeVisible = !isActivationCodeVisible;
        
        // 保持光标位置
        etActivationCode.setSelection(etActivationCode.getText().length());
    }
    
    private void loadConfiguration() {
        // A missing key falls back to a default server URL; a missing code becomes an empty
        // string, which leads to the "not configured" status below.
        String serverUrl = prefs.getString("server_url", "https://api.example:8080");
        String activationCode = prefs.getString("activation_code", "");
        
        android.util.Log.d("SettingsActivity", "加载配置 - 激活码: " + (activationCode.isEmpty() ? "空" : "有值"));
        
        etServerUrl.setText(serverUrl);
        etActivationCode.setText(activationCode);
        
        // 如果已有激活码，自动验证
        String cleanActivationCode = activationCode.trim();
        // Only the trimmed copy decides whether to validate, so a code of only spaces counts as
        // not configured, while a non-blank code is passed on as stored.
        if (!cleanActivationCode.isEmpty()) {
            android.util.Log.d("SettingsActivity", "检测到激活码，准备验证");
            // 显示正在验证状态
            tvActivationStatus.setText("状态: 验证中...");
            tvActivationStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            // The result arrives asynchronously, so the label keeps the "verifying" text set above
            // until the posted update runs.
            autoValidateActivationCode(activationCode);
        } else {
            android.util.Log.d("SettingsActivity", "未检测到激活码");
            tvActivationStatus.setText("状态: 未配置");
            tvActivationStatus.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }
    
    private void setListeners() {
        btnTestConnection.setOnClickListener(v -> testConnection());
        btnValidateCode.setOnClickListener(v -> validateActivationCode());
        btnGetActivationCode.setOnClickListener(v -> openActivationCodeWebsite());
        btnMergeActivationCodes.setOnClickListener(v -> openMergeActivationCodesWebsite());
        btnSave.setOnClickListener(v -> saveConfiguration());
    }
    
    private void testConnection() {
        String serverUrl = etServerUrl.getText().toString().trim();
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disabling the button stops a second test from starting while one is running;
        // onPostExecute re-enables it and restores the label.
        btnTestConnection.setEnabled(false);
        btnTestConnection.setText("测试中...");
        
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    BackendAIService tempService = new BackendAIService(SettingsActivity.this);
                    tempService.saveConfiguration(serverUrl, etActivationCode.getText().toString());
                    
                    // 尝试获取模型列表来测试连接
                    tempService.getAvailableModels();
                    return "连接成功";
                } catch (Exception e) {
                    return "连接失败: " + e.getMessage();
                }
            }
            
            @Override
            protected void onPostExecute(String result) {
                // The button is restored before the finishing check, so it is re-enabled even when
                // the dialog is skipped.
                btnTestConnection.setEnabled(true);
                btnTestConnection.setText("测试连接");
                // 页面已关闭时不再弹出结果对话框
                if (isFinishing()) {
                    return;
                }
                
                new AlertDialog.Builder(SettingsActivity.this, R.style.MaterialDialogStyle)
                    .setTitle("连接测试结果")
                    .setMessage(result)
                    .setPositiveButton("确定", null)
                    .show();
            }
        }.execute();
    }
    
    /**
     * Unlike the button-driven checks, this runs on a plain Thread, touches no button state, and
     * reports only through the status label, with the result posted to a Handler on the main
     * looper because views may only be changed on the UI thread.
     */
    private void autoValidateActivationCode(String activationCode) {
        android.util.Log.d("SettingsActivity", "开始自动验证激活码");
        
        // 使用Handler在UI线程更新UI
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        
        // 在后台线程执行网络请求
        Thread backgroundThread = new Thread(() -> {
            BackendAIService.ActivationValidationResult result;
            try {
                // 创建临时的BackendAIService进行验证
                BackendAIService tempService = new BackendAIService(SettingsActivity.this);
                // 保存当前配置（激活码）到tempService
                String serverUrl = etServerUrl.getText().toString().trim();
                // An empty URL field falls back to a fixed local address, so validation is still
                // attempted rather than skipped.
                if (serverUrl.isEmpty()) {
                    serverUrl = "http://localhost:7897";
                }
                tempService.saveConfiguration(serverUrl, activationCode);
                
                // 获取激活码状态
                result = tempService.validateActivationCode();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception becomes an invalid result with a network-failure message and zero
                // credits, so the UI step below shows it in red instead of leaving "verifying".
                result = new BackendAIService.ActivationValidationResult(false, "网络连接失败", 0, 0);
            }
            // The effectively final copy is needed because result is reassigned in the catch block
            // and cannot be captured by the lambda.
            BackendAIService.ActivationValidationResult finalResult = result;
            
            // 在UI线程更新显示
            mainHandler.post(() -> {
                android.util.Log.d("SettingsActivity", "验证结果: " + (finalResult != null ? finalResult.isValid() : "null"));
                // finalResult can only be null if validateActivationCode itself returns null; the
                // catch path always supplies an object.
                if (finalResult != null) {
                    if (finalResult.isValid()) {
                        tvActivationStatus.setText("状态: 有效 (剩余: " + finalResult.getRemainingCredits() + "积分)");
                        tvActivationStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    } else {
                        String message = finalResult.getMessage();
                        // A null or blank server message is replaced with a generic "invalid code"
                        // text so the label never shows just "状态: ".
                        if (message == null || message.trim().isEmpty()) {
                            message = "激活码无效";
                        }
                        tvActivationStatus.setText("状态: " + message);
                        tvActivationStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    }
                } else {
                    tvActivationStatus.setText("状态: 验证失败");
                    tvActivationStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                }
            });
        });
        backgroundThread.start();
    }
    
    private void validateActivationCode() {
        String activationCode = etActivationCode.getText().toString().trim();
        // The code is trimmed before the empty check and before being sent, e.g. " abc " is
        // validated as "abc".
        if (activationCode.isEmpty()) {
            Toast.makeText(this, "请输入激活码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disabled while validating to prevent overlapping requests; onPostExecute re-enables it
        // before anything else.
        btnValidateCode.setEnabled(false);
        btnValidateCode.setText("验证中...");
        
        new AsyncTask<Void, Void, BackendAIService.ActivationValidationResult>() {
            @Override
            protected BackendAIService.ActivationValidationResult doInBackground(Void... voids) {
                try {
                    BackendAIService tempService = new BackendAIService(SettingsActivity.this);
                    tempService.saveConfiguration(etServerUrl.getText().toString(), activationCode);
                    
                    return tempService.validateActivationCode();
                } catch (Exception e) {
                    // Exceptions are turned into an invalid result carrying the error message, so
                    // onPostExecute gets a result from this path too.
                    return new BackendAIService.ActivationValidationResult(false, "验证失败: " + e.getMessage(), 0, 0);
                }
            }
            
            @Override
            protected void onPostExecute(BackendAIService.ActivationValidationResult result) {
                btnValidateCode.setEnabled(true);
                btnValidateCode.setText("验证激活码");
                
                // 获取积分配置管理器
                crash.liuyao.config.CreditsConfigManager creditsManager = GlobalApplication.getCreditsConfigManager();
                
                // 强制刷新积分配置到最新状态
                creditsManager.forceRefreshFromServer().thenAccept(refreshSuccess -> {
                    runOnUiThread(() -> {
                        String message;
                        if (result.isValid()) {
                            // 使用积分配置管理器格式化积分显示
                            String formattedCredits = creditsManager.formatCredits(result.getRemainingCredits());
                            message = String.format("激活码有效\n剩余积分: %s", 
                                formattedCredits, result.getTodayUsage());
                            
                            // 更新激活状态显示
                            tvActivationStatus.setText("状态: 有效 (剩余: " + formattedCredits + "积分)");
                            tvActivationStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        } else {
                            message = "激活码无效: " + result.getMessage();
                            tvActivationStatus.setText("状态: 无效");
                            tvActivationStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        }
                        // 页面已关闭时不再弹出结果对话框
                        if (isFinishing()) {
                            return;
                        }
                        
                        new AlertDialog.Builder(SettingsActivity.this, R.style.MaterialDialogStyle)
                            .setTitle("激活码验证结果")
                            .setMessage(message)
                            .setPositiveButton("确定", (dialog, which) -> {
                                // 验证成功后重新加载配置
                                if (result.isValid()) {
                                    // Runs only when the user presses OK on a valid result, so an
                                    // invalid code never triggers a reload.
                                    AIServiceManager.reloadBackendConfiguration();
                                    android.util.Log.d("SettingsActivity", "验证成功后重新加载配置");
                                }
                            })
                            .show();
                    });
                });
            }
        }.execute();
    }
    
    /**
     * Both fields must be non-empty after trimming, and the trimmed values are what gets stored
     * and applied.
     */
    private void saveConfiguration() {
        String serverUrl = etServerUrl.getText().toString().trim();
        String activationCode = etActivationCode.getText().toString().trim();
        
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (activationCode.isEmpty()) {
            Toast.makeText(this, "请输入激活码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 保存到本地SharedPreferences
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("activation_code", activationCode)
            .putBoolean("use_backend", true)
            .apply();
        
        // 立即应用到AI服务管理器
        AIServiceManager.switchToBackendService(this);
        // Called after switching to the backend service and before reloading it, so the reload
        // picks up the server URL and code just set.
        AIServiceManager.configureBackendService(serverUrl, activationCode);
        
        // 重新加载后端服务配置（用于AI服务）
        AIServiceManager.reloadBackendConfiguration();
        
        // 重新加载历史管理器配置（用于历史存储）
        try {
            // A failure here is only logged, so saving still shows its toast and closes the
            // screen.
            HistoryManager.getInstance().reloadServerConfiguration();
            android.util.Log.d("SettingsActivity", "历史管理器配置已重新加载");
        } catch (Exception e) {
            android.util.Log.w("SettingsActivity", "重新加载历史管理器配置失败: " + e.getMessage());
        }
        
        android.util.Log.d("SettingsActivity", "配置已保存并立即生效");
        Toast.makeText(this, "配置已保存并生效", Toast.LENGTH_SHORT).show();
        
        // Closing the activity returns the user to the previous screen once the configuration is
        // applied.
        finish();
    }
    
    /**
     * 打开激活码获取网站
     */
    private void openActivationCodeWebsite() {
        // ACTION_VIEW throws when no app can handle the link, so the error is turned into a toast,
        // as for the merge-codes link below.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://store.example/code"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开网页，请检查网络连接", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 打开合并激活码网站
     */
    private void openMergeActivationCodesWebsite() {
        // Same handling as the activation-code link: a failed start becomes a toast instead of an
        // exception.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://codes.example"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开网页，请检查网络连接", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initViews, closes this screen without saving; other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
