/*
 * Shows the stored divination history in a list and lets the user open one record or pick several
 * to delete. onCreate builds the views, gives the adapter HistoryManager's list and shows it, then
 * asks the manager to sync from the server and reloads the list on success. A single isDeleteMode
 * flag, mirrored into the adapter, decides whether a tap opens details or toggles a checkbox, and
 * updateUI reads it to show either the selected count or the total count. Deletions go to the
 * server one key at a time, and the list is reloaded once every callback has come back.
 */
package crash.liuyao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.history.DivinationHistory;
import crash.liuyao.history.HistoryManager;

import java.util.List;

/**
 * 历史记录页面
 * 显示所有占卜历史记录，支持点击查看详情和多选删除
 *
 */
public class HistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerHistory;
    private TextView textHistoryCount;

    private ImageButton btnBack;
    private ImageButton btnDeleteMode;
    private ImageButton btnRefresh; // 从服务器刷新按钮
    private Button btnSelectAll; // 全选按钮

    private HistoryAdapter historyAdapter;
    private HistoryManager historyManager;

    private boolean isDeleteMode = false; // 是否为多选模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Order matters: initViews obtains historyManager, which setupRecyclerView reads to build
        // the adapter, and loadHistory needs that adapter to exist.
        initViews();
        setupRecyclerView();
        loadHistory();

        // 进入页面时主动从服务器同步最新历史记录
        syncFromServerOnStart();
    }

    private void initViews() {
        recyclerHistory = findViewById(R.id.recyclerHistory);
        textHistoryCount = findViewById(R.id.textHistoryCount);

        btnBack = findViewById(R.id.btnBack);
        btnDeleteMode = findViewById(R.id.btnDeleteMode);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnSelectAll = findViewById(R.id.btnSelectAll);

        historyManager = HistoryManager.getInstance(this);

        // 设置点击监听
        btnBack.setOnClickListener(v -> {
            if (isDeleteMode) {
                exitDeleteMode(); // 多选模式下返回，退出多选
            } else {
                finish();
            }
        });

        // 多选模式按钮点击
        btnDeleteMode.setOnClickListener(v -> toggleDeleteMode());

        // 刷新按钮点击 - 强制刷新历史记录
        btnRefresh.setOnClickListener(v -> refreshFromServer());

        // 全选按钮点击
        btnSelectAll.setOnClickListener(v -> toggleSelectAll());
    }

    private void setupRecyclerView() {
        // 添加点击监听器
        historyAdapter = new HistoryAdapter(historyManager.getAllHistory(), this::openHistoryItem);
        // Every checkbox change in the adapter lands here, so the header count and the select-all
        // label follow each tap.
        historyAdapter.setOnSelectionChangeListener(selectedCount -> updateUI());
        recyclerHistory.setLayoutManager(new LinearLayoutManager(this));
        recyclerHistory.setAdapter(historyAdapter);
    }

    private void loadHistory() {
        // 使用updateData方法，自动处理数据更新和通知
        historyAdapter.updateData(historyManager.getAllHistory());
        // Run after every reload because in normal mode the header shows the manager's count,
        // which can change without any selection change.
        updateUI();
    }

    private void openHistoryItem(DivinationHistory history) {
        // 非多选模式下，点击历史记录进入详情页面
        if (!isDeleteMode) {
            // Copies the record's fields into extras under these keys; renaming a key here needs
            // the same change wherever the extras are read.
            Intent intent = new Intent(this, DivinationResultActivity.class);
            intent.putExtra("historyId", history.getId());
            intent.putExtra("question", history.getQuestion());
            intent.putExtra("yaoNumbers", history.getYaoNumbers());
            intent.putExtra("time", history.getTime());
            intent.putExtra("gender", history.getGender());
            intent.putExtra("paipanJson", history.getPaipanJson());
            intent.putExtra("result", history.getInitialAnswer());
            intent.putExtra("modelUsed", history.getModelUsed());
            startActivity(intent);
        }
    }

    private void toggleDeleteMode() {
        // One button works in two steps: the first tap enters multi-select, the second deletes the
        // current selection.
        if (isDeleteMode) {
            // 当前是多选模式，点击后执行删除操作
            performDelete();
        } else {
            // 当前不是多选模式，点击后进入多选模式
            enterDeleteMode();
        }
    }

    private void enterDeleteMode() {
        isDeleteMode = true;
        historyAdapter.setDeleteMode(true);
        btnDeleteMode.setImageResource(R.drawable.ic_delete);
        btnSelectAll.setVisibility(View.VISIBLE); // 显示全选按钮
        btnSelectAll.setText("全选");
        updateUI();
    }

    private void exitDeleteMode() {
        isDeleteMode = false;
        historyAdapter.setDeleteMode(false);
        btnDeleteMode.setImageResource(R.drawable.ic_delete);
        btnSelectAll.setVisibility(View.GONE); // 隐藏全选按钮
        updateUI();
    }

    private void performDelete() {
        // getSelectedIds returns a copy, so this list is still intact after exitDeleteMode clears
        // the adapter's set inside the dialog callback; with nothing selected the screen stays in
        // multi-select.
        List<String> selectedIds = historyAdapter.getSelectedIds();
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "请选择要删除的历史记录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示确认对话框
        new AlertDialog.Builder(this, R.style.MaterialDialogStyle)
                .setTitle("确认删除")
                .setMessage("确定要删除选中的 " + selectedIds.size() + " 条历史记录吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    // 退出多选模式
                    exitDeleteMode();

                    // 显示正在删除的提示
                    Toast.makeText(this, "正在删除 " + selectedIds.size() + " 条记录...", Toast.LENGTH_SHORT).show();

                    // 从服务器删除每条历史记录
                    deleteHistoriesFromServer(selectedIds);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 切换全选/取消全选
     */
    private void toggleSelectAll() {
        // Toggle by current state: with 4 of 4 selected it clears; with 2 of 4, or none, it
        // selects all.
        if (historyAdapter.isAllSelected()) {
            historyAdapter.clearSelection();
        } else {
            historyAdapter.selectAll();
        }
        updateUI();
    }

    private void updateUI() {
        if (isDeleteMode) {
            // 多选模式下的UI更新
            int selectedCount = historyAdapter.getSelectedCount();
            // 更新顶部文字显示已选数量
            textHistoryCount.setText("已选择 " + selectedCount + " 条");

            // 更新全选按钮文字
            if (selectedCount == 0) {
                // An empty list also ends up here, because isAllSelected is false when there are
                // no records.
                btnSelectAll.setText("全选");
            } else if (historyAdapter.isAllSelected()) {
                btnSelectAll.setText("取消全选");
            } else {
                btnSelectAll.setText("全选");
            }
        } else {
            // 正常模式下的UI更新
            int count = historyManager.getHistoryCount();
            // Counts the manager's records, not the adapter's rows.
            textHistoryCount.setText(count + " 条");
        }
    }

    /**
     * 页面进入时默认从服务器同步一次最新历史记录
     */
    private void syncFromServerOnStart() {
        historyManager.refreshFromServer(new HistoryManager.HistoryRefreshCallback() {
            @Override
            public void onSuccess(int totalCount) {
                // Reloads from the manager rather than using totalCount, so the adapter can diff
                // against the fresh list.
                HistoryActivity.this.loadHistory();
            }

            @Override
            public void onError(String errorMessage) {
                // 启动时的同步错误，不提示用户
            }
        });
    }

    /**
     * 从服务器刷新历史记录
     */
    private void refreshFromServer() {
        // 刷新前重新读取服务器配置
        historyManager.reloadServerConfiguration();

        // The configuration is reloaded just above so this sync uses the current server settings.
        Toast.makeText(this, "正在从服务器同步历史记录...", Toast.LENGTH_SHORT).show();

        historyManager.refreshFromServer(new HistoryManager.HistoryRefreshCallback() {
            @Override
            public void onSuccess(int totalCount) {
                HistoryActivity.this.loadHistory();
                // totalCount comes from the manager's callback and is shown as reported.
                Toast.makeText(HistoryActivity.this, "同步完成，共 " + totalCount + " 条历史记录", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                // Unlike the sync on start, a failed manual refresh is reported to the user with
                // the manager's message.
                Toast.makeText(HistoryActivity.this, "同步失败: " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 从服务器删除多条历史记录
     */
    private void deleteHistoriesFromServer(List<String> sessionKeys) {
        // 使用数组持有计数器，避免内部类访问外部变量的限制
        final int[] remaining = {sessionKeys.size()};
        final int[] failed = {0};

        // One request per key; remaining counts outstanding callbacks, and whichever callback
        // brings it to zero shows the summary and reloads. Example: 3 keys with one failure show
        // 成功:2 失败:1, whether the last callback was a success or the error. Callers pass a
        // non-empty list, since with zero keys no callback would fire and nothing would be
        // reported or reloaded.
        for (String sessionKey : sessionKeys) {
            historyManager.deleteHistoryFromServer(sessionKey, new HistoryManager.HistoryDeleteCallback() {
                @Override
                public void onSuccess() {
                    remaining[0]--;

                    // 当所有删除任务完成后
                    if (remaining[0] == 0) {
                        // Zero failures at the last callback means every key succeeded.
                        if (failed[0] == 0) {
                            Toast.makeText(HistoryActivity.this, "成功删除 " + sessionKeys.size() + " 条记录", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(HistoryActivity.this, "删除完成，成功:" + (sessionKeys.size() - failed[0]) + " 失败:" + failed[0], Toast.LENGTH_LONG).show();
                        }
                        // 刷新列表
                        loadHistory();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    remaining[0]--;
                    failed[0]++;

                    // 当所有删除任务完成后
                    if (remaining[0] == 0) {
                        // All keys failed only when this is the last callback and every earlier
                        // one also failed; the text then shows this call's own error only, e.g.
                        // with 2 of 2 failing, just the second error.
                        if (failed[0] == sessionKeys.size()) {
                            Toast.makeText(HistoryActivity.this, "删除失败: " + errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(HistoryActivity.this, "删除完成，成功:" + (sessionKeys.size() - failed[0]) + " 失败:" + failed[0], Toast.LENGTH_LONG).show();
                        }
                        // 刷新列表
                        loadHistory();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and each time the screen comes back to the foreground, so settings
        // changed elsewhere and records added while away show up.
        super.onResume();
        // 每次返回页面时，重新读取最新的服务器配置
        historyManager.reloadServerConfiguration();
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
