/*
 * Shows divination history records as cards in a RecyclerView, binding question, relative time,
 * yao numbers and a preview of up to 50 characters. The adapter owns its backing list. updateData
 * and clearWithAnimation replace the whole list with a full refresh, while addItemWithAnimation
 * and removeItemWithAnimation change one row and notify only that row. The click listener,
 * feedback helper and animation helper are optional and set through setters. Each is checked for
 * null where it is used, so the adapter runs without any of them.
 */
package crash.liuyao.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import crash.liuyao.R;
import crash.liuyao.history.DivinationHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 现代化历史记录适配器
 * 使用Material Design卡片展示占卜历史
 */
public class ModernHistoryAdapter extends RecyclerView.Adapter<ModernHistoryAdapter.ViewHolder> {
    
    /**
     * Owned by the adapter: updateData copies entries in rather than keeping the caller's list,
     * and getData hands out this same list.
     */
    private List<DivinationHistory> historyList = new ArrayList<>();
    private OnHistoryItemClickListener clickListener;
    private MaterialFeedbackHelper feedbackHelper;
    private MaterialAnimationHelper animationHelper;
    
    public interface OnHistoryItemClickListener {
        void onHistoryItemClick(DivinationHistory item, int position);
        /**
         * Both callbacks receive the item captured at bind time along with the holder's current
         * adapter position.
         */
        void onHistoryItemLongClick(DivinationHistory item, int position);
    }
    
    public void setOnHistoryItemClickListener(OnHistoryItemClickListener listener) {
        this.clickListener = listener;
    }
    
    public void setFeedbackHelper(MaterialFeedbackHelper feedbackHelper) {
        this.feedbackHelper = feedbackHelper;
    }
    
    public void setAnimationHelper(MaterialAnimationHelper animationHelper) {
        this.animationHelper = animationHelper;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // still passed so the layout's params are honoured.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_modern_history, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Listeners are set again on every bind, so a recycled holder never keeps the previous
        // item's callbacks.
        DivinationHistory item = historyList.get(position);
        if (item == null) return;
        
        // 绑定数据
        holder.textQuestion.setText(item.getQuestion());
        holder.textTime.setText(formatTime(item.getCreateTime().getTime()));
        holder.textYao.setText(item.getYaoNumbers());
        
        // 设置结果预览（截取前50个字符）
        String result = item.getInitialAnswer();
        // length counts UTF-16 units. A 120-unit answer shows its first 50 plus "...", 53 in all,
        // and a null answer leaves the preview empty.
        if (result != null && result.length() > 50) {
            holder.textPreview.setText(result.substring(0, 50) + "...");
        } else {
            holder.textPreview.setText(result);
        }
        
        // 设置点击事件
        holder.cardView.setOnClickListener(v -> {
            // 添加点击反馈
            if (feedbackHelper != null) {
                feedbackHelper.provideCardFeedback(holder.cardView);
            }
            
            if (clickListener != null) {
                clickListener.onHistoryItemClick(item, holder.getAdapterPosition());
            }
        });
        
        // 设置长按事件
        holder.cardView.setOnLongClickListener(v -> {
            // 添加长按反馈
            if (feedbackHelper != null) {
                feedbackHelper.provideCardFeedback(holder.cardView);
            }
            
            if (clickListener != null) {
                clickListener.onHistoryItemLongClick(item, holder.getAdapterPosition());
            }
            // Returning true consumes the long press, so a normal click is not delivered after it.
            return true;
        });
        
        // 添加进入动画（仅前5项）
        if (animationHelper != null && position < 5) {
            // This runs on every bind, so rows 0 to 4 replay the entry animation whenever they are
            // bound again, for example after scrolling back to the top.
            animationHelper.animateCardAppearance(holder.cardView);
        }
    }
    
    @Override
    public int getItemCount() {
        return historyList.size();
    }
    
    /**
     * 格式化时间显示
     * @param timestamp 时间戳
     * @return 格式化后的时间字符串
     */
    private String formatTime(long timestamp) {
        Date date = new Date(timestamp);
        // 按日历日划分：从今天的最后一刻往前算，昨晚的记录不会算作今天
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        endOfToday.set(Calendar.SECOND, 59);
        endOfToday.set(Calendar.MILLISECOND, 999);
        // Differences are measured to the last millisecond of today, not to now. For example, a
        // record from yesterday at 22:00 is about 26 h before 23:59:59.999 and reads 昨天 22:00. A
        // timestamp later than today gives a negative diff and also falls into 今天.
        long diff = endOfToday.getTimeInMillis() - timestamp;
        
        // 今天
        if (diff < 24 * 60 * 60 * 1000) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return "今天 " + sdf.format(date);
        }
        
        // 昨天
        if (diff < 48 * 60 * 60 * 1000) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return "昨天 " + sdf.format(date);
        }
        
        // 本周
        if (diff < 7 * 24 * 60 * 60 * 1000) {
            // The 7-day limit of 604,800,000 ms fits in an int, so this int arithmetic does not
            // overflow; EEEE prints the full weekday name in the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE HH:mm", Locale.getDefault());
            return sdf.format(date);
        }
        
        // 其他
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        return sdf.format(date);
    }
    
    /**
     * 更新数据
     * @param newList 新的数据列表
     */
    public void updateData(List<DivinationHistory> newList) {
        // Clears and then copies, so later changes to newList do not reach the adapter;
        // notifyDataSetChanged rebinds every visible row.
        historyList.clear();
        historyList.addAll(newList);
        notifyDataSetChanged();
    }
    
    /**
     * 添加数据项并播放动画
     * @param item 新的数据项
     */
    public void addItemWithAnimation(DivinationHistory item) {
        historyList.add(0, item);
        // Inserting at index 0 shifts every item down; the click listeners read each row's
        // current position, so rows that are not rebound still report the right one.
        notifyItemInserted(0);
    }
    
    /**
     * 删除数据项并播放动画
     * @param position 要删除的位置
     */
    public void removeItemWithAnimation(int position) {
        // A position outside the list is ignored rather than throwing, and nothing is notified.
        if (position >= 0 && position < historyList.size()) {
            historyList.remove(position);
            notifyItemRemoved(position);
        }
    }
    
    /**
     * 清空数据
     */
    public void clearWithAnimation() {
        historyList.clear();
        notifyDataSetChanged();
    }
    
    /**
     * 获取数据列表
     * @return 数据列表
     */
    public List<DivinationHistory> getData() {
        // This is the live backing list: changing it directly skips the notify calls, so the rows
        // shown do not reflect the change until the adapter is notified.
        return historyList;
    }
    
    /**
     * ViewHolder类
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder here, so binding does no findViewById calls.
         */
        MaterialCardView cardView;
        TextView textQuestion;
        TextView textTime;
        TextView textYao;
        TextView textPreview;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardHistoryItem);
            textQuestion = itemView.findViewById(R.id.textHistoryQuestion);
            textTime = itemView.findViewById(R.id.textHistoryTime);
            textYao = itemView.findViewById(R.id.textHistoryYao);
            textPreview = itemView.findViewById(R.id.textHistoryPreview);
        }
    }
}
