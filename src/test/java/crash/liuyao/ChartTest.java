/*
 * Checks the hexagram chart that LiuYao.fetchAndExtract builds from a six-number cast and a time,
 * by querying one ChartServer that is shared by the whole class. The server's URL goes into the
 * "liuyao.chart.url" system property before any test runs. Each test then reads parts of the
 * returned JSON and compares them with fixed expected text: the main hexagram under "zhugua", the
 * changed one under "biangua" and the calendar data under "timeInfo". A cast or time that cannot
 * be read is expected to give null rather than throw.
 */
package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ChartServer;

/** The chart rules, through LiuYao.fetchAndExtract against the chart stand-in. */
public class ChartTest {
    /**
     * Started once in start and stopped once in stop, so each test in this class talks to the same
     * server.
     */
    private static ChartServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick any free port, which is why the URL is read back with getUrl
        // afterwards.
        server = ChartServer.start(0);
        System.setProperty("liuyao.chart.url", server.getUrl());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Callers pass the time as plain text such as "2025-03-01 14:05:09"; it is URL-encoded here
     * because it contains a space and colons.
     */
    private static JsonObject chart(String yao, String time) throws Exception {
        return LiuYao.fetchAndExtract(yao, URLEncoder.encode(time, "UTF-8"));
    }

    /** "gan zhi liuqing shiying" of each line, top line first. */
    private static String lines(JsonObject hexagram) {
        StringBuilder sb = new StringBuilder();
        JsonArray yaos = hexagram.getAsJsonArray("yaos");
        // Builds one entry per line in array order, keeping only the first character of "shiying",
        // with a space after each entry but the sixth (i == 5); for the pure Qian cast the entry
        // at index 0 is "壬戌父母世".
        for (int i = 0; i < yaos.size(); i++) {
            JsonObject yao = yaos.get(i).getAsJsonObject();
            sb.append(yao.get("gan").getAsString()).append(yao.get("zhi").getAsString())
                    .append(yao.get("liuqing").getAsString()).append(yao.get("shiying").getAsString().charAt(0))
                    .append(i < 5 ? " " : "");
        }
        return sb.toString();
    }

    @Test
    public void pureQianHasItsPalaceNajiaAndShiYing() throws Exception {
        // All six numbers are 1, so no line moves; the expected name, palace and structure go with
        // this cast.
        JsonObject qian = chart("1,1,1,1,1,1", "2025-03-01 14:05:09").getAsJsonObject("zhugua");
        assertEquals("乾为天", qian.get("name").getAsString());
        assertEquals("乾宫", qian.get("gong").getAsString());
        assertEquals("六冲", qian.get("structure").getAsString());
        assertEquals("壬戌父母世 壬申兄弟普 壬午官鬼普 甲辰父母应 甲寅妻财普 甲子子孙普", lines(qian));
    }

    @Test
    public void gouIsFirstGenerationOfQianWithHiddenWealth() throws Exception {
        // Only the last number differs from the pure Qian cast, so it stays in the same palace;
        // the last number of the cast is the entry at index 5 of "yaos".
        JsonObject gou = chart("1,1,1,1,1,0", "2025-03-01 14:05:09").getAsJsonObject("zhugua");
        assertEquals("天风姤", gou.get("name").getAsString());
        assertEquals("乾宫", gou.get("gong").getAsString());
        assertEquals("壬戌父母普 壬申兄弟普 壬午官鬼应 辛酉兄弟普 辛亥子孙普 辛丑父母世", lines(gou));
        // Index 4 is the second line from the bottom, whose hidden "fushen" entry must carry the
        // relation, stem, branch and element checked below.
        JsonObject fushen = gou.getAsJsonArray("yaos").get(4).getAsJsonObject().getAsJsonObject("fushen");
        assertEquals("妻财甲寅木", fushen.get("liuqing").getAsString() + fushen.get("gan").getAsString()
                + fushen.get("zhi").getAsString() + fushen.get("wuxing").getAsString());
    }

    @Test
    public void movingLinesGiveTheChangedHexagram() throws Exception {
        // A 3 in the last place still counts as a solid line in the main hexagram, but it is
        // flagged "fadong" 1 and flipped in "biangua", which gives the same hexagram as cast
        // "1,1,1,1,1,0".
        JsonObject moving = chart("1,1,1,1,1,3", "2025-03-01 14:05:09");
        assertEquals("乾为天", moving.getAsJsonObject("zhugua").get("name").getAsString());
        assertEquals(1, moving.getAsJsonObject("zhugua").getAsJsonArray("yaos").get(5).getAsJsonObject().get("fadong").getAsInt());
        assertEquals("天风姤", moving.getAsJsonObject("biangua").get("name").getAsString());

        // A cast with no moving line still has a "biangua", equal to its main hexagram.
        JsonObject still = chart("0,0,0,0,0,0", "2025-03-01 14:05:09");
        assertEquals("坤为地", still.getAsJsonObject("biangua").get("name").getAsString());
    }

    @Test
    public void dayPillarSixSpiritsAndVoidForAKnownDate() throws Exception {
        // A fixed date makes the day pillar, void branches and spirit order predictable.
        JsonObject chart = chart("1,1,1,1,1,1", "2000-01-01 12:00:00");
        JsonObject time = chart.getAsJsonObject("timeInfo");
        assertTrue(time.get("sizhu").getAsString(), time.get("sizhu").getAsString().contains("戊午日"));
        assertEquals("子丑", time.get("xunkong").getAsString());
        // Day stem 戊: 勾陈 on the first line, then 螣蛇, 白虎, 玄武, 青龙, 朱雀 upwards.
        StringBuilder spirits = new StringBuilder();
        // Walks from index 5 down to 0, so the string is built bottom line first.
        for (int i = 5; i >= 0; i--) {
            spirits.append(chart.getAsJsonObject("zhugua").getAsJsonArray("yaos").get(i).getAsJsonObject().get("liushen").getAsString());
        }
        assertEquals("勾陈螣蛇白虎玄武青龙朱雀", spirits.toString());
    }

    @Test
    public void unreadableCastsGiveNoChart() throws Exception {
        // 4 is outside the range 0 to 3, five numbers are one too few, and a date with no clock
        // part is rejected; each gives null instead of a chart.
        assertNull(chart("1,1,4,1,1,1", "2025-03-01 14:05:09"));
        assertNull(chart("1,1,1,1,1", "2025-03-01 14:05:09"));
        assertNull(chart("1,1,1,1,1,1", "2025-03-01"));
        // A valid cast must also fill in the lunar date text.
        assertFalse(chart("1,1,1,1,1,1", "2025-03-01 14:05:09").getAsJsonObject("timeInfo").get("nongli").getAsString().isEmpty());
    }
}
