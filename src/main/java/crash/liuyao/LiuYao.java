/*
 * Sends a divination request to a remote chart service as a UTF-8 form POST and reduces the JSON
 * reply to a compact object. The request carries a line input and an already-encoded time.
 * fetchAndExtract handles the HTTP exchange and passes the parsed root to extractZhuBianGua. That
 * method copies the time metadata and builds the main and changed hexagrams with buildOneHexagram,
 * then labels each one as six-harmony or six-clash through judgeStructure and isInPairs. Every
 * method is static and builds fresh objects, so calls share no state. Any exception during the
 * request, parsing or extraction is printed, and the caller gets null.
 */
package crash.liuyao;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LiuYao {
    /**
     * encodedTime is concatenated into the body as given, so the caller must URL-encode it
     * beforehand, while yaoInput is encoded here. The method returns null on any failure,
     * including an error status, because getInputStream throws an IOException for those.
     */
    public static JsonObject fetchAndExtract(String yaoInput, String encodedTime) {

        try {
            // The chart service address; the system property liuyao.chart.url points it elsewhere.
            URL url = new URL(System.getProperty("liuyao.chart.url", "http://ys.yishihui.net/"));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Enabling output is required before getOutputStream can be called for the request
            // body.
            conn.setDoOutput(true);

            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("app-info", "216f201f223f217f159f201f206f159f159f150f202f202f207f158f157f158f202f155f157f153f229f211f211f217f221f205f");
            conn.setRequestProperty("app-brand", "OnePlus");
            conn.setRequestProperty("timeout", "30000");
            conn.setRequestProperty("rn-version", "8.2.0");
            conn.setRequestProperty("hot-version", "1.0.0");
            conn.setRequestProperty("User-Agent", "yiShiZhanBu/(android)");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Cookie", "bbsUserId=YOUR_USER_ID; bbsUserHash=YOUR_USER_HASH; bbsAutoLogin=1; JSESSIONID=YOUR_SESSION_ID");

            // Every field is fixed except inputTime and qiguaData, and only qiguaData and the
            // cookie value are percent-encoded at this point.
            String postData =
                    "action=qigua" +
                            "&appChannel=" +
                            "&appName=yiShiZhanBu" +
                            "&chatRoomId=8" +
                            "&dateType=0" +
                            "&description=test2" +
                            "&gid=18" +
                            "&indexId=0" +
                            "&inputTime=" + encodedTime +
                            "&isLeapMonth=false" +
                            "&limit=0" +
                            "&module=yjhapp" +
                            "&qigua=2" +
                            "&qiguaData=" + URLEncoder.encode(yaoInput, "UTF-8") +
                            "&rqType=ajax" +
                            "&sex=0" +
                            "&type1=4" +
                            "&type2=-1" +
                            "&cookie=" + URLEncoder.encode("bbsUserId=YOUR_USER_ID;bbsUserHash=YOUR_USER_HASH;bbsAutoLogin=1;JSESSIONID=YOUR_SESSION_ID", "UTF-8");

            // The body must be fully written and the stream closed before the response is read,
            // because opening the input stream completes the request.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData.getBytes("UTF-8"));
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                // readLine drops line terminators, so the lines are joined without newlines. The
                // JSON still parses, because raw newlines can only appear between tokens.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }

            JsonParser parser = new JsonParser();
            // A reply that is not a JSON object throws here, and the catch below turns that into
            // null.
            JsonObject root = parser.parse(response.toString()).getAsJsonObject();
            return extractZhuBianGua(root);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects root.guaxiang to hold the string fields sizhu, nongli, xunkong, taohua and yima,
     * plus the objects zhugua and biangua. If any of these is missing, a NullPointerException is
     * thrown. The result has three keys: timeInfo, zhugua and biangua.
     */
    public static JsonObject extractZhuBianGua(JsonObject root) {
        JsonObject guaxiang = root.getAsJsonObject("guaxiang");
        JsonObject zhugua = guaxiang.getAsJsonObject("zhugua");
        JsonObject biangua = guaxiang.getAsJsonObject("biangua");

        JsonObject result = new JsonObject();

        // 时间信息
        JsonObject meta = new JsonObject();
        meta.addProperty("sizhu", guaxiang.get("sizhu").getAsString());
        meta.addProperty("nongli", guaxiang.get("nongli").getAsString());
        meta.addProperty("xunkong", guaxiang.get("xunkong").getAsString());
        meta.addProperty("taohua", guaxiang.get("taohua").getAsString());
        meta.addProperty("yima", guaxiang.get("yima").getAsString());
        result.add("timeInfo", meta);

        // 爻位和世应映射
        String[] yaoLabels = {"上爻", "五爻", "四爻", "三爻", "二爻", "初爻"};
        // yaoLabels ties array index 0 to the top line, so the source yaos are taken to run from
        // top to bottom. shiyingLabels is indexed directly by the numeric shiying value.
        String[] shiyingLabels = {"普通爻", "世爻", "应爻"};

        // 主卦
        JsonObject mainHex = buildOneHexagram(zhugua, yaoLabels, shiyingLabels);
        // The structure key is added only when one of the two patterns matches, so its absence
        // means neither.
        String mainStruct = judgeStructure(mainHex.getAsJsonArray("yaos"));
        if (mainStruct != null) mainHex.addProperty("structure", mainStruct);
        result.add("zhugua", mainHex);

        // 变卦
        JsonObject bianHex = buildOneHexagram(biangua, yaoLabels, shiyingLabels);
        String bianStruct = judgeStructure(bianHex.getAsJsonArray("yaos"));
        if (bianStruct != null) bianHex.addProperty("structure", bianStruct);
        result.add("biangua", bianHex);

        return result;
    }

    /**
     * Copies name and gong, then rebuilds each line from the known keys only. A key missing in the
     * source is left out rather than written as null, and any unlisted source key is dropped.
     */
    private static JsonObject buildOneHexagram(JsonObject src, String[] yaoLabels, String[] shiyingLabels) {
        JsonObject hex = new JsonObject();

        hex.addProperty("name", src.get("name").getAsString());
        hex.addProperty("gong", src.get("gong").getAsString());

        JsonArray yaosSrc = src.getAsJsonArray("yaos");
        JsonArray yaosDst = new JsonArray();

        // Labels are looked up by position, so a yaos array longer than six throws
        // ArrayIndexOutOfBoundsException, which fetchAndExtract catches.
        for (int i = 0; i < yaosSrc.size(); i++) {
            JsonObject ySrc = yaosSrc.get(i).getAsJsonObject();
            JsonObject yDst = new JsonObject();

            // 核心标注：爻位
            yDst.addProperty("yaowei", yaoLabels[i]);

            if(ySrc.has("liuqing")){
                yDst.addProperty("liuqing", ySrc.get("liuqing").getAsString());
            }
            if(ySrc.has("zhi")){
                yDst.addProperty("zhi", ySrc.get("zhi").getAsString());
            }
            if(ySrc.has("gan")){
                yDst.addProperty("gan", ySrc.get("gan").getAsString());
            }
            if(ySrc.has("wuxing")){
                yDst.addProperty("wuxing", ySrc.get("wuxing").getAsString());
            }
            if(ySrc.has("yingyang")){
                // yingyang and fadong stay numeric, unlike the other copied fields, which are
                // converted to strings.
                yDst.addProperty("yingyang", ySrc.get("yingyang").getAsInt());
            }
            if(ySrc.has("liushen")){
                yDst.addProperty("liushen", ySrc.get("liushen").getAsString());
            }
            // For example, a shiying of 1 becomes 世爻, 2 becomes 应爻, and 0 or a missing key becomes
            // 普通爻. Any value outside 0 to 2 throws.
            if(ySrc.has("shiying")){
                int shiyingValue = ySrc.get("shiying").getAsInt();
                yDst.addProperty("shiying", shiyingLabels[shiyingValue]);
            }else{
                yDst.addProperty("shiying", "普通爻");
            }
            if(ySrc.has("fadong")){
                yDst.addProperty("fadong", ySrc.get("fadong").getAsInt());
            }

            if(ySrc.has("fushen")) {
                JsonObject fsSrc = ySrc.getAsJsonObject("fushen");
                // An empty fushen object is skipped, so fushen appears in the output only when the
                // source has at least one entry.
                if(fsSrc != null && !fsSrc.entrySet().isEmpty()){
                    JsonObject fsDst = new JsonObject();
                    if(fsSrc.has("liuqing")){
                        fsDst.addProperty("liuqing", fsSrc.get("liuqing").getAsString());
                    }
                    if(fsSrc.has("zhi")){
                        fsDst.addProperty("zhi", fsSrc.get("zhi").getAsString());
                    }
                    if(fsSrc.has("gan")){
                        fsDst.addProperty("gan", fsSrc.get("gan").getAsString());
                    }
                    if(fsSrc.has("wuxing")){
                        fsDst.addProperty("wuxing", fsSrc.get("wuxing").getAsString());
                    }
                    yDst.add("fushen", fsDst);
                }
            }

            yaosDst.add(yDst);
        }

        hex.add("yaos", yaosDst);
        return hex;
    }

    /**
     * 判断卦象结构（六合/六冲）
     * @param yaos 卦象的yaos数组，包含6爻信息
     * @return "六冲"/"六合"/null
     */
    private static String judgeStructure(JsonArray yaos) {
        // A hexagram without exactly six lines, or with no array at all, gets no structure.
        if (yaos == null || yaos.size() != 6) return null;

        boolean allHe = true;
        boolean allChong = true;

        // 六合配对：初+四、二+五、三+上
        String[][] hePairs = {{"子","丑"},{"寅","亥"},{"卯","戌"},{"辰","酉"},{"巳","申"},{"午","未"}};
        // 六冲配对：初+四、二+五、三+上
        String[][] chongPairs = {{"子","午"},{"丑","未"},{"寅","申"},{"卯","酉"},{"辰","戌"},{"巳","亥"}};

        // With top-first order, index i pairs with i+3: 0 and 3 are the top and third lines, 1 and
        // 4 the fifth and second, 2 and 5 the fourth and first. For example, the branches
        // 戌,申,午,辰,寅,子 give 戌-辰, 申-寅 and 午-子, all clash pairs, so the result is 六冲.
        for (int i = 0; i < 3; i++) {
            String z1 = yaos.get(i).getAsJsonObject().get("zhi").getAsString();
            String z2 = yaos.get(i + 3).getAsJsonObject().get("zhi").getAsString();
            if (!isInPairs(z1, z2, hePairs)) allHe = false;
            if (!isInPairs(z1, z2, chongPairs)) allChong = false;
        }

        // The two tables share no pair, so at most one flag can stay true and the order of these
        // checks does not change the outcome.
        if (allHe) return "六合";
        if (allChong) return "六冲";
        return null;
    }

    /**
     * 辅助方法：检查地支是否在配对数组中
     */
    private static boolean isInPairs(String a, String b, String[][] pairs) {
        // The match ignores order, so a=亥 and b=寅 matches the entry {寅,亥}. The lookup scans all
        // six pairs and stops at the first hit.
        for (int i = 0; i < pairs.length; i++) {
            if ((a.equals(pairs[i][0]) && b.equals(pairs[i][1])) ||
                    (a.equals(pairs[i][1]) && b.equals(pairs[i][0]))) {
                return true;
            }
        }
        return false;
    }
}
