/*
 * Shows a dialog of six yao rows, where tapping a row opens a second dialog with four types, and
 * reports the choices as a space-separated number string. The main dialog is built once in the
 * constructor and reused by show, so earlier choices remain when it is shown again. The type
 * dialog is rebuilt on every tap. yaoValues holds each row as -1 for unset or 0 to 3. Confirm only
 * passes the string to the listener once all six rows are set.
 */
package crash.liuyao.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import crash.liuyao.R;

public class YaoSelectionDialog {
    private Context context;
    private AlertDialog dialog;
    private View dialogView;
    private OnYaoSelectionListener listener;
    /**
     * Index i corresponds to the views yao1 to yao6 in order; values 0 少阴, 1 少阳, 2 老阴 and 3 老阳 are
     * written by selectYaoType.
     */
    private int[] yaoValues = {-1, -1, -1, -1, -1, -1}; // -1表示未选择
    private View[] yaoViews = new View[6];
    private ImageView[] yaoSymbols = new ImageView[6];
    private TextView[] yaoTexts = new TextView[6];
    
    public interface OnYaoSelectionListener {
        void onYaoSelected(String yaoNumbers);
    }
    
    public YaoSelectionDialog(Context context, OnYaoSelectionListener listener) {
        this.context = context;
        this.listener = listener;
        // The dialog and all row views exist once construction finishes, so show can be called
        // right away.
        initDialog();
    }
    
    private void initDialog() {
        // 使用Material对话框样式
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialogStyle);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_yao_selection, null);
        builder.setView(dialogView);
        dialog = builder.create(); // 先创建dialog实例
        // The window background is set on the created dialog instance, since the builder does not
        // expose a window.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        
        // initViews must run first because setupClickListeners dereferences the arrays it fills.
        initViews();
        setupClickListeners();
    }
    
    private void initViews() {
        // 初始化爻视图
        yaoViews[0] = dialogView.findViewById(R.id.yao1);
        yaoViews[1] = dialogView.findViewById(R.id.yao2);
        yaoViews[2] = dialogView.findViewById(R.id.yao3);
        yaoViews[3] = dialogView.findViewById(R.id.yao4);
        yaoViews[4] = dialogView.findViewById(R.id.yao5);
        yaoViews[5] = dialogView.findViewById(R.id.yao6);
        
        // 初始化符号视图
        yaoSymbols[0] = dialogView.findViewById(R.id.yao1_symbol);
        yaoSymbols[1] = dialogView.findViewById(R.id.yao2_symbol);
        yaoSymbols[2] = dialogView.findViewById(R.id.yao3_symbol);
        yaoSymbols[3] = dialogView.findViewById(R.id.yao4_symbol);
        yaoSymbols[4] = dialogView.findViewById(R.id.yao5_symbol);
        yaoSymbols[5] = dialogView.findViewById(R.id.yao6_symbol);
        
        // 初始化文本视图
        yaoTexts[0] = dialogView.findViewById(R.id.yao1_text);
        yaoTexts[1] = dialogView.findViewById(R.id.yao2_text);
        yaoTexts[2] = dialogView.findViewById(R.id.yao3_text);
        yaoTexts[3] = dialogView.findViewById(R.id.yao4_text);
        yaoTexts[4] = dialogView.findViewById(R.id.yao5_text);
        yaoTexts[5] = dialogView.findViewById(R.id.yao6_text);
    }
    
    private void setupClickListeners() {
        // 爻点击事件
        for (int i = 0; i < 6; i++) {
            final int yaoIndex = i;
            // Both the row and its label open the type dialog; yaoIndex is copied into a final
            // local so each lambda keeps its own row.
            yaoViews[i].setOnClickListener(v -> showYaoTypeDialog(yaoIndex));
            yaoTexts[i].setOnClickListener(v -> showYaoTypeDialog(yaoIndex));
        }
        
        // 取消按钮
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancel);
        // Cancel only dismisses; yaoValues keep their state for the next show.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        
        // 确认按钮
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            // An incomplete selection keeps the dialog open and shows a toast; when complete, the
            // dialog closes even if no listener was given.
            if (isAllYaoSelected()) {
                String yaoNumbers = generateYaoNumbers();
                if (listener != null) {
                    listener.onYaoSelected(yaoNumbers);
                }
                dialog.dismiss();
            } else {
                Toast.makeText(context, "请选择所有六个爻", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void showYaoTypeDialog(int yaoIndex) {
        // 使用自定义布局
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialogStyle);
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View typeDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_yao_type_selection, null);
        builder.setView(typeDialogView);
        
        AlertDialog typeDialog = builder.create();
        typeDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        
        // 设置点击事件
        typeDialogView.findViewById(R.id.option_shaoyin).setOnClickListener(v -> {
            // Each option stores its value and closes the type dialog; choosing again for the same
            // row overwrites the earlier value.
            selectYaoType(yaoIndex, 0, "少阴");
            typeDialog.dismiss();
        });
        
        typeDialogView.findViewById(R.id.option_shaoyang).setOnClickListener(v -> {
            selectYaoType(yaoIndex, 1, "少阳");
            typeDialog.dismiss();
        });
        
        typeDialogView.findViewById(R.id.option_laoyin).setOnClickListener(v -> {
            selectYaoType(yaoIndex, 2, "老阴");
            typeDialog.dismiss();
        });
        
        typeDialogView.findViewById(R.id.option_laoyang).setOnClickListener(v -> {
            selectYaoType(yaoIndex, 3, "老阳");
            typeDialog.dismiss();
        });
        
        typeDialog.show();
    }
    
    private void selectYaoType(int yaoIndex, int value, String typeName) {
        yaoValues[yaoIndex] = value;
        
        // 更新视觉效果
        switch (value) {
            case 0: // 少阴
                yaoViews[yaoIndex].setBackgroundResource(R.drawable.yao_shaoyin);
                yaoSymbols[yaoIndex].setVisibility(View.GONE);
                break;
            case 1: // 少阳
                yaoViews[yaoIndex].setBackgroundResource(R.drawable.yao_shaoyang);
                yaoSymbols[yaoIndex].setVisibility(View.GONE);
                break;
            case 2: // 老阴
                // 老阴 reuses the 少阴 background with an X symbol and 老阳 reuses the 少阳 background
                // with an O symbol; the 少 types hide the symbol, which clears one left by an
                // earlier 老 choice.
                yaoViews[yaoIndex].setBackgroundResource(R.drawable.yao_shaoyin);
                yaoSymbols[yaoIndex].setImageResource(R.drawable.symbol_x);
                yaoSymbols[yaoIndex].setVisibility(View.VISIBLE);
                break;
            case 3: // 老阳
                yaoViews[yaoIndex].setBackgroundResource(R.drawable.yao_shaoyang);
                yaoSymbols[yaoIndex].setImageResource(R.drawable.symbol_o);
                yaoSymbols[yaoIndex].setVisibility(View.VISIBLE);
                break;
        }
        
        yaoTexts[yaoIndex].setText(typeName);
    }
    
    private boolean isAllYaoSelected() {
        for (int value : yaoValues) {
            // A single -1 in any row means the selection is incomplete.
            if (value == -1) {
                return false;
            }
        }
        return true;
    }
    
    private String generateYaoNumbers() {
        StringBuilder sb = new StringBuilder();
        // 按索引从5到0的顺序输出，以空格分隔
        for (int i = 5; i >= 0; i--) {
            sb.append(yaoValues[i]);
            if (i > 0) sb.append(" ");
        }
        return sb.toString();
    }
    
    public void show() {
        // Shows the same dialog instance each time, keeping its current selections.
        dialog.show();
    }
}
