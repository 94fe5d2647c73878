/*
 * Drives SettingsActivity through its buttons against the test backend and checks the dialog, the
 * activation status label, the toast and the saved preferences. Two tests cover the connection
 * check, code validation and save, and a back press during a pending connection test. A third test
 * skips the screen and checks how AIConfig saves, replaces and clears the backend URL.
 */
package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import crash.liuyao.config.AIConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void testConnectionValidateCodesAndSave() {
        // Only PAID-CODE gets credits before the activity is built; UNPAID-CODE is never granted,
        // so validating it must report invalid.
        backendServer.grantCredits("PAID-CODE", 300);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.et_activation_code);
        TextView status = activity.findViewById(R.id.tv_activation_status);

        activity.findViewById(R.id.btn_test_connection).performClick();
        waitFor(() -> latestDialogSays("连接成功"));

        code.setText("UNPAID-CODE");
        activity.findViewById(R.id.btn_validate_code).performClick();
        // The status label changes some time after the click, so the test waits for the exact text
        // instead of asserting at once.
        waitFor(() -> status.getText().toString().equals("状态: 无效"));

        code.setText("PAID-CODE");
        activity.findViewById(R.id.btn_validate_code).performClick();
        // The 300 granted credits are shown with two decimals, as 300.00, in both the label and
        // the dialog.
        waitFor(() -> status.getText().toString().equals("状态: 有效 (剩余: 300.00积分)"));
        assertTrue(latestDialogSays("剩余积分: 300.00"));

        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("配置已保存并生效", ShadowToast.getTextOfLatestToast());
        // The code is read straight from shared preferences rather than through AIConfig, so a
        // changed file name or key breaks this assertion.
        assertEquals("PAID-CODE", activity.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE)
                .getString("activation_code", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionTestEndingAfterBackShowsNoDialog() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View test = activity.findViewById(R.id.btn_test_connection);
        test.performClick();
        activity.onBackPressed();
        // The button becoming enabled again marks the end of the connection test; after a back
        // press, no success dialog may appear even then.
        waitFor(test::isEnabled);
        assertFalse(latestDialogSays("连接成功"));
    }

    @Test
    public void backendUrlSavedThroughAIConfigIsReadBackAndCleared() {
        String url = backendServer.getUrl() + "/v2";
        AIConfig.saveBackendConfig(context(), url, "PAID-CODE");
        assertEquals(url, AIConfig.getBackendUrl(context()));
        AIConfig.setBackendUrl(context(), url + "/v3");
        assertEquals(url + "/v3", AIConfig.getBackendUrl(context()));
        AIConfig.clearBackendConfig(context());
        assertTrue(AIConfig.getBackendUrl(context()).startsWith("https://"));
    }
}
