/*
 * Routes the app's AI chat and activation checks through a backend HTTP server instead of calling
 * a model provider directly. Server URL, activation code and device ID are read from the private
 * preferences file "liuyao_backend_config" at construction. They are kept in fields that every
 * request reads, so saveConfiguration or reloadConfiguration must run before a changed setting
 * takes effect. sendMessages chooses between a follow-up request carrying the whole history and a
 * first reading that pulls the divination chart JSON out of the system message. Those paths, like
 * validateActivationCode, build a JSON body, send it through sendHttpRequest and unwrap the
 * server's code/data envelope, blocking the calling thread until the reply arrives.
 */
package crash.liuyao.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import crash.liuyao.GlobalApplication;
import crash.liuyao.config.CreditsConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后端AI服务实现
 * 通过服务器代理调用AI服务，包含授权验证
 */
public class BackendAIService implements AIService {

    // 默认后端服务器地址
    private static final String DEFAULT_SERVER_URL = "https://backend.example:8080";

    // API端点
    private static final String API_CHAT = "/api/ai/chat";
    private static final String API_ACTIVATION_VALIDATE = "/api/activation/validate";
    private static final String API_MODELS = "/api/ai/models";

    // 配置参数
    private Context context;
    /**
     * serverUrl, activationCode and deviceId are filled by loadConfiguration and read by every
     * request builder; activationCode may be empty, in which case the chat methods throw before
     * any network call.
     */
    private String serverUrl;
    private String activationCode;
    private String deviceId;
    /**
     * Stays null until setModel; while null, requests carry no preferred provider or model and
     * parsed responses carry a null model.
     */
    private AIModel currentModel;

    /**
     * Loads configuration immediately so the fields are usable right after construction; the
     * Context is kept for later preference writes and reloads.
     */
    public BackendAIService(Context context) {
        this.context = context;
        loadConfiguration();
    }

    /**
     * 加载配置信息
     */
    private void loadConfiguration() {
        // Missing keys fall back: server_url to DEFAULT_SERVER_URL, activation_code to an empty
        // string, device_id to the system ANDROID_ID.
        SharedPreferences prefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
        this.serverUrl = prefs.getString("server_url", DEFAULT_SERVER_URL);
        this.activationCode = prefs.getString("activation_code", "");
        // The ANDROID_ID fallback is not written back, so each load reads it again; only a UUID
        // generated below is stored.
        this.deviceId = prefs.getString("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        Log.d("BackendAIService", "加载配置 - 服务器地址: " + serverUrl);
        Log.d("BackendAIService", "加载配置 - 激活码: " + (activationCode != null && !activationCode.isEmpty() ? "有值 (长度:" + activationCode.length() + ")" : "空"));
        Log.d("BackendAIService", "加载配置 - 设备ID: " + deviceId);

        // 如果没有设备ID，生成一个
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
            Log.d("BackendAIService", "生成新设备ID: " + deviceId);
        }
    }

    /**
     * 保存配置信息
     */
    public void saveConfiguration(String serverUrl, String activationCode) {
        // Fields are updated before the write so the next request uses the new values at once;
        // apply() writes the preferences asynchronously.
        this.serverUrl = serverUrl;
        this.activationCode = activationCode;

        SharedPreferences prefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("server_url", serverUrl)
                .putString("activation_code", activationCode)
                .apply();

        Log.d("BackendAIService", "配置已保存并应用 - 服务器地址: " + serverUrl + ", 激活码: " + (activationCode != null && !activationCode.isEmpty() ? "有值" : "空"));
    }

    /**
     * 重新加载配置
     */
    public void reloadConfiguration() {
        Log.d("BackendAIService", "重新加载配置");
        // Re-reads preferences, replacing any in-memory values that were set without being saved.
        loadConfiguration();
    }

    @Override
    public AIResponse sendMessage(String message) throws Exception {
        // Single-message calls are always sent with request type DIVINATION.
        return sendMessage(message, "DIVINATION");
    }

    @Override
    public AIResponse sendMessages(List<ChatMessage> messages) throws Exception {
        // An empty list is rejected up front because neither branch can build a request from it.
        if (messages == null || messages.isEmpty()) {
            throw new IllegalArgumentException("消息列表不能为空");
        }
        
        // 检测是否为后续问题（包含多轮对话）
        boolean isFollowUp = hasMultipleTurns(messages);
        
        // Example: system prompt, user question, a 300-character assistant reply, then a new user
        // question goes to the follow-up branch; the same list without the last message goes to
        // the first-reading branch.
        if (isFollowUp) {
            // 后续问题：发送完整的对话历史
            return sendFollowUpMessages(messages);
        } else {
            // 初次排盘：发送排盘JSON和用户问题
            return sendInitialDivinationMessages(messages);
        }
    }
    
    /**
     * 检测消息列表是否包含多轮对话
     */
    private boolean hasMultipleTurns(List<ChatMessage> messages) {
        // Scans in order: an assistant message qualifies only if it is longer than 50 characters
        // and lacks the placeholder phrase; a later user message qualifies unless it contains
        // either chart or instruction marker. A user message before any qualifying assistant
        // message never counts.
        boolean hasAssistant = false;
        boolean hasUserAfterAssistant = false;
        
        for (ChatMessage msg : messages) {
            String role = msg.getRole().getValue();
            String content = msg.getContent();
            
            // 检查是否有助手回复(排除提示消息)
            if ("assistant".equals(role) && content != null) {
                // 如果助手消息包含占位提示,不算作真实回复
                if (!content.contains("在回答你问题之前") && content.length() > 50) {
                    hasAssistant = true;
                }
            }
            
            // 检查助手回复之后是否有用户消息(排除系统排盘JSON)
            if ("user".equals(role) && hasAssistant && content != null) {
                // 排除包含"五行生克"的JSON类消息,这是排盘结果不是真实的后续问题
                if (!content.contains("五行生克") && !content.contains("请在分析中严格遵守")) {
                    hasUserAfterAssistant = true;
                    break;
                }
            }
        }
        // False whenever no qualifying assistant reply is followed by a qualifying user message,
        // so short placeholder replies never turn a first reading into a follow-up.
        return hasUserAfterAssistant;
    }
    
    /**
     * 发送后续问题（多轮对话）
     */
    private AIResponse sendFollowUpMessages(List<ChatMessage> messages) throws Exception {
        // Checked before the body is built, so a missing code fails without a network call; a
        // whitespace-only code counts as missing.
        if (activationCode == null || activationCode.trim().isEmpty()) {
            throw new IllegalStateException("请先设置激活码");
        }

        JSONObject requestBody = new JSONObject();
        requestBody.put("activationCode", activationCode);
        requestBody.put("deviceId", deviceId);
        requestBody.put("requestType", "followup");
        
        // 构建完整的消息数组
        JSONArray messagesArray = new JSONArray();
        // Every message, including system prompts and the chart JSON, is sent with its role, so
        // the server receives the full conversation in order.
        for (ChatMessage msg : messages) {
            JSONObject msgObj = new JSONObject();
            msgObj.put("role", msg.getRole().getValue());
            msgObj.put("content", msg.getContent());
            messagesArray.put(msgObj);
        }
        requestBody.put("messages", messagesArray);
        
        // 添加模型信息
        if (currentModel != null) {
            requestBody.put("preferredProvider", currentModel.getProvider().name().toLowerCase());
            requestBody.put("preferredModel", currentModel.getId());
        }
        
        // Follow-ups fix temperature at 0.5 and the token limit at 4000; sendMessage sends neither
        // field.
        requestBody.put("temperature", 0.5);
        requestBody.put("maxTokens", 4000);
        
        String response = sendHttpRequest(serverUrl + API_CHAT, requestBody.toString(), "POST");
        return parseAIResponse(response);
    }
    
    /**
     * 发送初次排盘（从系统消息提取排盘JSON）
     */
    private AIResponse sendInitialDivinationMessages(List<ChatMessage> messages) throws Exception {
        // 提取用户问题
        String userQuestion = "";
        // The question is the first user message without the 五行生克 marker; contents are read
        // without null checks, so each message here must carry content.
        for (ChatMessage msg : messages) {
            if ("user".equals(msg.getRole().getValue()) && 
                !msg.getContent().contains("五行生克")) {
                userQuestion = msg.getContent();
                break;
            }
        }
        
        // 提取系统消息中的排盘JSON
        for (ChatMessage msg : messages) {
            // Only the first system message is examined: the break below ends the search whether
            // or not it holds the chart.
            if ("system".equals(msg.getRole().getValue())) {
                String content = msg.getContent();
                if (content.contains("====== 六爻排盘 JSON ========")) {
                    // The chart sits between two copies of the marker and startIdx points just
                    // past the first. With no second copy, indexOf returns -1, endIdx is not
                    // greater than startIdx, and the method falls through to a plain message.
                    int startIdx = content.indexOf("====== 六爻排盘 JSON ========") + "====== 六爻排盘 JSON ========".length();
                    int endIdx = content.indexOf("====== 六爻排盘 JSON ========", startIdx);
                    if (endIdx > startIdx) {
                        String reportJson = content.substring(startIdx, endIdx).trim();
                        
                        // 将排盘JSON作为消息内容发送，用户问题放在其 question 字段
                        JSONObject report = new JSONObject(reportJson);
                        if (!userQuestion.isEmpty()) {
                            report.put("question", userQuestion);
                        }
                        return sendMessage(report.toString(), "DIVINATION");
                    }
                }
                break;
            }
        }
        
        // 如果没有找到排盘JSON，使用普通消息
        return sendMessage(userQuestion.isEmpty() ? "请帮我解读这个卦象" : userQuestion, "DIVINATION");
    }

    /**
     * 发送消息（带请求类型）
     */
    public AIResponse sendMessage(String message, String requestType) throws Exception {
        if (activationCode == null || activationCode.trim().isEmpty()) {
            throw new IllegalStateException("请先设置激活码");
        }

        // 构建请求体
        JSONObject requestBody = new JSONObject();
        requestBody.put("activationCode", activationCode);
        requestBody.put("deviceId", deviceId);
        requestBody.put("content", message);
        // content carries either plain text or the serialized chart JSON from
        // sendInitialDivinationMessages; requestType is passed through unchanged.
        requestBody.put("requestType", requestType);

        // 如果有指定模型，添加到请求中
        if (currentModel != null) {
            // The provider is sent as the enum constant name in its declared case.
            requestBody.put("preferredProvider", currentModel.getProvider().name());
            requestBody.put("preferredModel", currentModel.getId());
        }

        String response = sendHttpRequest(serverUrl + API_CHAT, requestBody.toString(), "POST");
        return parseAIResponse(response);
    }

    /**
     * 验证激活码
     */
    public ActivationValidationResult validateActivationCode() throws Exception {
        Log.d("BackendAIService", "验证激活码开始");
        Log.d("BackendAIService", "服务器地址: " + serverUrl);
        Log.d("BackendAIService", "激活码: " + (activationCode != null && !activationCode.isEmpty() ? "有值" : "空"));
        Log.d("BackendAIService", "设备ID: " + deviceId);

        // Unlike the chat methods there is no empty-code check here; the server decides, and
        // parseActivationResponse turns a non-200 envelope into an invalid result rather than a
        // throw.
        JSONObject requestBody = new JSONObject();
        requestBody.put("activationCode", activationCode);
        requestBody.put("deviceId", deviceId);

        Log.d("BackendAIService", "请求URL: " + serverUrl + API_ACTIVATION_VALIDATE);

        String response = sendHttpRequest(serverUrl + API_ACTIVATION_VALIDATE, requestBody.toString(), "POST");
        return parseActivationResponse(response);
    }

    /**
     * 获取可用模型列表
     */
    public String getAvailableModels() throws Exception {
        // Returns the raw response body unparsed; getSupportedModels queries the same endpoint on
        // its own connection and parses it.
        return sendHttpRequest(serverUrl + API_MODELS, null, "GET");
    }

    /**
     * 发送HTTP请求
     */
    private String sendHttpRequest(String urlString, String requestBody, String method) throws IOException {
        // Used by every request method except getSupportedModels: a body is written only for POST
        // with a non-null body, and text is returned only for 2xx statuses.
        Log.d("BackendAIService", "发送HTTP请求: " + method + " " + urlString);
        if (requestBody != null) {
            // 请求体含激活码，只记录长度
            Log.d("BackendAIService", "请求体长度: " + requestBody.length());
        }

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(30000); // 连接超时30秒
            connection.setReadTimeout(120000); // 读取超时120秒

            if ("POST".equals(method) && requestBody != null) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }

            // getResponseCode sends the request and waits for the status; for non-2xx replies the
            // body is read from the error stream so the server's message ends up in the exception
            // text.
            int responseCode = connection.getResponseCode();
            Log.d("BackendAIService", "响应状态码: " + responseCode);

            BufferedReader reader;
            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else if (connection.getErrorStream() == null) {
                // With no error body available, only the status code is reported.
                throw new IOException("HTTP " + responseCode);
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            }

            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one line; JSON
            // parsing is unaffected.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            Log.d("BackendAIService", "HTTP响应: " + response.toString());

            if (responseCode >= 200 && responseCode < 300) {
                return response.toString();
            } else {
                // Non-2xx replies are thrown after reading, so the parsers only ever see 2xx
                // bodies.
                throw new IOException("HTTP " + responseCode + ": " + response.toString());
            }

        } finally {
            // Runs on success and on every thrown path, including the two IOExceptions above.
            connection.disconnect();
        }
    }

    /**
     * 解析AI响应
     */
    private AIResponse parseAIResponse(String responseJson) throws Exception {
        // Expects an envelope of code, message and data; a code other than 200, data.success
        // false, or a missing data.content ends in an exception, so callers get either a filled
        // success response or a throw.
        JSONObject json = new JSONObject(responseJson);

        if (json.getInt("code") != 200) {
            throw new Exception("服务器错误: " + json.optString("message", "未知错误"));
        }

        JSONObject data = json.getJSONObject("data");

        if (!data.getBoolean("success")) {
            throw new Exception("AI请求失败: " + data.optString("errorMessage", "未知错误"));
        }

        // 解析token信息，兼容后端返回的tokensUsed字段
        int inputTokens = data.optInt("inputTokens", 0);
        int outputTokens = data.optInt("outputTokens", 0);
        // Example: tokensUsed 100 with no separate counts gives input 100 / 3 = 33 and output 100
        // − 33 = 67; the split applies only when both explicit counts are zero or absent.
        if (inputTokens == 0 && outputTokens == 0 && data.has("tokensUsed")) {
            int tokensUsed = data.getInt("tokensUsed");
            inputTokens = tokensUsed / 3; // 假设输入占1/3
            outputTokens = tokensUsed - inputTokens;
        }

        // The model attached is currentModel at parse time; no model field is read from data, and
        // responseTime defaults to 0.
        return AIResponse.success(
                responseJson,
                data.getString("content"),
                inputTokens,
                outputTokens,
                currentModel,
                data.optLong("responseTime", 0)
        );
    }

    /**
     * 解析激活码验证响应
     */
    private ActivationValidationResult parseActivationResponse(String responseJson) throws Exception {
        Log.d("BackendAIService", "解析激活码响应: " + responseJson);
        
        JSONObject json = new JSONObject(responseJson);

        // A server-side rejection becomes an invalid result with zero credits and usage instead of
        // a throw; malformed JSON or a missing data.valid still throws.
        if (json.getInt("code") != 200) {
            String errorMessage = json.optString("message", "验证失败");
            Log.d("BackendAIService", "激活码验证失败: " + errorMessage);
            return new ActivationValidationResult(false, errorMessage, 0.0, 0);
        }

        JSONObject data = json.getJSONObject("data");
        boolean valid = data.getBoolean("valid");
        String message = data.optString("message", "");
        double remainingCredits = data.optDouble("remainingCredits", 0.0);
        int todayUsage = data.optInt("todayUsage", 0);
        
        // 记录解析后的积分信息
        CreditsConfigManager creditsManager = GlobalApplication.getCreditsConfigManager();
        // The formatted credits are used only in the log line; the raw double goes into the
        // result.
        String formattedCredits = creditsManager.formatCredits(remainingCredits);
        Log.d("BackendAIService", String.format("解析结果: valid=%b, message=%s, remainingCredits=%s, todayUsage=%d", 
                valid, message, formattedCredits, todayUsage));

        return new ActivationValidationResult(valid, message, remainingCredits, todayUsage);
    }

    @Override
    public boolean isAvailable() {
        // Makes a blocking validation request; any failure, network or parsing, reads as
        // unavailable.
        try {
            ActivationValidationResult result = validateActivationCode();
            return result.isValid();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public AIProvider getProvider() {
        return AIProvider.BACKEND;
    }

    @Override
    public AIModel getModel() {
        return currentModel;
    }

    @Override
    public void setModel(AIModel model) {
        this.currentModel = model;
    }

    @Override
    public List<AIModel> getSupportedModels() {
        // Opens its own connection with 10-second timeouts. A non-200 status or envelope code
        // leaves the list empty; only an exception adds the backend-auto fallback.
        List<AIModel> models = new ArrayList<>();
        HttpURLConnection connection = null;

        try {
            // 从服务器获取支持的模型列表
            URL url = new URL(serverUrl + API_MODELS);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (connection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                if (jsonResponse.getInt("code") == 200) {
                    JSONArray modelArray = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < modelArray.length(); i++) {
                        JSONObject modelObj = modelArray.getJSONObject(i);
                        String provider = modelObj.getString("provider");
                        String model = modelObj.getString("model");
                        String displayName = modelObj.getString("displayName");
                        // Each entry needs provider, model, displayName and maxTokens; a missing
                        // one throws, and the catch appends the fallback after any entries already
                        // added.
                        int maxTokens = modelObj.getInt("maxTokens");

                        AIProvider aiProvider;
                        // Matching ignores case, and any other provider name maps to BACKEND.
                        switch (provider.toLowerCase()) {
                            case "openai":
                                aiProvider = AIProvider.OPENAI;
                                break;
                            case "gemini":
                                aiProvider = AIProvider.GEMINI;
                                break;
                            case "claude":
                                aiProvider = AIProvider.CLAUDE;
                                break;
                            default:
                                aiProvider = AIProvider.BACKEND;
                        }

                        // Every server model gets both price fields set to 0.0 and both flags
                        // false.
                        models.add(new AIModel(model, displayName, aiProvider, 0.0, 0.0, maxTokens, false, false));
                    }
                }
            }
        } catch (Exception e) {
            // 静默处理异常，返回默认模型
            models.add(new AIModel("backend-auto", "自动选择", AIProvider.BACKEND, 0.0, 0.0, 4000, false, false));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return models;
    }

    /**
     * 获取服务器配置
     */
    public String getServerUrl() {
        // The getters return the in-memory values, which reflect saveConfiguration immediately,
        // before the asynchronous preference write finishes.
        return serverUrl;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 激活码验证结果
     */
    public static class ActivationValidationResult {
        /**
         * Holds the outcome of one validation call; on a server rejection it carries valid false,
         * the server message and zeros for credits and usage.
         */
        private final boolean valid;
        private final String message;
        private final double remainingCredits;
        private final int todayUsage;

        public ActivationValidationResult(boolean valid, String message, double remainingCredits, int todayUsage) {
            this.valid = valid;
            this.message = message;
            this.remainingCredits = remainingCredits;
            this.todayUsage = todayUsage;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }

        public double getRemainingCredits() {
            return remainingCredits;
        }

        public int getTodayUsage() {
            return todayUsage;
        }
    }
}
