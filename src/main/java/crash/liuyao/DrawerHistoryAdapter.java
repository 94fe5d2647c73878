/*
 * Shows a list of past divination records in a drawer, one row per record with its question, its
 * creation time as month/day and hours:minutes, and the model used. Data enters through the
 * constructor or updateData, which swaps in a whole list and redraws every row. A tap on a row
 * passes that row's record to the click listener. The listener and list are held as given, and the
 * list may be null until updateData replaces it.
 */
package crash.liuyao;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.history.DivinationHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawerHistoryAdapter extends RecyclerView.Adapter<DrawerHistoryAdapter.ViewHolder> {
    private List<DivinationHistory> historyList;
    private OnHistoryClickListener listener;
    /**
     * The pattern has no year and uses the device's default locale, so records from different
     * years with the same day and time render identically.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

    public interface OnHistoryClickListener {
        void onHistoryClick(DivinationHistory history);
    }

    public DrawerHistoryAdapter(List<DivinationHistory> historyList, OnHistoryClickListener listener) {
        this.historyList = historyList;
        this.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding a position past the end of the list, or before any list is set, leaves the
        // recycled row showing whatever it showed before.
        if (historyList == null || position >= historyList.size()) {
            return;
        }
        
        DivinationHistory history = historyList.get(position);
        if (history == null) {
            return;
        }
        
        // Each field falls back to a fixed placeholder when null, so a partly filled record still
        // binds without throwing.
        holder.textQuestion.setText(history.getQuestion() != null ? history.getQuestion() : "未知问题");
        holder.textTime.setText(history.getCreateTime() != null ? dateFormat.format(history.getCreateTime()) : "未知时间");
        holder.textModel.setText(history.getModelUsed() != null ? history.getModelUsed() : "未知模型");

        // The lambda captures this row's record, so a rebound holder gets a fresh listener
        // pointing at its new record.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHistoryClick(history);
            }
        });
    }

    @Override
    public int getItemCount() {
        return historyList != null ? historyList.size() : 0;
    }

    /**
     * 更新数据
     */
    public void updateData(List<DivinationHistory> newHistoryList) {
        // A null argument becomes an empty list, so getItemCount then reports zero rather than
        // relying on the null check.
        this.historyList = newHistoryList != null ? newHistoryList : new ArrayList<>();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textQuestion;
        TextView textTime;
        TextView textModel;

        ViewHolder(View itemView) {
            super(itemView);
            textQuestion = itemView.findViewById(R.id.textQuestion);
            textTime = itemView.findViewById(R.id.textTime);
            textModel = itemView.findViewById(R.id.textModel);
        }
    }
}
