// Stand-in for the outside chart (排盘) service that crash.liuyao.LiuYao.fetchAndExtract POSTs to.
// The real service can't be reached here, so this small JDK HttpServer computes the chart itself
// from the two form fields the app sends (qiguaData, inputTime) and answers with the JSON shape
// that LiuYao.extractZhuBianGua and PaipanRenderer read.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.ULocale;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chart server. Request: form POST with {@code qiguaData} (six digits 0-3, comma-separated, top line
 * first) and {@code inputTime} ({@code yyyy-MM-dd HH:mm:ss}, China civil time UTC+8).
 * Response: {@code {"guaxiang":{sizhu,nongli,xunkong,taohua,yima,zhugua,biangua}}}; bad input gives
 * HTTP 400 with {@code {"error":...}}, methods other than POST give 405.
 */
public final class ChartServer {

    private final HttpServer server;
    private final ExecutorService executor;

    private ChartServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving on a thread pool. */
    public static ChartServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService ex = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chart-server");
            t.setDaemon(true);
            return t;
        });
        s.createContext("/", ChartServer::handle);
        s.setExecutor(ex);
        s.start();
        return new ChartServer(s, ex);
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Input the server can't read; becomes HTTP 400. */
    static final class BadInput extends Exception {
        private static final long serialVersionUID = 1L;
        BadInput(String msg) { super(msg); }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, error("method not allowed: " + ex.getRequestMethod()));
                return;
            }
            Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
            send(ex, 200, chart(form.get("qiguaData"), form.get("inputTime")));
        } catch (BadInput e) {
            send(ex, 400, error(e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error("internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** application/x-www-form-urlencoded body → map (first value of each name wins). */
    static Map<String, String> parseForm(String body) throws BadInput {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new BadInput("malformed form encoding");
            }
        }
        return m;
    }

    // ------------------------------------------------------------------------------------------
    // Tables. Trigram index 0..7 = 乾兑离震巽坎艮坤. A hexagram is 6 bits, bit k = line k+1
    // (bit 0 = 初爻), 1 = yang; the lower trigram is bits 0-2, the upper bits 3-5.
    // ------------------------------------------------------------------------------------------

    static final String GAN = "甲乙丙丁戊己庚辛壬癸";
    static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
    static final String[] WUXING = {"木", "火", "土", "金", "水"};          // index e; e+1 generated, e+2 controlled
    static final int[] ZHI_WX = {4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4};        // 子水 丑土 寅木 …
    /** 六亲 by (lineElement - palaceElement) mod 5. */
    static final String[] LIUQIN = {"兄弟", "子孙", "妻财", "官鬼", "父母"};
    static final String[] LIUSHEN = {"青龙", "朱雀", "勾陈", "螣蛇", "白虎", "玄武"};
    static final int[] LIUSHEN_START = {0, 0, 1, 1, 2, 3, 4, 4, 5, 5};      // by day stem

    static final String TRI = "乾兑离震巽坎艮坤";
    static final String TRI_IMAGE = "天泽火雷风水山地";
    static final int[] TRI_BITS = {7, 3, 5, 1, 6, 2, 4, 0};                 // bottom line = bit 0
    static final int[] TRI_WX = {3, 3, 1, 0, 0, 4, 2, 2};                   // 乾兑金 离火 震巽木 坎水 艮坤土
    /** 纳甲: inner stem, inner branches (lines 1-3), outer stem, outer branches (lines 4-6). */
    static final String[] NAJIA = {
            "甲子寅辰壬午申戌", "丁巳卯丑丁亥酉未", "己卯丑亥己酉未巳", "庚子寅辰庚午申戌",
            "辛丑亥酉辛未巳卯", "戊寅辰午戊申戌子", "丙辰午申丙戌子寅", "乙未巳卯癸丑亥酉"};
    /** Short names, [upper][lower]; the diagonal (pure hexagrams) is named "X为Y". */
    static final String[][] SHORT_NAME = {
            {"", "履", "同人", "无妄", "姤", "讼", "遁", "否"},
            {"夬", "", "革", "随", "大过", "困", "咸", "萃"},
            {"大有", "睽", "", "噬嗑", "鼎", "未济", "旅", "晋"},
            {"大壮", "归妹", "丰", "", "恒", "解", "小过", "豫"},
            {"小畜", "中孚", "家人", "益", "", "涣", "渐", "观"},
            {"需", "节", "既济", "屯", "井", "", "蹇", "比"},
            {"大畜", "损", "贲", "颐", "蛊", "蒙", "", "剥"},
            {"泰", "临", "明夷", "复", "升", "师", "谦", ""}};
    /** 世 line by generation 本宫,一世..五世,游魂,归魂; 应 is three lines away. */
    static final int[] SHI_LINE = {6, 1, 2, 3, 4, 5, 4, 3};

    static final int[] TRI_OF_BITS = new int[8];
    static final int[] PALACE_OF = new int[64];
    static final int[] GEN_OF = new int[64];

    static {
        for (int t = 0; t < 8; t++) TRI_OF_BITS[TRI_BITS[t]] = t;
        // 八宫: from the pure hexagram flip line 1, 1-2, …, 1-5 (一世..五世); 游魂 = 五世 with line 4
        // flipped back; 归魂 = 游魂 with the lower trigram restored.
        int[] masks = {0, 0b1, 0b11, 0b111, 0b1111, 0b11111, 0b10111, 0b10000};
        for (int p = 0; p < 8; p++) {
            int pure = TRI_BITS[p] | TRI_BITS[p] << 3;
            for (int g = 0; g < 8; g++) {
                PALACE_OF[pure ^ masks[g]] = p;
                GEN_OF[pure ^ masks[g]] = g;
            }
        }
    }

    static String hexName(int hex) {
        int lo = TRI_OF_BITS[hex & 7], up = TRI_OF_BITS[hex >> 3];
        return lo == up ? TRI.charAt(up) + "为" + TRI_IMAGE.charAt(up)
                : "" + TRI_IMAGE.charAt(up) + TRI_IMAGE.charAt(lo) + SHORT_NAME[up][lo];
    }

    /** 纳甲 of line k (1..6): {stem index, branch index}. */
    static int[] najia(int hex, int k) {
        String t = NAJIA[TRI_OF_BITS[k <= 3 ? hex & 7 : hex >> 3]];
        int off = k <= 3 ? 0 : 4, i = (k - 1) % 3;
        return new int[]{GAN.indexOf(t.charAt(off)), ZHI.indexOf(t.charAt(off + 1 + i))};
    }

    static int liuqin(int branch, int palaceWx) { return Math.floorMod(ZHI_WX[branch] - palaceWx, 5); }

    // ------------------------------------------------------------------------------------------
    // Hexagrams
    // ------------------------------------------------------------------------------------------

    /**
     * One hexagram as the app reads it: {name, gong, yaos[6]} with yaos[0] = 上爻.
     * relWx is the palace element the 六亲 are taken against: for the 变卦 this is the MAIN
     * hexagram's palace element (the 增删卜易 convention), so 六亲 read the same way on both sides.
     * movingMask marks fadong (0 for the 变卦). Fushen is added only when withFushen.
     */
    static JsonObject hexagram(int hex, int relWx, int movingMask, int dayStem, boolean withFushen) {
        int palace = PALACE_OF[hex];
        int shi = SHI_LINE[GEN_OF[hex]], ying = (shi + 2) % 6 + 1;
        int start = LIUSHEN_START[dayStem];

        // 伏神: each 六亲 absent from this hexagram, taken from the palace's pure hexagram on the same
        // line position (every position where the pure hexagram shows it).
        JsonObject[] fushen = new JsonObject[7];
        if (withFushen) {
            boolean[] present = new boolean[5];
            for (int k = 1; k <= 6; k++) present[liuqin(najia(hex, k)[1], relWx)] = true;
            int pure = TRI_BITS[palace] | TRI_BITS[palace] << 3;
            for (int k = 1; k <= 6; k++) {
                int[] gz = najia(pure, k);
                int lq = liuqin(gz[1], relWx);
                if (!present[lq]) fushen[k] = lineInfo(gz, lq);
            }
        }

        JsonArray yaos = new JsonArray();
        for (int k = 6; k >= 1; k--) {                       // 上爻 first
            int[] gz = najia(hex, k);
            JsonObject y = lineInfo(gz, liuqin(gz[1], relWx));
            y.addProperty("yingyang", (hex >> (k - 1)) & 1);
            y.addProperty("liushen", LIUSHEN[(start + k - 1) % 6]);
            y.addProperty("shiying", k == shi ? 1 : k == ying ? 2 : 0);
            y.addProperty("fadong", (movingMask >> (k - 1)) & 1);
            if (fushen[k] != null) y.add("fushen", fushen[k]);
            yaos.add(y);
        }
        JsonObject h = new JsonObject();
        h.addProperty("name", hexName(hex));
        h.addProperty("gong", TRI.charAt(palace) + "宫");
        h.add("yaos", yaos);
        return h;
    }

    private static JsonObject lineInfo(int[] gz, int lq) {
        JsonObject o = new JsonObject();
        o.addProperty("liuqing", LIUQIN[lq]);
        o.addProperty("zhi", String.valueOf(ZHI.charAt(gz[1])));
        o.addProperty("gan", String.valueOf(GAN.charAt(gz[0])));
        o.addProperty("wuxing", WUXING[ZHI_WX[gz[1]]]);
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // The whole chart
    // ------------------------------------------------------------------------------------------

    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

    static JsonObject chart(String qiguaData, String inputTime) throws BadInput {
        if (qiguaData == null) throw new BadInput("missing qiguaData");
        if (inputTime == null) throw new BadInput("missing inputTime");
        String[] d = qiguaData.trim().split(",", -1);
        if (d.length != 6) throw new BadInput("qiguaData must have 6 digits, got " + d.length);
        int hex = 0, moving = 0;
        for (int i = 0; i < 6; i++) {
            String s = d[i].trim();
            if (s.length() != 1 || s.charAt(0) < '0' || s.charAt(0) > '3')
                throw new BadInput("qiguaData digit must be 0-3: '" + s + "'");
            int v = s.charAt(0) - '0', bit = 1 << (5 - i);  // index 0 = 上爻 = bit 5
            if ((v & 1) == 1) hex |= bit;                     // 1 少阳, 3 老阳 are yang
            if (v >= 2) moving |= bit;                         // 2 老阴, 3 老阳 move
        }
        LocalDateTime t;
        try {
            t = LocalDateTime.parse(inputTime.trim(), TIME_FMT);
        } catch (DateTimeParseException e) {
            throw new BadInput("inputTime must be yyyy-MM-dd HH:mm:ss: '" + inputTime + "'");
        }

        TimeInfo ti = timeInfo(t);
        int mainWx = TRI_WX[PALACE_OF[hex]];
        JsonObject g = new JsonObject();
        g.addProperty("sizhu", ti.sizhu);
        g.addProperty("nongli", ti.nongli);
        g.addProperty("xunkong", ti.xunkong);
        g.addProperty("taohua", ti.taohua);
        g.addProperty("yima", ti.yima);
        g.add("zhugua", hexagram(hex, mainWx, moving, ti.dayStem, true));
        g.add("biangua", hexagram(hex ^ moving, mainWx, 0, ti.dayStem, false));
        JsonObject root = new JsonObject();
        root.add("guaxiang", g);
        return root;
    }

    // ------------------------------------------------------------------------------------------
    // Time: 四柱, 农历, 旬空, 桃花, 驿马. Input is China civil time (UTC+8).
    // ------------------------------------------------------------------------------------------

    static final class TimeInfo {
        String sizhu, nongli, xunkong, taohua, yima;
        int dayStem;
    }

    static String pillar(int n60) { return "" + GAN.charAt(n60 % 10) + ZHI.charAt(n60 % 12); }

    /** Index 0..59 (甲子 = 0) of a stem/branch pair of the same parity. */
    static int sexagenary(int stem, int branch) { return Math.floorMod(6 * stem - 5 * branch, 60); }

    static TimeInfo timeInfo(LocalDateTime t) {
        // Year and month pillars follow the sun: month 0 = 寅月 starts at 立春 (315°), and each 节
        // is 30° further on. The year pillar changes at 立春.
        double jdUt = t.toEpochSecond(ZoneOffset.ofHours(8)) / 86400.0 + 2440587.5;
        double lon = sunApparentLongitude(jdUt);
        int monthIdx = (int) ((((lon - 315) % 360 + 360) % 360) / 30);   // 0 = 寅 … 11 = 丑
        int solarYear = t.getYear();
        if (t.getMonthValue() <= 2 && monthIdx >= 6) solarYear--;  // Jan/early Feb, before 立春
        int yearN = Math.floorMod(solarYear - 4, 60);
        int monthStem = ((yearN % 10) % 5 * 2 + 2 + monthIdx) % 10;  // 五虎遁: 甲己之年丙作首
        int monthN = sexagenary(monthStem, (2 + monthIdx) % 12);

        // Day pillar: (JDN + 49) mod 60, 甲子 = 0. 子时 convention: the day changes at 23:00
        // (子初换日), so 23:00-23:59 already takes the next day's pillar; the hour is 子 and its stem
        // comes from that next day's stem.
        LocalDate day = t.getHour() == 23 ? t.toLocalDate().plusDays(1) : t.toLocalDate();
        long jdn = day.toEpochDay() + 2440588;
        int dayN = (int) Math.floorMod(jdn + 49, 60L);
        int hourBranch = (t.getHour() + 1) / 2 % 12;
        int hourStem = ((dayN % 10) % 5 * 2 + hourBranch) % 10;        // 五鼠遁: 甲己还加甲
        int hourN = sexagenary(hourStem, hourBranch);

        TimeInfo ti = new TimeInfo();
        ti.sizhu = pillar(yearN) + "年 " + pillar(monthN) + "月 " + pillar(dayN) + "日 " + pillar(hourN) + "时";
        ti.dayStem = dayN % 10;
        int s = dayN - dayN % 10;                                       // 旬首
        ti.xunkong = "" + ZHI.charAt((s + 10) % 12) + ZHI.charAt((s + 11) % 12);
        int db = dayN % 12;                                             // 三合 group by branch mod 4
        ti.taohua = String.valueOf("酉午卯子".charAt(db % 4));           // 申子辰→酉 巳酉丑→午 寅午戌→卯 亥卯未→子
        ti.yima = String.valueOf("寅亥申巳".charAt(db % 4));             // 申子辰→寅 巳酉丑→亥 寅午戌→申 亥卯未→巳
        ti.nongli = nongli(t.toLocalDate());
        return ti;
    }

    private static final String[] LUNAR_MONTH = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String DIGITS = "十一二三四五六七八九";

    /** 农历 of the civil date (not shifted at 23:00), via ICU's ChineseCalendar, e.g. 乙巳年二月初二. */
    static String nongli(LocalDate date) {
        com.ibm.icu.util.TimeZone cst = com.ibm.icu.util.TimeZone.getTimeZone("GMT+08:00");
        ChineseCalendar cc = new ChineseCalendar(cst, ULocale.ROOT);
        cc.setTimeInMillis(date.atTime(12, 0).toEpochSecond(ZoneOffset.ofHours(8)) * 1000L);
        int cycleYear = cc.get(ChineseCalendar.YEAR) - 1;              // 1..60 → 0 = 甲子
        int month = cc.get(ChineseCalendar.MONTH);                     // 0-based
        boolean leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        int dom = cc.get(ChineseCalendar.DAY_OF_MONTH);
        String dayName = dom == 10 ? "初十" : dom == 20 ? "二十" : dom == 30 ? "三十"
                : DAY_TENS[dom / 10] + DIGITS.charAt(dom % 10);
        return pillar(cycleYear) + "年" + (leap ? "闰" : "") + LUNAR_MONTH[month] + "月" + dayName;
    }

    /**
     * Sun's apparent ecliptic longitude in degrees [0,360), low-precision formula (Meeus, Astronomical
     * Algorithms ch. 25; about 0.01°; the 节 instants it gives are within about ten minutes). ICU has no
     * public solar-term API. ΔT (TT - UT) is taken as a constant 69 s, its value around 2020; elsewhere
     * in 1900-2100 that is off by a couple of minutes at most, below the formula's own error.
     */
    static double sunApparentLongitude(double jdUt) {
        double T = (jdUt + 69.0 / 86400 - 2451545.0) / 36525;
        double l0 = 280.46646 + 36000.76983 * T + 0.0003032 * T * T;
        double m = Math.toRadians(357.52911 + 35999.05029 * T - 0.0001537 * T * T);
        double c = (1.914602 - 0.004817 * T - 0.000014 * T * T) * Math.sin(m)
                + (0.019993 - 0.000101 * T) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * T);
        double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
        return ((lambda % 360) + 360) % 360;
    }
}
