/*
 * Tests the history screen against records kept by the BackendServer, and ModernHistoryAdapter on
 * its own. The first test creates two readings through LiuYaoAIHelper.callWithPaipan, the same
 * path as MainActivity's reading button. It then lists, opens, refreshes and deletes them through
 * HistoryActivity's buttons, waiting on the count label and the toast text after each step. The
 * second test binds the adapter to a plain RecyclerView and checks two things: the day label of a
 * row created one minute before midnight, and the position a click reports after a new item is
 * inserted above that row.
 */
package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.history.DivinationHistory;
import crash.liuyao.ui.ModernHistoryAdapter;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HistoryActivityTest extends AppTestBase {

    @Test
    public void listOpenRefreshAndDeleteServerHistory() throws Exception {
        // 1000 credits cover both readings.
        backendServer.grantCredits("PAID-CODE", 1000);
        saveBackendConfig("PAID-CODE");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two readings on the server, through the path MainActivity's reading button takes.
        String time = "2025-03-01 14:05:09";
        LiuYaoAIHelper.callWithPaipan(LiuYao.fetchAndExtract("1,1,1,1,1,1", URLEncoder.encode(time, "UTF-8")), "第一个问题", time, "男");
        // The second reading is for a different cast, so its saved answer can be told apart from
        // the first one's.
        LiuYaoAIHelper.callWithPaipan(LiuYao.fetchAndExtract("1,1,1,1,1,0", URLEncoder.encode(time, "UTF-8")), "第二个问题", time, "女");

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.textHistoryCount);
        // The label is read after the list loads from the server, so the test waits until it shows
        // two records.
        waitFor(() -> count.getText().toString().equals("2 条"));

        // The first row is the later reading, "第二个问题", so the list puts the newest record first.
        laidOut(activity.findViewById(R.id.recyclerHistory)).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("第二个问题", open.getStringExtra("question"));
        DivinationResultActivity screen = Robolectric.buildActivity(DivinationResultActivity.class, open).setup().get();
        // The opened screen shows the stored answer for the second cast, which names that
        // hexagram.
        assertTrue(((TextView) screen.findViewById(R.id.textDivinationResult)).getText().toString().contains("天风姤"));

        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh syncs with the server and reports the record count in a toast.
        waitFor(() -> "同步完成，共 2 条历史记录".equals(ShadowToast.getTextOfLatestToast()));

        // The first tap on btnDeleteMode switches to selection mode, which shows the select-all
        // button.
        activity.findViewById(R.id.btnDeleteMode).performClick();
        View selectAll = activity.findViewById(R.id.btnSelectAll);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        selectAll.performClick();
        assertEquals("已选择 2 条", count.getText().toString());
        // The second tap, with rows selected, asks for confirmation in a dialog, and its positive
        // button deletes them.
        activity.findViewById(R.id.btnDeleteMode).performClick();
        showing(androidx.appcompat.app.AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "成功删除 2 条记录".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> count.getText().toString().equals("0 条"));

        // Refreshing after the delete shows that the server now holds no records.
        activity.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> "同步完成，共 0 条历史记录".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Builds a local record with fixed fields and only the question and creation time varying.
     */
    private static DivinationHistory record(String question, Date created) {
        DivinationHistory history = new DivinationHistory(question, question, "1 1 1 1 1 1",
                "2025-03-01 14:05:09", "男", "{}", "回答", "AI");
        history.setCreateTime(created);
        return history;
    }

    @Test
    public void modernRowsLabelCalendarDaysAndReportTheirCurrentPosition() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Midnight today minus one minute is 23:59 yesterday, so the expected label holds whatever
        // time of day the test runs.
        Calendar lastNight = Calendar.getInstance();
        lastNight.set(Calendar.HOUR_OF_DAY, 0);
        lastNight.set(Calendar.MINUTE, 0);
        lastNight.set(Calendar.SECOND, 0);
        lastNight.set(Calendar.MILLISECOND, 0);
        lastNight.add(Calendar.MINUTE, -1);
        ModernHistoryAdapter adapter = new ModernHistoryAdapter();
        adapter.updateData(Arrays.asList(record("今天的问题", new Date()), record("昨晚的问题", lastNight.getTime())));
        int[] clicked = {-1};
        adapter.setOnHistoryItemClickListener(new ModernHistoryAdapter.OnHistoryItemClickListener() {
            @Override
            public void onHistoryItemClick(DivinationHistory item, int position) {
                clicked[0] = position;
            }

            @Override
            public void onHistoryItemLongClick(DivinationHistory item, int position) {
            }
        });
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        rows.setAdapter(adapter);
        // Child 1 is the second row, the record from last night.
        View lastNightRow = laidOut(rows).getChildAt(1);
        assertEquals("昨天 23:59", ((TextView) lastNightRow.findViewById(R.id.textHistoryTime)).getText().toString());

        // A new record at the top moves the row down without binding it again.
        adapter.addItemWithAnimation(record("新问题", new Date()));
        // A new layout pass applies the insertion; the same row view now sits at adapter position
        // 2.
        laidOut(rows);
        lastNightRow.findViewById(R.id.cardHistoryItem).performClick();
        // The click reports 2, the row's position after the insert, and not 1, its position when
        // it was bound.
        assertEquals(2, clicked[0]);
    }
}
