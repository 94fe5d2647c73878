/*
 * Keeps a process-wide list of divination records in memory, newest first, and stores it with Gson
 * as one JSON file in the app's private files directory. Every local change runs under the
 * instance lock and rewrites the whole file straight away. When an activation code is set, network
 * calls run on a single background thread using HttpURLConnection. Their results are posted to the
 * main thread, where server sessions are turned into records and follow-ups and then merged in
 * (unknown ids only) or used to replace the whole list. getInstance(Context) must run once before
 * the no-argument getInstance, and the constructor reads the server settings before the history
 * file.
 */
package crash.liuyao.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import crash.liuyao.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton; all list access outside the constructor goes through synchronized methods or blocks
 * on this instance, so the UI thread and the background thread never change the list at the same
 * time.
 */
public class HistoryManager {
    private static final String TAG = "HistoryManager";
    /**
     * Also the stem of the backup name used when the file cannot be parsed, for example
     * divination_history.json.1700000000000.bak.
     */
    private static final String HISTORY_FILE_NAME = "divination_history.json";
    /**
     * Combined as serverUrl + this path + "/" + activationCode + "?includeMessages=true" in
     * fetchHistoryFromServer.
     */
    private static final String API_CONVERSATION_HISTORY = "/api/conversation/history";
    
    /**
     * Created lazily by the first getInstance(Context) call and never reset afterwards.
     */
    private static HistoryManager instance;
    /**
     * Holds the application context, so the singleton keeps no reference to an Activity.
     */
    private Context context;
    private Gson gson;
    /**
     * Ordered by createTime, newest first; loadHistory and the merge and refresh paths sort it,
     * and the save methods insert at index 0.
     */
    private List<DivinationHistory> historyList;
    /**
     * Single thread, so the sync, refresh and delete network tasks run one at a time in submission
     * order.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper; every network result and callback is posted through it.
     */
    private Handler mainHandler;

    
    // 服务器相关配置
    private String serverUrl;
    /**
     * An empty or blank value makes every server operation stop before any request is sent.
     */
    private String activationCode;
    /**
     * Read or created in loadServerConfiguration.
     */
    private String deviceId;

    
    private HistoryManager(Context context) {
        // Keeps the application context instead of the caller's context, because the instance
        // outlives any single screen.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        this.historyList = new ArrayList<>();
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

        
        // 加载服务器配置
        loadServerConfiguration();
        
        // Replaces the empty list set above with the file's contents, if any; a missing file
        // leaves it empty.
        loadHistory();
    }
    
    /**
     * Only the first caller's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized HistoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryManager(context);
        }
        return instance;
    }
    
    /**
     * For callers with no context; it throws until the Context overload has run once.
     */
    public static synchronized HistoryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("HistoryManager must be initialized with context first");
        }
        return instance;
    }
    
    /**
     * A fresh File each call; it always points to the same path under getFilesDir().
     */
    private File getHistoryFile() {
        return new File(context.getFilesDir(), HISTORY_FILE_NAME);
    }
    
    /**
     * 保存新的占卜记录（不带token统计）
     */
    public synchronized String saveDivinationHistory(String question, String yaoNumbers, 
                                                   String time, String gender, String paipanJson, 
                                                   String answer, String modelUsed) {
        // Local records get a random UUID as their id, while records built from server sessions
        // use the sessionKey instead.
        String historyId = UUID.randomUUID().toString();
        DivinationHistory history = new DivinationHistory(historyId, question, yaoNumbers, 
                                                         time, gender, paipanJson, answer, modelUsed);
        history.setCreateTime(new Date());
        
        // Putting the record at index 0 keeps the list newest first without sorting, because its
        // createTime is the current moment.
        historyList.add(0, history); // 添加到列表开头
        // Rewrites the whole file on the caller's thread while the lock is held.
        saveHistory();
        
        return historyId;
    }

    /**
     * 保存新的占卜记录（包含token统计）
     */
    public synchronized String saveDivinationHistory(String question, String yaoNumbers, 
                                                   String time, String gender, String paipanJson, 
                                                   String answer, String modelUsed,
                                                   int inputTokens, int outputTokens) {
        String historyId = UUID.randomUUID().toString();
        DivinationHistory history = new DivinationHistory(historyId, question, yaoNumbers, 
                                                         time, gender, paipanJson, answer, modelUsed);
        // This overload differs from the one above only in these two token setters.
        history.setInitialInputTokens(inputTokens);
        history.setInitialOutputTokens(outputTokens);
        history.setCreateTime(new Date());
        
        historyList.add(0, history); // 添加到列表开头
        saveHistory();
        
        return historyId;
    }
    
    /**
     * 添加追问到指定记录（不带token统计）
     */
    public synchronized void addFollowUpQuestion(String historyId, String question, 
                                               String answer, String modelUsed) {
        // An unknown id changes nothing, writes nothing and reports nothing to the caller.
        DivinationHistory history = findHistoryById(historyId);
        if (history != null) {
            String questionId = UUID.randomUUID().toString();
            FollowUpQuestion followUp = new FollowUpQuestion(questionId, question, answer, modelUsed);
            history.addFollowUpQuestion(followUp);
            saveHistory();
        }
    }

    /**
     * 添加追问到指定记录（包含token统计）
     */
    public synchronized void addFollowUpQuestion(String historyId, String question, 
                                               String answer, String modelUsed,
                                               int inputTokens, int outputTokens) {
        DivinationHistory history = findHistoryById(historyId);
        if (history != null) {
            String questionId = UUID.randomUUID().toString();
            FollowUpQuestion followUp = new FollowUpQuestion(questionId, question, answer, 
                                                           modelUsed, inputTokens, outputTokens);
            history.addFollowUpQuestion(followUp);
            saveHistory();
        }
    }
    
    /**
     * 获取所有历史记录
     */
    public synchronized List<DivinationHistory> getAllHistory() {
        // A shallow copy: callers can add, remove or reorder entries without touching the stored
        // list, but the record objects are shared.
        return new ArrayList<>(historyList);
    }
    
    /**
     * 根据ID查找历史记录
     */
    public synchronized DivinationHistory findHistoryById(String historyId) {
        // Linear scan that returns the first match; a null historyId simply finds nothing, because
        // the comparison is made on the stored id.
        for (DivinationHistory history : historyList) {
            if (history.getId().equals(historyId)) {
                return history;
            }
        }
        return null;
    }
    
    /**
     * 更新占卜记录的回答、模型和token统计
     */
    public synchronized boolean updateDivinationHistory(String historyId, String answer, 
                                                      String modelUsed, int inputTokens, int outputTokens) {
        // Returns false and skips the save when no record has this id.
        DivinationHistory history = findHistoryById(historyId);
        if (history != null) {
            history.setInitialAnswer(answer);
            history.setModelUsed(modelUsed);
            history.setInitialInputTokens(inputTokens);
            history.setInitialOutputTokens(outputTokens);
            saveHistory();
            Log.d(TAG, "更新历史记录成功: " + historyId);
            return true;
        }
        Log.w(TAG, "更新历史记录失败，未找到记录: " + historyId);
        return false;
    }

    /**
     * 删除历史记录
     */
    public synchronized boolean deleteHistory(String historyId) {
        DivinationHistory history = findHistoryById(historyId);
        if (history != null) {
            // Removes the exact object found by the lookup, so only the first record with that id
            // goes.
            historyList.remove(history);
            saveHistory();
            return true;
        }
        return false;
    }
    
    /**
     * 从服务器删除历史记录
     * @param sessionKey 会话密钥
     * @param callback 删除回调
     */
    public void deleteHistoryFromServer(String sessionKey, HistoryDeleteCallback callback) {
        // This failure is reported at once on the caller's thread; every later outcome arrives on
        // the main thread.
        if (activationCode == null || activationCode.trim().isEmpty()) {
            if (callback != null) {
                callback.onError("激活码为空，无法删除服务器记录");
            }
            return;
        }
        
        // The executor field may be replaced here, so it is read only after this call.
        ensureExecutorService();
        executorService.execute(() -> {
            try {
                // Only the activation code is URL-encoded (a space becomes "+"); sessionKey is put
                // into the path as given.
                String deleteUrl = serverUrl + "/api/conversation/session/" + sessionKey + "?activationCode=" + URLEncoder.encode(activationCode, "UTF-8");
                
                // Logs the URL without its query string, so the activation code never reaches the
                // log.
                Log.d(TAG, "删除服务器历史记录: " + serverUrl + "/api/conversation/session/" + sessionKey);
                
                String response = sendHttpDeleteRequest(deleteUrl);
                
                Log.d(TAG, "服务器删除响应: " + response);
                
                // The HTTP status was already checked by sendHttpDeleteRequest; here the JSON body
                // must also hold an integer "code" of 200, and a missing key throws into the catch
                // below.
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.getInt("code") == 200) {
                    // 删除成功，同时删除本地记录
                    mainHandler.post(() -> {
                        // Takes the instance lock on the main thread before changing the list. The
                        // sessionKey is looked up as a local id, which matches records created by
                        // parseSessionToHistory; a record missing locally still counts as success.
                        synchronized(HistoryManager.this) {
                            DivinationHistory history = findHistoryById(sessionKey);
                            if (history != null) {
                                historyList.remove(history);
                                saveHistory();
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    });
                } else {
                    // Uses the server's message when present and a fixed default text otherwise.
                    String errorMsg = responseJson.optString("message", "删除失败");
                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.onError(errorMsg);
                        }
                    });
                }
                
            } catch (Exception e) {
                // Network errors, non-2xx responses and malformed JSON all end up here and reach
                // the caller as onError on the main thread.
                Log.e(TAG, "删除服务器历史记录失败", e);
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onError("删除失败: " + e.getMessage());
                    }
                });
            }
        });
    }
    
    /**
     * Both methods are called on the main thread, except for the blank-activation-code error,
     * which is delivered right away on the caller's thread.
     */
    public interface HistoryDeleteCallback {
        void onSuccess();
        void onError(String error);
    }
    
    /**
     * 清空所有历史记录
     */
    public synchronized void clearAllHistory() {
        // Writes an empty JSON array, so the next load starts with no records.
        historyList.clear();
        saveHistory();
    }

    /**
     * 保存历史记录到文件（公共方法）
     */
    public synchronized void saveHistoryToFile() {
        // Public entry point that takes the instance lock before the private save.
        saveHistory();
    }

    /**
     * 保存历史记录到文件
     */
    private void saveHistory() {
        try {
            // Serializes the entire list each time; a failed write is only printed, so memory and
            // file can then differ until the next successful save.
            String json = gson.toJson(historyList);
            FileUtils.writeStringToTxt(getHistoryFile().getAbsolutePath(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 从文件加载历史记录
     */
    private void loadHistory() {
        try {
            File file = getHistoryFile();
            if (file.exists()) {
                String json = FileUtils.readStringFromtxt(file.getAbsolutePath());
                // A file that exists but is empty or only whitespace is treated the same as no
                // file.
                if (json != null && !json.trim().isEmpty()) {
                    Type listType = new TypeToken<List<DivinationHistory>>(){}.getType();
                    // Gson returns null for the literal JSON null, and the list then stays empty.
                    List<DivinationHistory> loadedList = gson.fromJson(json, listType);
                    if (loadedList != null) {
                        // The sort that follows dereferences each createTime, so a stored record
                        // without one throws and falls into the catch below.
                        historyList = loadedList;
                        // 按时间倒序排列
                        Collections.sort(historyList, new Comparator<DivinationHistory>() {
                            @Override
                            public int compare(DivinationHistory o1, DivinationHistory o2) {
                                return o2.getCreateTime().compareTo(o1.getCreateTime());
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any read, parse or sort failure starts with an empty list and renames the bad file
            // with the current millisecond time added; the rename result is not checked.
            historyList = new ArrayList<>();
            // 保留无法读取的文件，以免下次保存覆盖其中的全部记录
            getHistoryFile().renameTo(new File(context.getFilesDir(), HISTORY_FILE_NAME + "." + System.currentTimeMillis() + ".bak"));
        }
    }
    
    /**
     * 获取历史记录数量
     */
    public synchronized int getHistoryCount() {
        // Counts the in-memory list, which matches the file after any successful save.
        return historyList.size();
    }
    
    /**
     * 从SharedPreferences加载服务器配置
     */
    private void loadServerConfiguration() {
        // Private preferences file shared with whatever screen writes these keys;
        // reloadServerConfiguration picks up changes made there.
        SharedPreferences prefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
        // This default applies only when no server_url has been stored.
        serverUrl = prefs.getString("server_url", "https://history-server.example:8080");
        activationCode = prefs.getString("activation_code", "");
        // ANDROID_ID is only the default; it is not written back, so the stored key stays unset
        // while that value is in use.
        deviceId = prefs.getString("device_id", 
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        
        // Only when neither a stored id nor ANDROID_ID is available does it generate a random UUID
        // and persist it, so later loads read the same value.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        
        // Logs only whether an activation code exists, never the code itself.
        Log.d(TAG, "加载服务器配置 - 服务器: " + serverUrl + ", 激活码: " + (activationCode.isEmpty() ? "无" : "有"));
    }
    
    /**
     * 重新加载服务器配置
     */
    public void reloadServerConfiguration() {
        // Replaces serverUrl, activationCode and deviceId, so requests started after this use the
        // new values.
        Log.d(TAG, "重新加载服务器配置");
        loadServerConfiguration();
    }
    
    /**
     * 从服务器同步历史记录（异步）
     */
    public void syncFromServerAsync() {
        // 检查激活码是否有效
        if (activationCode == null || activationCode.trim().isEmpty()) {
            // Returns without a callback; callers get no sign that nothing was synced.
            Log.d(TAG, "激活码为空，跳过服务器同步");
            return;
        }
        
        // 确保executorService可用
        ensureExecutorService();
        
        // Network access runs here because Android does not allow it on the main thread.
        executorService.execute(() -> {
            try {
                Log.d(TAG, "开始从服务器同步历史记录");
                
                // 在后台线程获取服务器数据
                List<DivinationHistory> serverHistories = fetchHistoryFromServer();
                
                // 在主线程合并和保存数据
                mainHandler.post(() -> {
                    // The merge runs on the main thread, and mergeServerHistories takes the
                    // instance lock itself.
                    try {
                        // 合并服务器数据到本地
                        mergeServerHistories(serverHistories);
                        // Reads the size after the merge has finished on this same thread.
                        Log.d(TAG, "历史记录同步完成，共 " + historyList.size() + " 条记录");
                    } catch (Exception e) {
                        Log.e(TAG, "合并服务器历史记录失败", e);
                    }
                });
                
            } catch (Exception e) {
                // A failed fetch, including a server code other than 200, is only logged and local
                // data stays as it was.
                Log.e(TAG, "从服务器同步历史记录失败", e);
                // 同步失败不影响本地功能，只记录日志
            }
        });
    }
    
    /**
     * 从服务器获取历史记录
     */
    private List<DivinationHistory> fetchHistoryFromServer() throws Exception {
        // The activation code goes into the path without encoding, unlike the delete request,
        // which encodes it as a query value.
        String url = serverUrl + API_CONVERSATION_HISTORY + "/" + activationCode + "?includeMessages=true";
        
        Log.d(TAG, "========== 开始从服务器获取历史记录 ==========");
        Log.d(TAG, "服务器地址: " + serverUrl);
        Log.d(TAG, "激活码: " + (activationCode.isEmpty() ? "无" : "有"));
        // Every occurrence of the code in the logged URL is replaced with asterisks.
        Log.d(TAG, "请求URL: " + (activationCode.isEmpty() ? url : url.replace(activationCode, "***")));
        
        // GET with no body; sendHttpRequest throws on any non-2xx status.
        String response = sendHttpRequest(url, null, "GET");
        
        Log.d(TAG, "服务器响应长度: " + (response != null ? response.length() : 0));
        // Logs the body in full when it is at most 500 characters, otherwise only its first 500
        // characters followed by "...".
        Log.d(TAG, "服务器响应内容: " + (response != null && response.length() > 500 ? 
            response.substring(0, 500) + "..." : response));
        
        // Throws when the JSON "code" is not 200, which ends the sync or refresh before any local
        // change.
        List<DivinationHistory> histories = parseServerHistoryResponse(response);
        
        Log.d(TAG, "========== 服务器历史记录获取完成，解析到 " + histories.size() + " 条记录 ==========");
        
        return histories;
    }
    
    /**
     * 发送HTTP请求
     */
    private String sendHttpRequest(String urlString, String requestBody, String method) throws IOException {
        // Shared by GET and POST; any other method is sent with no body.
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Timeouts in milliseconds: 15 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(15000); // 15秒连接超时
            connection.setReadTimeout(30000);    // 30秒读取超时
            
            // 如果有请求体，发送数据（只有POST请求需要请求体）
            if ("POST".equals(method) && requestBody != null) {
                // The body is written only for POST with a non-null body; a body passed with any
                // other method is ignored.
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
            
            // 获取响应
            int responseCode = connection.getResponseCode();
            // getResponseCode sends the request and blocks until the status line arrives.
            Log.d(TAG, "HTTP响应状态码: " + responseCode);
            
            BufferedReader reader;
            // A 2xx status reads the normal stream, and any other status reads the error stream,
            // so the server's error text can go into the exception message.
            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            }
            
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body comes back joined into one line;
            // this does not matter for JSON.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            
            // Non-2xx statuses become an IOException with the code and body, for example "HTTP
            // 404: ...".
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + response.toString());
            }
            
            return response.toString();
            
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect();
        }
    }
    
    /**
     * 发送HTTP DELETE请求
     */
    private String sendHttpDeleteRequest(String urlString) throws IOException {
        // Same response handling as sendHttpRequest, but it sends no Content-Type and no body.
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        try {
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(15000); // 15秒连接超时
            connection.setReadTimeout(30000);    // 30秒读取超时
            
            // 获取响应
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "DELETE请求响应状态码: " + responseCode);
            
            BufferedReader reader;
            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            }
            
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + response.toString());
            }
            
            return response.toString();
            
        } finally {
            connection.disconnect();
        }
    }
    
    

    

    


    
    /**
     * 解析服务器历史记录响应
     */
    private List<DivinationHistory> parseServerHistoryResponse(String responseJson) throws Exception {
        List<DivinationHistory> serverHistories = new ArrayList<>();
        // The top level must be a JSON object; any parse error goes up to the caller and the whole
        // fetch fails.
        JSONObject json = new JSONObject(responseJson);
        
        // A missing "code" key also throws, because getInt requires the key to exist.
        if (json.getInt("code") != 200) {
            throw new Exception("服务器返回错误: " + json.optString("message", "未知错误"));
        }
        
        JSONObject data = json.getJSONObject("data");
        // Both data and data.sessions are required; either one missing fails the whole response.
        JSONArray sessions = data.getJSONArray("sessions");
        
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject sessionObj = sessions.getJSONObject(i);
            try {
                // Each session is converted on its own, so one bad session is logged and skipped
                // while the rest are kept.
                DivinationHistory history = parseSessionToHistory(sessionObj);
                // 过滤掉空白和无效的历史记录
                if (history != null && 
                    history.getQuestion() != null && 
                    !history.getQuestion().trim().isEmpty()) {
                    // Only a non-null record with a non-blank question gets here; a null result
                    // already covers conversion failures and sessions that have only the default
                    // title.
                    serverHistories.add(history);
                    Log.d(TAG, "成功添加历史记录: " + history.getId() + " - " + history.getQuestion());
                } else {
                    Log.w(TAG, "跳过无效历史记录: sessionKey=" + sessionObj.optString("sessionKey", "unknown"));
                }
            } catch (Exception e) {
                Log.e(TAG, "解析单个会话失败，跳过: " + sessionObj.optString("sessionKey", "unknown"), e);
            }
        }
        
        Log.d(TAG, "从服务器解析到 " + serverHistories.size() + " 条历史记录");
        return serverHistories;
    }
    
    /**
     * 将服务器会话转换为本地历史记录
     */
    private DivinationHistory parseSessionToHistory(JSONObject sessionObj) {
        // Any exception, such as a missing "messages" array, is caught at the end and makes this
        // return null, so the caller drops the session.
        try {
            Log.d(TAG, "========== 开始解析单个会话 ==========");
            
            // 获取基本会话信息
            String sessionKey = sessionObj.optString("sessionKey", "");
            // optString gives an empty string for missing keys, so the helpers below never receive
            // null.
            String sessionTitle = sessionObj.optString("sessionTitle", "");
            String paipanJson = sessionObj.optString("paipanJson", "");
            String createdAt = sessionObj.optString("createdAt", "");
            
            Log.d(TAG, "会话基本信息:");
            Log.d(TAG, "  sessionKey: " + sessionKey);
            Log.d(TAG, "  sessionTitle: " + sessionTitle);
            Log.d(TAG, "  paipanJson长度: " + paipanJson.length());
            Log.d(TAG, "  createdAt: " + createdAt);
            
            // 问题取自会话标题，爻数和性别取自排盘JSON
            String question = sessionTitle.isEmpty() ? "六爻占卜" : sessionTitle;
            // When the title is empty the question becomes the fixed default title, which the
            // check further down treats as having no question.
            String yaoNumbers = extractYaoNumbers(paipanJson);
            String time = formatServerTime(createdAt);
            String gender = extractGender(paipanJson);
            
            Log.d(TAG, "初始解析结果:");
            Log.d(TAG, "  question (来自sessionTitle): " + question);
            Log.d(TAG, "  yaoNumbers: " + yaoNumbers);
            Log.d(TAG, "  time: " + time);
            Log.d(TAG, "  gender: " + gender);
            
            // 获取消息列表
            JSONArray messagesArray = sessionObj.getJSONArray("messages");
            // getJSONArray throws when "messages" is missing, while an empty array takes the
            // placeholder path below.
            Log.d(TAG, "解析会话: " + sessionKey + ", 消息数量: " + messagesArray.length());
            
            // Sessions with no messages skip the question check further down, so they are kept
            // even when only the default title is present.
            if (messagesArray.length() == 0) {
                // 如果没有消息，创建一个基本记录，但标记为待处理
                Log.d(TAG, "会话无消息，创建处理中的记录: " + sessionKey);
                // The placeholder answer text and the model "AI" mark a session that has no reply
                // yet.
                DivinationHistory processingHistory = new DivinationHistory(
                    sessionKey, question, yaoNumbers, time, gender, paipanJson, "正在处理中...", "AI"
                );
                // 添加服务器的创建时间
                if (!createdAt.isEmpty()) {
                    try {
                        // 清理时间字符串，去掉Z和毫秒部分
                        String cleanTime = createdAt.replace("Z", "");
                        // Removes every "Z" and everything from the first dot, so fractional
                        // seconds are dropped and only whole seconds are parsed.
                        if (cleanTime.contains(".")) {
                            cleanTime = cleanTime.substring(0, cleanTime.indexOf("."));
                        }
                        
                        LocalDateTime serverTime = LocalDateTime.parse(cleanTime, 
                            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
                        // The UTC marker was removed, so the time is read as wall-clock time in
                        // the device's default zone.
                        Date createTime = Date.from(serverTime.atZone(ZoneId.systemDefault()).toInstant());
                        processingHistory.setCreateTime(createTime);
                    } catch (Exception e) {
                        Log.w(TAG, "解析处理中记录的服务器时间失败: " + createdAt + ", 使用当前时间", e);
                        processingHistory.setCreateTime(new Date());
                    }
                } else {
                    Log.w(TAG, "处理中记录的服务器时间为空，使用当前时间");
                    processingHistory.setCreateTime(new Date());
                }
                return processingHistory;
            }
            
            // 解析所有消息，构建完整的上下文
            String initialAnswer = "";
            // The token counts stay zero, because no token field is read from the messages.
            String modelUsed = "";
            int initialInputTokens = 0;
            int initialOutputTokens = 0;
            List<FollowUpQuestion> followUps = new ArrayList<>();
            
            // 用于跟踪解析状态
            boolean foundInitialQuestion = false;
            boolean foundInitialAnswer = false;
            // Holds the latest user follow-up that has not been answered yet; it is cleared once
            // an assistant reply uses it.
            String pendingQuestion = "";
            
            // Messages are read in array order. For USER q1, ASSISTANT a1, USER q2, ASSISTANT a2
            // the result is question q1, answer a1 and one follow-up (q2, a2). If the answer comes
            // first, as in ASSISTANT a1 then USER q1, q1 becomes the question and no follow-up is
            // made.
            for (int j = 0; j < messagesArray.length(); j++) {
                JSONObject msgObj = messagesArray.getJSONObject(j);
                // A missing messageType is an empty string, which takes the unknown-type branch
                // and is only logged.
                String messageType = msgObj.optString("messageType", "");
                String content = msgObj.optString("content", "");
                String aiProvider = msgObj.optString("aiProvider", "");
                String aiModel = msgObj.optString("aiModel", "");
                String requestType = msgObj.optString("requestType", "");
                
                Log.d(TAG, "========== 处理消息详细信息 [" + j + "] ==========");
                Log.d(TAG, "messageType: '" + messageType + "' (长度: " + messageType.length() + ")");
                Log.d(TAG, "content长度: " + content.length() + 
                      (content.length() > 0 ? ", 开头: " + (content.length() > 50 ? content.substring(0, 50) + "..." : content) : ""));
                Log.d(TAG, "requestType: '" + requestType + "'");
                Log.d(TAG, "aiProvider: '" + aiProvider + "', aiModel: '" + aiModel + "'");
                Log.d(TAG, "当前状态: foundInitialQuestion=" + foundInitialQuestion + ", foundInitialAnswer=" + foundInitialAnswer);
                Log.d(TAG, "当前initialAnswer长度: " + initialAnswer.length());
                
                if ("USER".equals(messageType)) {
                    Log.d(TAG, "检测到USER消息");
                    // 如果还没有找到初始问题，则用用户消息更新question
                    if (!foundInitialQuestion && !content.trim().isEmpty()) {
                        // The first non-blank user message always replaces the title, even when it
                        // appears after the initial answer.
                        question = content.trim();
                        foundInitialQuestion = true;
                        Log.d(TAG, "✅ 使用用户消息覆盖问题: " + (question.length() > 100 ? question.substring(0, 100) + "..." : question));
                    } else if (foundInitialAnswer && !content.trim().isEmpty()) {
                        // 如果已经有初始回答，这个用户消息就是追问
                        pendingQuestion = content.trim();
                        // A second user message arriving before an answer overwrites this one, so
                        // only the last unanswered follow-up is kept.
                        Log.d(TAG, "✅ 找到追问问题: " + (pendingQuestion.length() > 50 ? pendingQuestion.substring(0, 50) + "..." : pendingQuestion));
                    } else {
                        Log.d(TAG, "⚠️ USER消息被跳过，原因: foundInitialQuestion=" + foundInitialQuestion + 
                              ", foundInitialAnswer=" + foundInitialAnswer + 
                              ", content长度=" + content.length());
                    }
                    
                } else if ("ASSISTANT".equals(messageType)) {
                    Log.d(TAG, "检测到ASSISTANT消息");
                    if (!foundInitialAnswer) {
                        if (content.length() > 0) {
                            // 第一个ASSISTANT回复作为初始答案
                            initialAnswer = content;
                            // formatModelName builds the label from whichever of provider and
                            // model are present.
                            modelUsed = formatModelName(aiProvider, aiModel);
                            foundInitialAnswer = true;
                            Log.d(TAG, "✅ 成功设置初始AI回答！");
                            Log.d(TAG, "  - initialAnswer长度: " + initialAnswer.length());
                            Log.d(TAG, "  - modelUsed: " + modelUsed);
                            Log.d(TAG, "  - foundInitialAnswer已设为: " + foundInitialAnswer);
                        } else {
                            Log.w(TAG, "⚠️ ASSISTANT消息内容为空，跳过");
                        }
                    } else if (!pendingQuestion.isEmpty()) {
                        // 这是追问的回答
                        String questionId = UUID.randomUUID().toString();
                        // A follow-up answer may be empty; it still uses up the pending question.
                        String questionModel = formatModelName(aiProvider, aiModel);
                        FollowUpQuestion followUp = new FollowUpQuestion(
                            questionId, pendingQuestion, content, questionModel
                        );
                        followUps.add(followUp);
                        // Clearing the pending question means a later assistant message with no
                        // new user message is skipped instead of pairing with the same question
                        // twice.
                        pendingQuestion = ""; // 清空待处理的问题
                        Log.d(TAG, "✅ 找到追问回答，长度: " + content.length());
                    } else {
                        Log.d(TAG, "⚠️ ASSISTANT消息被跳过，已有初始回答且无待处理追问");
                    }
                } else {
                    Log.w(TAG, "⚠️ 未知消息类型: '" + messageType + "'");
                }
                Log.d(TAG, "========================================");
            }
            
            // 如果没有找到初始回答，标记为处理中
            if (initialAnswer.isEmpty()) {
                // Reached when every assistant message had empty content or only user messages
                // were present.
                Log.w(TAG, "会话没有找到初始回答，可能还在处理中: " + sessionKey);
                initialAnswer = "正在处理中...";
                modelUsed = "AI";
            }
            
            // 验证问题是否有效
            if (question == null || question.trim().isEmpty() || "六爻占卜".equals(question.trim())) {
                // A session with no non-blank user message and an empty or default title returns
                // null here, so the caller filters it out.
                Log.w(TAG, "会话没有有效问题，跳过: sessionKey=" + sessionKey + ", question='" + question + "', foundInitialQuestion=" + foundInitialQuestion);
                return null; // 返回null，表示应该过滤掉这个历史记录
            }
            
            // The sessionKey becomes the local id, which lets merging and deletion match the
            // record against the server later.
            DivinationHistory history = new DivinationHistory(
                sessionKey, question.trim(), yaoNumbers, time, gender, paipanJson, initialAnswer, modelUsed
            );
            history.setInitialInputTokens(initialInputTokens);
            history.setInitialOutputTokens(initialOutputTokens);
            
            // 添加所有追问
            for (FollowUpQuestion followUp : followUps) {
                // Follow-ups are added in message order, so their order matches the conversation.
                history.addFollowUpQuestion(followUp);
            }
            
            // 设置正确的创建时间
            if (!createdAt.isEmpty()) {
                // Same cleanup and local-zone reading as the placeholder path; a failure falls
                // back to the current time, which places the record at the top after sorting.
                try {
                    // 清理时间字符串，去掉Z和毫秒部分
                    String cleanTime = createdAt.replace("Z", "");
                    if (cleanTime.contains(".")) {
                        cleanTime = cleanTime.substring(0, cleanTime.indexOf("."));
                    }
                    
                    LocalDateTime serverTime = LocalDateTime.parse(cleanTime, 
                        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
                    Date createTime = Date.from(serverTime.atZone(ZoneId.systemDefault()).toInstant());
                    history.setCreateTime(createTime);
                } catch (Exception e) {
                    Log.w(TAG, "解析服务器时间失败: " + createdAt + ", 使用当前时间", e);
                    history.setCreateTime(new Date());
                }
            } else {
                Log.w(TAG, "服务器时间为空，使用当前时间");
                history.setCreateTime(new Date());
            }
            
            Log.d(TAG, "========== 成功转换会话为历史记录 ==========");
            Log.d(TAG, "最终记录:");
            Log.d(TAG, "  sessionKey: " + sessionKey);
            Log.d(TAG, "  question: " + question);
            Log.d(TAG, "  initialAnswer: " + (initialAnswer.length() > 100 ? initialAnswer.substring(0, 100) + "..." : initialAnswer));
            Log.d(TAG, "  modelUsed: " + modelUsed);
            Log.d(TAG, "  followUps: " + followUps.size());
            Log.d(TAG, "  foundInitialQuestion: " + foundInitialQuestion);
            Log.d(TAG, "  foundInitialAnswer: " + foundInitialAnswer);
            Log.d(TAG, "========================================");
            return history;
            
        } catch (Exception e) {
            Log.e(TAG, "========== 转换会话为历史记录失败 ==========", e);
            return null;
        }
    }
    
    /**
     * 提取爻数信息
     */
    private String extractYaoNumbers(String paipanJson) {
        try {
            // 尝试从排盘JSON中提取爻数信息
            if (paipanJson.contains("yaoArray")) {
                // 简单提取，实际可能需要更复杂的解析
                int start = paipanJson.indexOf("\"yaoArray\":");
                // Matches the quoted key followed directly by a colon; with whitespace before the
                // colon the key is not found and an empty string is returned.
                if (start != -1) {
                    int arrayStart = paipanJson.indexOf("[", start);
                    // Takes the first "]" after the bracket, so a nested array would be cut at its
                    // first inner closing bracket.
                    int arrayEnd = paipanJson.indexOf("]", arrayStart);
                    if (arrayStart != -1 && arrayEnd != -1) {
                        // For "yaoArray":["1","2","3"] the bracket contents "1","2","3" lose their
                        // quotes and commas, giving "1 2 3".
                        return paipanJson.substring(arrayStart + 1, arrayEnd)
                                       .replaceAll("\"", "")
                                       .replaceAll(",", " ");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "提取爻数失败", e);
        }
        return "";
    }
    
    /**
     * 提取性别信息
     */
    private String extractGender(String paipanJson) {
        try {
            // Text search rather than JSON parsing; the first "gender" key found anywhere in the
            // string is used, nested or not.
            if (paipanJson.contains("\"gender\":")) {
                int start = paipanJson.indexOf("\"gender\":") + "\"gender\":".length();
                // The value ends at the next comma or, if there is none, at the next closing
                // brace; for {"gender": "female"} this gives "female" after the quotes are removed
                // and the text trimmed.
                int end = paipanJson.indexOf(",", start);
                if (end == -1) {
                    end = paipanJson.indexOf("}", start);
                }
                if (end != -1) {
                    return paipanJson.substring(start, end)
                                   .replaceAll("\"", "")
                                   .trim();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "提取性别失败", e);
        }
        return "";
    }
    
    /**
     * 格式化服务器时间
     */
    private String formatServerTime(String serverTime) {
        try {
            // An empty input falls through and comes back unchanged.
            if (!serverTime.isEmpty()) {
                // The regex removes a dot and digits only at the end, after "Z" has been removed,
                // so "...T10:20:30.123Z" is parsed as "...T10:20:30".
                LocalDateTime dateTime = LocalDateTime.parse(
                    serverTime.replace("Z", "").replaceAll("\\.\\d+$", ""), 
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                );
                // Only changes the layout, replacing the "T" separator with a space; no time-zone
                // conversion happens.
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            }
        } catch (Exception e) {
            Log.w(TAG, "格式化服务器时间失败: " + serverTime, e);
        }
        // Input that cannot be parsed is returned as it was, so the record still shows the raw
        // server text.
        return serverTime;
    }
    
    /**
     * 格式化模型名称
     */
    private String formatModelName(String aiProvider, String aiModel) {
        // Examples: both empty gives "AI", only a model "m1" gives "m1", and provider "p" with
        // model "m1" gives "p - m1".
        if (aiProvider.isEmpty() && aiModel.isEmpty()) {
            return "AI";
        }
        if (aiProvider.isEmpty()) {
            return aiModel;
        }
        if (aiModel.isEmpty()) {
            return aiProvider;
        }
        return aiProvider + " - " + aiModel;
    }
    
    /**
     * 合并服务器历史记录到本地
     */
    private synchronized void mergeServerHistories(List<DivinationHistory> serverHistories) {
        // An empty server list skips the save, so local-only records are never touched here.
        if (serverHistories == null || serverHistories.isEmpty()) {
            Log.d(TAG, "服务器历史记录为空，跳过合并");
            return;
        }
        
        // 创建本地记录ID集合，用于快速查找
        Set<String> localHistoryIds = new HashSet<>();
        // The merge matches by id only; a local record that also exists on the server keeps its
        // local content and gets no newer server answers or follow-ups.
        for (DivinationHistory local : historyList) {
            localHistoryIds.add(local.getId());
        }
        
        // 添加服务器记录中本地没有的记录
        int addedCount = 0;
        for (DivinationHistory serverHistory : serverHistories) {
            // Each server record whose id is not local yet is appended and then sorted into place
            // below.
            if (!localHistoryIds.contains(serverHistory.getId())) {
                historyList.add(serverHistory);
                addedCount++;
            }
        }
        
        // Sorting and saving happen only when something was added, so a merge that adds nothing
        // does not write the file.
        if (addedCount > 0) {
            // 重新按创建时间排序
            Collections.sort(historyList, new Comparator<DivinationHistory>() {
                @Override
                public int compare(DivinationHistory o1, DivinationHistory o2) {
                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                }
            });
            
            // 保存更新后的历史记录
            saveHistory();
            
            Log.d(TAG, "成功合并服务器历史记录，新增 " + addedCount + " 条记录");
        } else {
            Log.d(TAG, "服务器历史记录已是最新，无需合并");
        }
    }
    
    /**
     * 强制刷新历史记录，以服务器数据替换本地数据
     */
    public void refreshFromServer(HistoryRefreshCallback callback) {
        Log.d(TAG, "========== 开始强制刷新服务器历史记录 ==========");
        
        // The callback gets this error right away on the calling thread, before any request is
        // made.
        if (activationCode == null || activationCode.trim().isEmpty()) {
            Log.w(TAG, "激活码为空，无法刷新服务器历史记录");
            if (callback != null) {
                callback.onError("激活码为空，请先在设置中配置激活码");
            }
            return;
        }
        
        ensureExecutorService();
        executorService.execute(() -> {
            try {
                // 从服务器获取最新历史记录（后台线程）
                List<DivinationHistory> serverHistories = fetchHistoryFromServer();
                
                // 回到主线程更新数据
                mainHandler.post(() -> {
                    // Runs on the main thread after a successful fetch; a fetch failure skips this
                    // block, so local data is kept.
                    try {
                        synchronized (HistoryManager.this) {
                            // 清空本地历史记录，以服务器数据为准
                            historyList.clear();
                            // The list is rebuilt from the server only, so records saved locally
                            // with random UUIDs and not known to the server are lost, and the file
                            // is rewritten to match.
                            historyList.addAll(serverHistories);

                            // 重新按创建时间排序
                            Collections.sort(historyList, new Comparator<DivinationHistory>() {
                                @Override
                                public int compare(DivinationHistory o1, DivinationHistory o2) {
                                    return o2.getCreateTime().compareTo(o1.getCreateTime());
                                }
                            });

                            // 保存到本地文件
                            saveHistory();
                        }
                        
                        // Reads the size on the main thread after the lock is released; another
                        // change posted in between could make this count differ.
                        Log.d(TAG, "强制刷新完成，本地历史记录数量: " + historyList.size());
                        
                        if (callback != null) {
                            callback.onSuccess(historyList.size());
                        }
                        
                    } catch (Exception e) {
                        Log.e(TAG, "合并历史记录失败", e);
                        if (callback != null) {
                            callback.onError("合并历史记录失败: " + e.getMessage());
                        }
                    }
                });
                
            } catch (Exception e) {
                Log.e(TAG, "从服务器获取历史记录失败", e);
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onError("从服务器获取历史记录失败: " + e.getMessage());
                    }
                });
            }
        });
    }
    
    /**
     * 历史记录刷新回调接口
     */
    public interface HistoryRefreshCallback {
        void onSuccess(int totalCount);
        void onError(String error);
    }
    
    /**
     * 确保ExecutorService可用
     */
    private synchronized void ensureExecutorService() {
        // Synchronized so that two callers cannot both create a new executor; the replacement
        // keeps the one-task-at-a-time order.
        if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
            Log.d(TAG, "重新创建ExecutorService");
            executorService = Executors.newSingleThreadExecutor();
        }
    }
    
    /**
     * 释放资源
     * 注意：不关闭executorService，以便后续继续使用
     */
    public void destroy() {
        // Only logs; the executor and the in-memory list stay alive, so the singleton keeps
        // working after this call.
        Log.d(TAG, "HistoryManager destroy called - 保持线程池活跃以支持后续使用");
    }
}
