package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import crash.liuyao.history.DivinationHistory;
import crash.liuyao.history.FollowUpQuestion;
import crash.liuyao.history.HistoryManager;

import java.lang.reflect.Field;

import org.junit.Test;

public class HistoryManagerTest extends AppTestBase {

    @Test
    public void historyFileKeepsRecordsAndFollowUpsAcrossRestarts() throws Exception {
        HistoryManager before = HistoryManager.getInstance(context());
        String id = before.saveDivinationHistory("问题", "1,1,1,1,1,1", "2025-03-01 14:05:09", "男",
                "{}", "回答\n第二行", "Claude Sonnet 4", 10, 20);
        before.addFollowUpQuestion(id, "追问", "追问的回答", "Claude Sonnet 4", 3, 4);

        // A new process reads divination_history.json again.
        Field instance = HistoryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DivinationHistory after = HistoryManager.getInstance(context()).findHistoryById(id);

        assertNotNull(after);
        assertEquals("回答\n第二行", after.getInitialAnswer());
        assertEquals(1, after.getFollowUpQuestions().size());
        FollowUpQuestion followUp = after.getFollowUpQuestions().get(0);
        assertEquals("追问的回答", followUp.getAnswer());
        assertNotNull(followUp.getCreateTime());
        assertEquals(37, after.getTotalTokens());
    }
}
