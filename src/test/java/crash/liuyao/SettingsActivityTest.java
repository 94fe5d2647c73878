package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void testConnectionValidateCodesAndSave() {
        backendServer.grantCredits("PAID-CODE", 300);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.et_activation_code);
        TextView status = activity.findViewById(R.id.tv_activation_status);

        activity.findViewById(R.id.btn_test_connection).performClick();
        waitFor(() -> latestDialogSays("连接成功"));

        code.setText("UNPAID-CODE");
        activity.findViewById(R.id.btn_validate_code).performClick();
        waitFor(() -> status.getText().toString().equals("状态: 无效"));

        code.setText("PAID-CODE");
        activity.findViewById(R.id.btn_validate_code).performClick();
        waitFor(() -> status.getText().toString().equals("状态: 有效 (剩余: 300.00积分)"));
        assertTrue(latestDialogSays("剩余积分: 300.00"));

        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("配置已保存并生效", ShadowToast.getTextOfLatestToast());
        assertEquals("PAID-CODE", activity.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE)
                .getString("activation_code", ""));
        assertTrue(activity.isFinishing());
    }
}
