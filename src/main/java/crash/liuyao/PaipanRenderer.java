/*
 * Turns a JSON hexagram chart into an Android table of text cells. render parses the root and
 * takes the "zhugua" and "biangua" objects. It builds a new TableLayout with one bold header row
 * and six line rows, and attaches it to the container only after every row is built. Each line row
 * pairs entry i of both "yaos" arrays: buildInfo, buildSymbol and buildFlag turn one entry into
 * the text of its three cells, and mkText wraps each cell in a 12sp TextView. Any JSONException
 * ends the render with a Toast.
 */
package crash.liuyao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将排盘 JSON 渲染为文本表格。
 * <ul>
 *   <li>表头：主卦 / 变卦（卦名、宫位及可选的结构）</li>
 *   <li>每爻同一行展示：主卦(信息 · 爻符号 · 世应) · 变卦(信息 · 爻符号 · 世应)</li>
 * </ul>
 */
public class PaipanRenderer {

    /* 爻线方块 / 全角空格 */
    private static final String FULL_BLOCK = "▅";
    private static final String FULL_SPACE = "　";

    private static Context ctx;

    private PaipanRenderer() { /* 工具类禁止实例化 */ }

    /* ------------------------------------------------------------------ */
    /*                           入口                                      */
    /* ------------------------------------------------------------------ */

    public static void render(String jsonStr,
                              ViewGroup container,
                              Context c) {
        // Cleared first, so a failed parse leaves the container empty instead of showing the
        // previous chart.
        container.removeAllViews();
        ctx = c.getApplicationContext(); // 记住 Context（不持有 Activity）
        try {
            JSONObject root = new JSONObject(jsonStr);
            JSONObject zhugua  = root.getJSONObject("zhugua");
            JSONObject biangua = root.getJSONObject("biangua");

            JSONArray mainYaos = zhugua .getJSONArray("yaos");
            JSONArray bianYaos = biangua.getJSONArray("yaos");

            TableLayout table = new TableLayout(c);
            table.setStretchAllColumns(true);

            // Optional structure suffix: with "structure" set to S the header reads name(gong-S),
            // and without it name(gong).
            String zhuGuaLiuChongLiuHe = "";
            if (zhugua.has("structure")){
                zhuGuaLiuChongLiuHe = "-" + zhugua.getString("structure");
            }
            String bianGuaLiuChongLiuHe = "";
            if (biangua.has("structure")){
                bianGuaLiuChongLiuHe = "-" + biangua.getString("structure");
            }
            /* 表头：主卦 / 变卦 */
            table.addView(makeHeaderRow(c
                    , zhugua.getString("name") + "(" + zhugua.getString("gong") + zhuGuaLiuChongLiuHe + ")"
                    , biangua.getString("name") + "(" + biangua.getString("gong") +bianGuaLiuChongLiuHe +")"
            ));

            /* 六爻，同一行并排 */
            for (int i = 0; i < 6; i++) {
                // getJSONObject throws when either array holds fewer than six entries; the catch
                // below then reports it and no table is added.
                JSONObject yMain = mainYaos.getJSONObject(i);
                JSONObject yBian = bianYaos.getJSONObject(i);
                table.addView(makeYaoRow(c, yMain, yBian));
            }

            // Adding the table last means a partly built table is never shown.
            container.addView(table);

        } catch (JSONException e) {
            // Shows the parser's message while the container stays empty.
            Toast.makeText(c,"JSON 解析失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /* ------------------------------------------------------------------ */
    /*                          基础 UI                                    */
    /* ------------------------------------------------------------------ */

    private static TableRow makeHeaderRow(Context c, String l, String r) {
        TableRow row = new TableRow(c);
        TextView tvL = mkText(c, l, true);
        TextView tvR = mkText(c, r, true);
        TextView tvMid = new TextView(c);
        // Fixed 8dp gap column between the two titles.
        tvMid.setWidth(dp(c, 8));
        /* 左右两列等宽并水平居中 */
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        tvL.setLayoutParams(lp); tvR.setLayoutParams(lp);
        tvL.setGravity(Gravity.CENTER_HORIZONTAL);
        tvR.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(tvL); row.addView(tvMid); row.addView(tvR);
        return row;
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels by screen density and rounds, e.g. 8 dp at density 2.0 gives 16
        // px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    /* ------------------------------------------------------------------ */
    /*            同一行并排“主卦 · 变卦”                                    */
    /* ------------------------------------------------------------------ */
    private static TableRow makeYaoRow(Context c,
                                       JSONObject yMain,
                                       JSONObject yBian) throws JSONException{

        /* ① 行容器 */
        TableRow row = new TableRow(c);

        /* ② 主卦 3 列 */
        row.addView(mkText(c, buildInfo(yMain), false)); // 六神/六亲/干支五行
        row.addView(mkText(c, buildSymbol(yMain), false)); // 爻符号
        row.addView(mkText(c, buildFlag(yMain), false)); // 世应

        /* ③ 中间全角空格列（防止挤在一起） */
        TextView spacer = mkText(c, FULL_SPACE, false);
        // This spacer separates the two sides, so each line row holds seven cells: info, symbol
        // and flag for the main hexagram, the spacer, then the same three for the changed one.
        row.addView(spacer);

        /* ④ 变卦 3 列 */
        row.addView(mkText(c, buildInfo(yBian), false));
        row.addView(mkText(c, buildSymbol(yBian), false));
        row.addView(mkText(c, buildFlag(yBian), false));

        return row;
    }
    /*-----------------------------------*/
    /* 六神 + 六亲 + 干支五行，伏神另起一行   */
    /*-----------------------------------*/
    private static CharSequence buildInfo(JSONObject y) throws JSONException {

        // optString yields an empty string for a missing key, so absent fields drop out; only the
        // liushen is followed by a space.
        String first = y.optString("liushen")+ " " + y.optString("liuqing")
                + y.optString("gan") + y.optString("zhi") + y.optString("wuxing");

        if (y.has("fushen")){
            JSONObject fs = y.getJSONObject("fushen");
            String fsTxt = "↑伏神:"+fs.optString("liuqing")
                    + fs.optString("gan") + fs.optString("zhi") + fs.optString("wuxing");
            /* 把“伏神”行改成橙红 (#FF5722) */
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(first).append('\n');                 // 第一行保持默认色
            // s marks where the fushen text starts, so the span colours only the second line;
            // EXCLUSIVE_EXCLUSIVE keeps text appended at either edge uncoloured.
            int s = sb.length(); sb.append(fsTxt);
            sb.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5722")),
                    s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }else{
            // The trailing newline and space give the cell a second line, matching the height of a
            // cell that has a fushen line.
            return first + "\n " ;
        }
    }

    /*-----------------------------------*/
    /* 爻符号 + 发动标记                    */
    /*-----------------------------------*/

    private static String buildSymbol(JSONObject y) throws JSONException {
        // "yingyang" is required and a missing key throws JSONException; 1 means yang and any
        // other value yin, while "fadong" defaults to 0.
        boolean yang = y.getInt("yingyang") == 1;
        boolean move = y.optInt("fadong", 0) == 1;

        // Yang draws three blocks; yin draws two blocks around a full-width space.
        String line = yang ? FULL_BLOCK+FULL_BLOCK+FULL_BLOCK :FULL_BLOCK+ FULL_SPACE+FULL_BLOCK;   // 爻符号本身

        if (move) line += yang ? " ○" : " X";
        // The extra line matches buildInfo's two-line cells.
        return line + "\n " ;
    }

    /*-----------------------------------*/
    /* 世应标识                            */
    /*-----------------------------------*/
    private static String buildFlag(JSONObject y) throws JSONException {
        String sy = y.optString("shiying");
        // The literal is the receiver, so an absent value, which optString returns as an empty
        // string, falls through to a blank flag.
        if ("世爻".equals(sy)) return "世";
        if ("应爻".equals(sy)) return "应";
        return "";
    }

    /* ------------------------------------------------------------------ */
    /*                        Helper 方法们                                */
    /* ------------------------------------------------------------------ */

    private static TextView mkText(Context c, CharSequence txt, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(txt);
        // setTextSize(float) takes sp units; bold is used only for the header cells.
        tv.setTextSize(12);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }
}
