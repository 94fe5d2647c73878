/*
 * Binds history records to list rows and tracks which of them are selected for deletion. Each row
 * shows a title, the formatted creation time and the number of follow-ups; in multi-select mode it
 * also gets a checkbox whose changes update a set of record ids and are reported through
 * OnSelectionChangeListener. updateData swaps in a new list and uses DiffUtil so only changed rows
 * are rebound, while mode switches and select-all changes redraw every row. Item ids are hashes of
 * each record's id string, as setHasStableIds requires.
 */
package crash.liuyao;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.history.DivinationHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<DivinationHistory> historyList;
    /**
     * Minute precision, with the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private OnHistoryClickListener clickListener;
    private boolean isDeleteMode = false; // 是否为多选模式
    /**
     * Holds record ids rather than positions, so a selection stays with its record when rows move
     * or the list is diffed.
     */
    private Set<String> selectedIds = new HashSet<>(); // 选中的历史记录ID
    private OnSelectionChangeListener selectionChangeListener;

    public interface OnHistoryClickListener {
        void onHistoryClick(DivinationHistory history);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount);
    }

    public HistoryAdapter(List<DivinationHistory> historyList, OnHistoryClickListener clickListener) {
        this.historyList = historyList;
        this.clickListener = clickListener;
        // Requires getItemId to give the same value for the same record across updates, which
        // hashing its id string does.
        setHasStableIds(true); // 启用稳定ID，避免不必要的重绘
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DivinationHistory history = historyList.get(position);
        holder.textQuestion.setText(history.getDisplayTitle());
        holder.textTime.setText(dateFormat.format(history.getCreateTime()));

        // 显示追问次数
        int followUpCount = history.getFollowUpQuestions().size();
        holder.textFollowUpCount.setText("追问 " + followUpCount + " 次");

        // 多选模式下显示复选框
        if (isDeleteMode) {
            holder.checkboxSelect.setVisibility(View.VISIBLE);
            // 先清除之前的监听器避免重复触发
            holder.checkboxSelect.setOnCheckedChangeListener(null);
            holder.checkboxSelect.setChecked(selectedIds.contains(history.getId()));
            // 重新设置监听器
            holder.checkboxSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String historyId = history.getId();
                if (isChecked) {
                    selectedIds.add(historyId);
                } else {
                    selectedIds.remove(historyId);
                }
                if (selectionChangeListener != null) {
                    selectionChangeListener.onSelectionChanged(selectedIds.size());
                }
            });
            // 多选模式下整个item都可以点击
            holder.itemView.setOnClickListener(v -> {
                boolean currentChecked = holder.checkboxSelect.isChecked();
                holder.checkboxSelect.setChecked(!currentChecked);
            });
        } else {
            holder.checkboxSelect.setVisibility(View.GONE);
            // 清除复选框监听器
            holder.checkboxSelect.setOnCheckedChangeListener(null);
            // 正常模式下点击打开详情
            holder.itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onHistoryClick(history);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    @Override
    public long getItemId(int position) {
        // Equal id strings always give equal item ids.
        return historyList.get(position).getId().hashCode();
    }

    public void updateData(List<DivinationHistory> newList) {
        // 保存新列表的引用
        final List<DivinationHistory> finalNewList = newList != null ? newList : new ArrayList<>();
        final List<DivinationHistory> oldList = this.historyList;

        // The diff is computed against oldList first, and historyList is swapped before
        // dispatchUpdatesTo, because the rows rebound by the dispatch read the new list.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return finalNewList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows are matched by id alone; areContentsTheSame then decides whether a matched
                // row needs rebinding.
                return oldList.get(oldItemPosition).getId()
                        .equals(finalNewList.get(newItemPosition).getId());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Only what the row shows is compared (id, title, creation time, follow-up count),
                // so other changes to a record do not rebind its row.
                DivinationHistory oldItem = oldList.get(oldItemPosition);
                DivinationHistory newItem = finalNewList.get(newItemPosition);

                // 对象相同或关键字段一致即视为内容相同
                return oldItem.equals(newItem) ||
                       (oldItem.getId().equals(newItem.getId()) &&
                        oldItem.getDisplayTitle().equals(newItem.getDisplayTitle()) &&
                        oldItem.getCreateTime().equals(newItem.getCreateTime()) &&
                        oldItem.getFollowUpQuestions().size() == newItem.getFollowUpQuestions().size());
            }
        });

        // 更新列表引用
        this.historyList = finalNewList;

        // 使用DiffUtil更新UI
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * 设置多选模式
     */
    public void setDeleteMode(boolean deleteMode) {
        this.isDeleteMode = deleteMode;
        // Leaving multi-select drops the selection without calling the selection listener; the
        // activity refreshes its own UI after this call.
        if (!deleteMode) {
            selectedIds.clear();
        }
        // 全量刷新，保证状态一致性
        notifyDataSetChanged();
    }

    /**
     * 获取是否多选模式
     */
    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    /**
     * 获取选中的历史记录ID列表
     */
    public List<String> getSelectedIds() {
        // Returns a copy, so callers can keep it after the set is cleared.
        return new ArrayList<>(selectedIds);
    }

    /**
     * 获取已选中的数量
     */
    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * 设置选择变化监听器
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    /**
     * 全选所有历史记录
     */
    public void selectAll() {
        // Cleared first so the set holds exactly the current list's ids, dropping any kept from
        // earlier data.
        selectedIds.clear();
        for (DivinationHistory history : historyList) {
            selectedIds.add(history.getId());
        }
        // Every row rebinds to show its new checkbox state; the listener fires afterwards so it
        // reports the final count.
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionChanged(selectedIds.size());
        }
    }

    /**
     * 取消全选
     */
    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionChanged(selectedIds.size());
        }
    }

    /**
     * 检查是否全选
     */
    public boolean isAllSelected() {
        // Compares sizes only: 3 records with 3 selected ids gives true, and an empty list always
        // gives false.
        return !historyList.isEmpty() && selectedIds.size() == historyList.size();
    }

    /**
     * Looks up the row's views once so that onBindViewHolder can reuse them every time the row is
     * recycled.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textQuestion;
        TextView textTime;
        TextView textFollowUpCount;
        CheckBox checkboxSelect;

        ViewHolder(View itemView) {
            super(itemView);
            textQuestion = itemView.findViewById(R.id.textQuestion);
            textTime = itemView.findViewById(R.id.textTime);
            textFollowUpCount = itemView.findViewById(R.id.textFollowUpCount);
            checkboxSelect = itemView.findViewById(R.id.checkboxSelect);
        }
    }
}
