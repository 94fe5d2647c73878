package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HistoryActivityTest extends AppTestBase {

    @Test
    public void listOpenRefreshAndDeleteServerHistory() throws Exception {
        backendServer.grantCredits("PAID-CODE", 1000);
        saveBackendConfig("PAID-CODE");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two readings on the server, through the path MainActivity's reading button takes.
        String time = "2025-03-01 14:05:09";
        LiuYaoAIHelper.callWithPaipan(LiuYao.fetchAndExtract("1,1,1,1,1,1", URLEncoder.encode(time, "UTF-8")), "第一个问题", time, "男");
        LiuYaoAIHelper.callWithPaipan(LiuYao.fetchAndExtract("1,1,1,1,1,0", URLEncoder.encode(time, "UTF-8")), "第二个问题", time, "女");

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.textHistoryCount);
        waitFor(() -> count.getText().toString().equals("2 条"));

        laidOut(activity.findViewById(R.id.recyclerHistory)).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("第二个问题", open.getStringExtra("question"));
        DivinationResultActivity screen = Robolectric.buildActivity(DivinationResultActivity.class, open).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.textDivinationResult)).getText().toString().contains("天风姤"));

        activity.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> "同步完成，共 2 条历史记录".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btnDeleteMode).performClick();
        View selectAll = activity.findViewById(R.id.btnSelectAll);
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        selectAll.performClick();
        assertEquals("已选择 2 条", count.getText().toString());
        activity.findViewById(R.id.btnDeleteMode).performClick();
        showing(androidx.appcompat.app.AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "成功删除 2 条记录".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> count.getText().toString().equals("0 条"));

        activity.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> "同步完成，共 0 条历史记录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
