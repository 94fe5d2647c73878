// Stand-in for the app's own backend server (the `server_url` saved in Settings): activation/billing,
// AI chat (first reading and follow-ups), conversation history, credits config, about/contact text,
// announcements and app update (check + download). There is no LLM: every reply is computed from the
// request (the chart JSON or the follow-up messages). State lives in memory; data files in stubs/data.
// A code is paid only after a test calls grantCredits(code, n); nothing else grants credits.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String APK_FILE = "app-update.apk";
    private static final String PLACEHOLDER_PHRASE = "在回答你问题之前"; // the client treats it as "no real answer"
    private static final Pattern FEEDBACK_PATH = Pattern.compile("/client/announcements/\\d+/(read|dismiss)");
    private static final Map<String, String> SHENG = Map.of("木", "火", "火", "土", "土", "金", "金", "水", "水", "木");
    private static final Map<String, String> KE = Map.of("木", "土", "土", "水", "水", "火", "火", "金", "金", "木");

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final JsonObject credits;
    private final String about;
    private final String contact;
    private final JsonArray announcements;
    private final JsonObject update;

    // In-memory state, guarded by `this`.
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, List<Session>> sessions = new HashMap<>(); // activation code -> newest first

    private static final class Account {
        double credits;
        int todayUsage;
        LocalDate usageDay = LocalDate.now();
    }

    private static final class Session {
        final String key = UUID.randomUUID().toString();
        final String title;
        final String paipanJson;
        final JsonObject chart;
        final String createdAt = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(ISO_LOCAL);
        final List<JsonObject> messages = new ArrayList<>();

        Session(String title, String paipanJson, JsonObject chart) {
            this.title = title;
            this.paipanJson = paipanJson;
            this.chart = chart;
        }
    }

    // ------------------------------------------------------------------ lifecycle / public API

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, new File("stubs/data"));
    }

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.credits = JsonParser.parseString(readText("credits.json")).getAsJsonObject();
        this.about = readText("about.txt").trim();
        this.contact = readText("contact.txt").trim();
        this.announcements = JsonParser.parseString(readText("announcements.json")).getAsJsonArray();
        this.update = JsonParser.parseString(readText("update.json")).getAsJsonObject();
        if (!new File(dataDir, APK_FILE).isFile()) throw new IOException("missing data file " + APK_FILE);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The only way a code becomes paid: adds credits to the code's balance. */
    public synchronized void grantCredits(String activationCode, double amount) {
        if (activationCode == null || activationCode.trim().isEmpty()) throw new IllegalArgumentException("empty code");
        Account a = accounts.computeIfAbsent(activationCode, k -> new Account());
        a.credits = round2(a.credits + amount);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/api/activation/validate")) {
                if (allow(ex, method, "POST")) sendJson(ex, 200, validate(body(ex)));
            } else if (path.equals("/api/ai/chat")) {
                if (allow(ex, method, "POST")) sendJson(ex, 200, chat(body(ex)));
            } else if (path.equals("/api/ai/models")) {
                if (allow(ex, method, "GET")) sendJson(ex, 200, ok(models()));
            } else if (path.startsWith("/api/conversation/history/")) {
                if (allow(ex, method, "GET")) {
                    String code = path.substring("/api/conversation/history/".length());
                    sendJson(ex, 200, history(code, !"false".equalsIgnoreCase(query.get("includeMessages"))));
                }
            } else if (path.startsWith("/api/conversation/session/")) {
                if (allow(ex, method, "DELETE")) {
                    String key = path.substring("/api/conversation/session/".length());
                    sendJson(ex, 200, deleteSession(key, query.getOrDefault("activationCode", "")));
                }
            } else if (path.equals("/client/config/credits")) {
                if (allow(ex, method, "GET")) sendJson(ex, 200, ok(credits));
            } else if (path.equals("/client/config/about") || path.equals("/client/config/contact")) {
                if (allow(ex, method, "GET")) sendJson(ex, 200, ok(path.endsWith("about") ? about : contact));
            } else if (path.equals("/client/announcements")) {
                if (allow(ex, method, "GET")) sendJson(ex, 200, ok(announcements));
            } else if (FEEDBACK_PATH.matcher(path).matches()) {
                if (allow(ex, method, "POST")) sendJson(ex, 200, ok(null));
            } else if (path.equals("/client/app-update/check")) {
                if (allow(ex, method, "GET")) sendJson(ex, 200, updateCheck(query.get("currentVersionCode")));
            } else if (path.equals("/download/" + APK_FILE)) {
                if (allow(ex, method, "GET")) sendBytes(ex, Files.readAllBytes(new File(dataDir, APK_FILE).toPath()));
            } else {
                sendJson(ex, 404, error(404, "Not Found: " + method + " " + path));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, error(500, "服务器内部错误: " + e));
            } catch (IOException ignored) {
                // response already started
            }
        } finally {
            ex.close();
        }
    }

    private static boolean allow(HttpExchange ex, String method, String expected) throws IOException {
        if (expected.equals(method)) return true;
        sendJson(ex, 405, error(405, "Method Not Allowed: " + method));
        return false;
    }

    // ------------------------------------------------------------------ activation / billing

    private synchronized JsonObject validate(JsonObject req) {
        String code = str(req, "activationCode").trim();
        Account a = code.isEmpty() ? null : accounts.get(code);
        JsonObject data = new JsonObject();
        data.addProperty("valid", a != null);
        if (a == null) {
            data.addProperty("message", code.isEmpty() ? "激活码为空" : "激活码未激活或未付费，请先购买积分");
            data.addProperty("remainingCredits", 0);
            data.addProperty("todayUsage", 0);
        } else {
            data.addProperty("message", "激活码有效");
            data.addProperty("remainingCredits", a.credits);
            data.addProperty("todayUsage", todayUsage(a));
        }
        return ok(data);
    }

    private static int todayUsage(Account a) {
        if (!LocalDate.now().equals(a.usageDay)) {
            a.usageDay = LocalDate.now();
            a.todayUsage = 0;
        }
        return a.todayUsage;
    }

    // ------------------------------------------------------------------ AI chat

    /**
     * Refusals (unpaid code, too few credits, malformed request) come back as HTTP 200 with a JSON code
     * other than 200, which BackendAIService turns into the exception text "服务器错误: " + message.
     */
    private synchronized JsonObject chat(JsonObject req) {
        long started = System.currentTimeMillis();
        String code = str(req, "activationCode").trim();
        String type = str(req, "requestType");
        boolean divination = "DIVINATION".equalsIgnoreCase(type);
        if (!divination && !"followup".equalsIgnoreCase(type)) return error(400, "不支持的请求类型: " + type);
        String provider = str(req, "preferredProvider").toLowerCase(Locale.ROOT);
        String model = str(req, "preferredModel");

        // Check the request before charging for it.
        String content = str(req, "content");
        JsonObject chart = null;
        List<String[]> turns = new ArrayList<>(); // {role, content}
        if (divination) {
            chart = parseChart(content);
            if (chart == null) return error(400, "排盘数据无效：content 应为包含 zhugua 的排盘JSON");
        } else {
            if (req.has("messages") && req.get("messages").isJsonArray()) {
                for (JsonElement e : req.getAsJsonArray("messages")) {
                    if (e.isJsonObject()) turns.add(new String[]{str(e.getAsJsonObject(), "role"), str(e.getAsJsonObject(), "content")});
                }
            }
            if (lastOf(turns, "user") == null) return error(400, "追问内容为空");
        }

        Account a = code.isEmpty() ? null : accounts.get(code);
        if (a == null) return error(403, code.isEmpty() ? "激活码为空" : "激活码未激活或未付费，请先购买积分");
        double cost = credits.get(divination ? "initialDivinationCredits" : "followupDivinationCredits").getAsDouble();
        if (a.credits < cost) {
            return error(402, "积分不足：本次需要" + fmt(cost) + "积分，剩余" + fmt(a.credits) + "积分");
        }

        String aiProvider = provider.isEmpty() ? "backend" : provider;
        String aiModel = model.isEmpty() ? "stub" : model;
        String reply;
        int inputTokens;
        if (divination) {
            String question = question(chart);
            reply = reading(chart, question);
            inputTokens = content.length();
            Session s = new Session(question, content, chart);
            s.messages.add(message("USER", question, aiProvider, aiModel, "DIVINATION"));
            s.messages.add(message("ASSISTANT", reply, aiProvider, aiModel, "DIVINATION"));
            sessions.computeIfAbsent(code, k -> new ArrayList<>()).add(0, s);
        } else {
            String firstAnswer = firstOf(turns, "assistant");
            String asked = lastOf(turns, "user");
            Session s = findSession(code, firstAnswer);
            reply = followUp(asked, firstAnswer, s, turns);
            inputTokens = turns.stream().mapToInt(t -> t[1].length()).sum();
            if (s != null) {
                s.messages.add(message("USER", asked, aiProvider, aiModel, "followup"));
                s.messages.add(message("ASSISTANT", reply, aiProvider, aiModel, "followup"));
            }
        }
        todayUsage(a);
        a.credits = round2(a.credits - cost);
        a.todayUsage++;

        JsonObject data = new JsonObject();
        data.addProperty("success", true);
        data.addProperty("content", reply);
        data.addProperty("inputTokens", inputTokens);
        data.addProperty("outputTokens", reply.length());
        data.addProperty("tokensUsed", inputTokens + reply.length());
        data.addProperty("responseTime", System.currentTimeMillis() - started);
        data.addProperty("model", model.isEmpty() ? null : model); // echo only; the client ignores it
        return ok(data);
    }

    private static JsonObject parseChart(String content) {
        try {
            JsonElement e = JsonParser.parseString(content);
            if (e.isJsonObject() && e.getAsJsonObject().has("zhugua") && e.getAsJsonObject().get("zhugua").isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // not JSON: refused by the caller
        }
        return null;
    }

    private static String question(JsonObject chart) {
        String q = str(chart, "question").trim();
        return q.isEmpty() ? "（未写明所问之事）" : q;
    }

    /** A short Markdown reading computed from the chart JSON. */
    private static String reading(JsonObject chart, String question) {
        JsonObject zhu = obj(chart, "zhugua");
        JsonObject bian = obj(chart, "biangua");
        JsonObject time = obj(chart, "timeInfo");
        StringBuilder sb = new StringBuilder("## 六爻解读\n\n");
        sb.append("**所问之事**：").append(question).append("\n\n");
        String when = str(chart, "yangLiTime");
        String sizhu = time == null ? "" : str(time, "sizhu");
        if (!when.isEmpty() || !sizhu.isEmpty()) {
            sb.append("**起卦时间**：").append(when).append(sizhu.isEmpty() ? "" : "（" + sizhu + "）").append("\n\n");
        }
        sb.append("**主卦**：").append(hexagram(zhu)).append("\n\n");
        sb.append("**变卦**：").append(bian == null ? "无" : hexagram(bian)).append("\n\n");

        List<String> moving = movingLines(zhu, bian);
        sb.append("**动爻**：").append(moving.isEmpty()
                ? "静卦，六爻安静，以主卦与世应关系为主。"
                : String.join("；", moving) + "。").append("\n\n");

        JsonObject shi = lineWith(zhu, "世爻");
        JsonObject ying = lineWith(zhu, "应爻");
        sb.append("**世爻**：").append(shi == null ? "未标出" : describe(shi)).append("\n\n");
        sb.append("**应爻**：").append(ying == null ? "未标出" : describe(ying)).append("\n\n");
        if (shi != null && ying != null) sb.append("**世应关系**：").append(relation(shi, ying)).append("\n\n");

        sb.append("**小结**：此卦").append(moving.isEmpty() ? "无动爻，事态平稳，宜守不宜急进" : "有" + moving.size() + "爻发动，事有变化，宜关注动爻所临之事")
                .append("。以上内容由替身后端根据排盘数据计算生成，未经大模型分析，仅供参考。");
        return sb.toString().replace(PLACEHOLDER_PHRASE, "在作答之前");
    }

    private static String followUp(String asked, String firstAnswer, Session s, List<String[]> turns) {
        List<String> names = new ArrayList<>();
        if (s != null) {
            names.add(str(obj(s.chart, "zhugua"), "name"));
            if (obj(s.chart, "biangua") != null) names.add(str(obj(s.chart, "biangua"), "name"));
        } else if (firstAnswer != null) {
            Matcher m = Pattern.compile("《([^》]+)》").matcher(firstAnswer);
            while (m.find() && names.size() < 2) names.add(m.group(1));
        }
        long round = turns.stream().filter(t -> "user".equals(t[0])).count() - 1;
        StringBuilder sb = new StringBuilder("### 追问回复\n\n");
        sb.append("> 你问：「").append(asked).append("」\n\n");
        if (names.isEmpty()) {
            sb.append("前面的回答中没有找到卦名，只能就这个问题本身作答。\n\n");
        } else {
            sb.append("承接前面").append(names.size() > 1 ? "《" + names.get(0) + "》变《" + names.get(1) + "》" : "《" + names.get(0) + "》")
                    .append("的卦象来看这个问题。\n\n");
        }
        if (s != null) {
            List<String> moving = movingLines(obj(s.chart, "zhugua"), obj(s.chart, "biangua"));
            JsonObject shi = lineWith(obj(s.chart, "zhugua"), "世爻");
            sb.append(moving.isEmpty() ? "卦中无动爻，" : "动爻为" + String.join("；", moving) + "，")
                    .append(shi == null ? "世爻未标出。" : "世爻在" + describe(shi) + "。").append("\n\n");
        }
        sb.append("这是本次占问的第").append(Math.max(round, 1)).append("次追问（问题共").append(asked.length())
                .append("字）。以上回复由替身后端根据对话内容计算生成，仅供参考。");
        return sb.toString().replace(PLACEHOLDER_PHRASE, "在作答之前");
    }

    private static String hexagram(JsonObject hex) {
        String gong = str(hex, "gong");
        String structure = str(hex, "structure");
        return "《" + str(hex, "name") + "》（" + gong + (gong.endsWith("宫") || gong.isEmpty() ? "" : "宫")
                + (structure.isEmpty() ? "" : "，" + structure) + "）";
    }

    private static List<String> movingLines(JsonObject zhu, JsonObject bian) {
        List<String> out = new ArrayList<>();
        JsonArray zy = yaos(zhu), by = yaos(bian);
        for (int i = 0; i < zy.size(); i++) {
            JsonObject y = zy.get(i).getAsJsonObject();
            if (!y.has("fadong") || y.get("fadong").getAsInt() != 1) continue;
            String line = describe(y);
            if (i < by.size()) {
                JsonObject b = by.get(i).getAsJsonObject();
                line += " 化 " + str(b, "liuqing") + str(b, "gan") + str(b, "zhi") + str(b, "wuxing");
            }
            out.add(line);
        }
        return out;
    }

    private static JsonObject lineWith(JsonObject hex, String shiying) {
        for (JsonElement e : yaos(hex)) {
            if (shiying.equals(str(e.getAsJsonObject(), "shiying"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static String describe(JsonObject y) {
        String liushen = str(y, "liushen");
        return str(y, "yaowei") + " " + str(y, "liuqing") + " " + str(y, "gan") + str(y, "zhi") + str(y, "wuxing")
                + (liushen.isEmpty() ? "" : "（" + liushen + "）");
    }

    private static String relation(JsonObject shi, JsonObject ying) {
        String a = element(shi), b = element(ying);
        if (a == null || b == null) return "五行未标出，无法判断生克。";
        String head = "世爻属" + a + "，应爻属" + b + "，";
        if (a.equals(b)) return head + "世应比和，双方立场相近，事情较易商量。";
        if (b.equals(SHENG.get(a))) return head + "世生应，己方付出较多，宜量力而行。";
        if (a.equals(SHENG.get(b))) return head + "应生世，外部助力于我，事情多有顺势。";
        if (b.equals(KE.get(a))) return head + "世克应，己方占主动，可以掌控局面。";
        return head + "应克世，外部压力较大，宜谨慎行事。";
    }

    private static String element(JsonObject y) {
        String w = str(y, "wuxing");
        for (String e : SHENG.keySet()) if (w.contains(e)) return e;
        return null;
    }

    private static JsonArray yaos(JsonObject hex) {
        return hex != null && hex.has("yaos") && hex.get("yaos").isJsonArray() ? hex.getAsJsonArray("yaos") : new JsonArray();
    }

    private static String firstOf(List<String[]> turns, String role) {
        for (String[] t : turns) if (role.equals(t[0])) return t[1];
        return null;
    }

    private static String lastOf(List<String[]> turns, String role) {
        String found = null;
        for (String[] t : turns) if (role.equals(t[0]) && !t[1].trim().isEmpty()) found = t[1].trim();
        return found;
    }

    private static JsonObject message(String type, String content, String provider, String model, String requestType) {
        JsonObject m = new JsonObject();
        m.addProperty("messageType", type);
        m.addProperty("content", content);
        m.addProperty("aiProvider", provider);
        m.addProperty("aiModel", model);
        m.addProperty("requestType", requestType);
        return m;
    }

    private static JsonArray models() {
        JsonArray list = new JsonArray();
        list.add(model("backend", "stub", "替身解读（无大模型）"));
        list.add(model("claude", "claude-sonnet-4-20250514", "Claude Sonnet 4"));
        return list;
    }

    private static JsonObject model(String provider, String id, String name) {
        JsonObject m = new JsonObject();
        m.addProperty("provider", provider);
        m.addProperty("model", id);
        m.addProperty("displayName", name);
        m.addProperty("maxTokens", 4000);
        return m;
    }

    // ------------------------------------------------------------------ history

    private Session findSession(String code, String firstAnswer) {
        if (firstAnswer == null) return null;
        for (Session s : sessions.getOrDefault(code, List.of())) {
            for (JsonObject m : s.messages) {
                if ("ASSISTANT".equals(str(m, "messageType"))) {
                    if (firstAnswer.equals(str(m, "content"))) return s;
                    break;
                }
            }
        }
        return null;
    }

    private synchronized JsonObject history(String code, boolean includeMessages) {
        JsonArray list = new JsonArray();
        for (Session s : sessions.getOrDefault(code, List.of())) {
            JsonObject o = new JsonObject();
            o.addProperty("sessionKey", s.key);
            o.addProperty("sessionTitle", s.title);
            o.addProperty("paipanJson", s.paipanJson);
            o.addProperty("createdAt", s.createdAt);
            if (includeMessages) {
                JsonArray msgs = new JsonArray();
                s.messages.forEach(m -> msgs.add(m.deepCopy()));
                o.add("messages", msgs);
            }
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("sessions", list);
        return ok(data);
    }

    private synchronized JsonObject deleteSession(String key, String code) {
        List<Session> own = sessions.get(code);
        if (own != null && own.removeIf(s -> s.key.equals(key))) return error(200, "删除成功");
        return error(404, "会话不存在或不属于该激活码");
    }

    // ------------------------------------------------------------------ app update

    private JsonObject updateCheck(String current) throws Exception {
        long currentCode;
        try {
            currentCode = Long.parseLong(current == null ? "0" : current.trim());
        } catch (NumberFormatException e) {
            return error(400, "currentVersionCode 无效: " + current);
        }
        if (update.get("versionCode").getAsLong() <= currentCode) return ok(null);
        byte[] apk = Files.readAllBytes(new File(dataDir, APK_FILE).toPath());
        JsonObject data = update.deepCopy();
        if (data.has("minSupportVersion") && data.get("minSupportVersion").isJsonNull()) data.remove("minSupportVersion");
        data.addProperty("downloadUrl", getUrl() + "/download/" + APK_FILE);
        if (!data.has("isDirectDownload")) data.addProperty("isDirectDownload", true);
        if (!data.has("isForceUpdate")) data.addProperty("isForceUpdate", false);
        data.addProperty("fileSize", apk.length);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02x", b));
        data.addProperty("fileMd5", md5.toString());
        return ok(data);
    }

    // ------------------------------------------------------------------ helpers

    private String readText(String name) throws IOException {
        File f = new File(dataDir, name);
        if (!f.isFile()) throw new IOException("missing data file " + f.getPath());
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonElement e = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject(); // malformed JSON reads as an empty request
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonObject ok(Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.addProperty("message", "ok");
        r.add("data", data == null ? JsonNull.INSTANCE
                : data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return r;
    }

    /** {"code":..,"message":..}: business refusals go out with HTTP 200; 404/405/500 use the same status. */
    private static JsonObject error(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        return r;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(round2(v));
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
