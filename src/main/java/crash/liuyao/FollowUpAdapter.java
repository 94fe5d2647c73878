/*
 * Renders the follow-up question and answer thread for one reading and tracks how long each
 * pending answer takes. The caller drives it: updateData replaces the list, updateElapsedTime
 * pushes a running timer for a waiting row, and updateFinalElapsedTime records the final duration
 * once it ends. Both timing maps are keyed by row position rather than by item, so entries belong
 * to a slot in the list. Tapping a finished question reports its position to the edit listener,
 * and long-pressing the question or a finished answer copies it to the clipboard with a toast.
 */
package crash.liuyao;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.history.FollowUpQuestion;

import io.noties.markwon.Markwon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FollowUpAdapter extends RecyclerView.Adapter<FollowUpAdapter.ViewHolder> {
    private List<FollowUpQuestion> followUpList;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    private Context context;
    private OnQuestionEditListener editListener;
    private Markwon markwon;
    /**
     * Holds the last recorded duration per position and survives updateData for positions still
     * inside the new list.
     */
    private Map<Integer, String> finalElapsedTimeMap = new HashMap<>();
    // 存储每个位置当前显示的耗时（用于实时更新）
    private Map<Integer, String> currentElapsedTimeMap = new HashMap<>();

    public interface OnQuestionEditListener {
        void onQuestionEdit(int position, String question);
    }

    /**
     * One Markdown renderer is built per adapter and reused for every normal answer.
     */
    public FollowUpAdapter(List<FollowUpQuestion> followUpList, Context context) {
        this.followUpList = followUpList;
        this.context = context;
        this.markwon = Markwon.create(context);
    }
    
    public void setOnQuestionEditListener(OnQuestionEditListener listener) {
        this.editListener = listener;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_follow_up, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FollowUpQuestion followUp = followUpList.get(position);
        
        holder.textQuestion.setText(followUp.getQuestion());
        
        // 检查是否为错误信息
        boolean isError = followUp.getAnswer().startsWith("获取回复失败:") || 
                         followUp.getAnswer().startsWith("追问失败:") ||
                         followUp.getAnswer().startsWith("处理响应异常:") ||
                         followUp.getAnswer().startsWith("追问异常:");
        
        // An answer is treated as an error when it starts with one of four fixed prefixes; error
        // text is shown raw in red rather than parsed as Markdown, so a new error prefix must be
        // added here to be styled this way.
        if (isError) {
            // 错误信息特殊处理
            holder.textAnswer.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            holder.textAnswer.setText(followUp.getAnswer());
        } else {
            // 正常回复黑色显示
            holder.textAnswer.setTextColor(context.getResources().getColor(android.R.color.black));
            markwon.setMarkdown(holder.textAnswer, followUp.getAnswer());
        }
        
        String timeInfo = dateFormat.format(followUp.getCreateTime());
        // The model name is appended only when it is non-empty and not the placeholder values
        // "Unknown" or "Error", giving text such as the formatted time followed by " - " and the
        // model.
        if (followUp.getModelUsed() != null && !followUp.getModelUsed().isEmpty() && !followUp.getModelUsed().equals("Unknown") && !followUp.getModelUsed().equals("Error")) {
            timeInfo += " - " + followUp.getModelUsed();
        }
        holder.textTime.setText(timeInfo);
        
        // 检查是否在等待中，需要显示实时耗时
        boolean isWaiting = followUp.getAnswer().equals("正在思考中...");
        // A row counts as waiting only when the answer equals this exact placeholder string; while
        // waiting it shows the live timer, hides the edit hint, and blocks editing and copying of
        // the answer.
        if (isWaiting) {
            // 显示实时耗时
            holder.textElapsedTime.setVisibility(View.VISIBLE);
            // Until updateElapsedTime has stored a value for this position, the row shows the
            // generic waiting text.
            String currentElapsed = currentElapsedTimeMap.get(position);
            if (currentElapsed != null) {
                holder.textElapsedTime.setText(currentElapsed);
            } else {
                holder.textElapsedTime.setText("等待中...");
            }
            holder.textEditHint.setVisibility(View.GONE);
        } else {
            // 显示最终耗时
            String finalElapsedTime = finalElapsedTimeMap.get(position);
            // The duration line is hidden for finished rows that never received a final time.
            if (finalElapsedTime != null) {
                holder.textElapsedTime.setVisibility(View.VISIBLE);
                holder.textElapsedTime.setText(finalElapsedTime);
            } else {
                holder.textElapsedTime.setVisibility(View.GONE);
            }
            holder.textEditHint.setVisibility(View.VISIBLE);
            // 根据是否为错误信息设置不同的编辑提示
            if (isError) {
                holder.textEditHint.setText("点击重试");
                holder.textEditHint.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            } else {
                holder.textEditHint.setText("点击编辑");
                holder.textEditHint.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            }
        }
        
        // 点击重新编辑问题（等待中不允许编辑）
        holder.layoutQuestion.setOnClickListener(v -> {
            // The position passed on is the one from this bind.
            if (editListener != null && !isWaiting) {
                editListener.onQuestionEdit(position, followUp.getQuestion());
            }
        });
        
        // 长按复制问题内容
        holder.textQuestion.setOnLongClickListener(v -> {
            String questionText = followUp.getQuestion();
            copyToClipboard(questionText, "追问内容已复制");
            return true;
        });
        
        // 长按复制AI回复或错误信息（等待中不允许复制）
        holder.textAnswer.setOnLongClickListener(v -> {
            // The long press still returns true while waiting, so the event is consumed even
            // though nothing is copied.
            if (!isWaiting) {
                String answerText = followUp.getAnswer();
                if (isError) {
                    copyToClipboard(answerText, "错误信息已复制");
                } else {
                    copyToClipboard(answerText, "AI回复已复制");
                }
            }
            return true;
        });
    }

    
    @Override
    public int getItemCount() {
        return followUpList.size();
    }

    public void updateData(List<FollowUpQuestion> newList) {
        if (newList != null) {
            // The list is copied, so later changes to the caller's list are not seen until the
            // next updateData.
            this.followUpList = new ArrayList<>(newList);
            // 清除当前耗时，准备重新获取
            currentElapsedTimeMap.clear();
            // 清除耗时映射，因为可能发生了变化
            if (!finalElapsedTimeMap.isEmpty()) {
                // 移除超出范围的耗时记录
                Iterator<Integer> keyIterator = finalElapsedTimeMap.keySet().iterator();
                // Drops final durations whose position no longer exists; for example, shrinking
                // from 5 rows to 3 removes keys 3 and 4 and keeps 0 to 2 on the same slots.
                while (keyIterator.hasNext()) {
                    if (keyIterator.next() >= newList.size()) {
                        keyIterator.remove();
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 更新当前耗时（用于实时更新）
     * @param position 追问位置
     * @param elapsedTime 耗时字符串
     */
    public void updateElapsedTime(int position, String elapsedTime) {
        // Out-of-range positions are ignored, so a timer tick arriving after the list shrank does
        // nothing.
        if (position >= 0 && position < followUpList.size()) {
            currentElapsedTimeMap.put(position, elapsedTime);
            notifyItemChanged(position);
        }
    }
    
    /**
     * 更新最终耗时
     * @param position 追问位置
     * @param finalElapsedTime 最终耗时字符串
     */
    public void updateFinalElapsedTime(int position, String finalElapsedTime) {
        // Same range guard as the live timer; storing here lets the row keep its duration after it
        // stops waiting.
        if (position >= 0 && position < followUpList.size()) {
            finalElapsedTimeMap.put(position, finalElapsedTime);
            notifyItemChanged(position);
        }
    }
    
    /**
     * Uses the fixed clip label "text" and shows the given message as a short toast after setting
     * the primary clip.
     */
    private void copyToClipboard(String text, String successMessage) {
        ClipboardManager clipboard = (ClipboardManager) 
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textQuestion;
        TextView textAnswer;
        TextView textTime;
        TextView textElapsedTime;
        TextView textEditHint;
        View layoutQuestion;
        
        ViewHolder(View itemView) {
            super(itemView);
            textQuestion = itemView.findViewById(R.id.textQuestion);
            textAnswer = itemView.findViewById(R.id.textAnswer);
            textTime = itemView.findViewById(R.id.textTime);
            textElapsedTime = itemView.findViewById(R.id.textElapsedTime);
            textEditHint = itemView.findViewById(R.id.textEditHint);
            layoutQuestion = itemView.findViewById(R.id.layoutQuestion);
        }
    }
}
