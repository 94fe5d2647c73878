/*
 * Checks that HistoryManager keeps its records in divination_history.json in the app's files
 * directory. Clearing the static "instance" field makes the next getInstance act like a new
 * process that must load the file again. A file that cannot be parsed must still be on disk, byte
 * for byte under some name in that directory, after the next save writes new data.
 */
package crash.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import crash.liuyao.history.DivinationHistory;
import crash.liuyao.history.FollowUpQuestion;
import crash.liuyao.history.HistoryManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class HistoryManagerTest extends AppTestBase {

    @Test
    public void historyFileKeepsRecordsAndFollowUpsAcrossRestarts() throws Exception {
        HistoryManager before = HistoryManager.getInstance(context());
        String id = before.saveDivinationHistory("问题", "1,1,1,1,1,1", "2025-03-01 14:05:09", "男",
                "{}", "回答\n第二行", "Claude Sonnet 4", 10, 20);
        // Adds a follow-up with 3 input and 4 output tokens to the record saved above.
        before.addFollowUpQuestion(id, "追问", "追问的回答", "Claude Sonnet 4", 3, 4);

        // A new process reads divination_history.json again.
        Field instance = HistoryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this, getInstance would return the same manager and its in-memory records, and
        // the file would never be read.
        instance.set(null, null);
        DivinationHistory after = HistoryManager.getInstance(context()).findHistoryById(id);

        assertNotNull(after);
        assertEquals("回答\n第二行", after.getInitialAnswer());
        assertEquals(1, after.getFollowUpQuestions().size());
        FollowUpQuestion followUp = after.getFollowUpQuestions().get(0);
        assertEquals("追问的回答", followUp.getAnswer());
        assertNotNull(followUp.getCreateTime());
        // 37 is 10 + 20 from the reading plus 3 + 4 from the follow-up.
        assertEquals(37, after.getTotalTokens());
    }

    @Test
    public void unreadableHistoryFileIsNotOverwrittenByTheNextSave() throws Exception {
        // The JSON array and object are never closed, so the file cannot be parsed.
        byte[] unreadable = "[{\"id\":\"1\",\"question\":\"问题\"".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(context().getFilesDir(), "divination_history.json").toPath(), unreadable);
        HistoryManager manager = HistoryManager.getInstance(context());
        // A file that cannot be parsed loads as an empty history.
        assertEquals(0, manager.getHistoryCount());
        manager.saveDivinationHistory("新问题", "1,1,1,1,1,1", "2025-03-01 14:05:09", "男", "{}", "回答", "AI");

        boolean kept = false;
        // Any file with the same bytes counts, so the test does not depend on what name the kept
        // copy has.
        for (File file : context().getFilesDir().listFiles()) {
            kept |= file.isFile() && Arrays.equals(unreadable, Files.readAllBytes(file.toPath()));
        }
        assertTrue(kept);
    }
}
