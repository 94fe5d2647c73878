/*
 * Gives an EditText a white rounded background with a 1dp colored stroke, a fixed hint color and
 * 14sp text, building a new drawable on each call.
 */
package crash.liuyao.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

public class EditTextStyleUtil {
    
    /**
     * 为EditText应用统一的样式
     */
    public static void applyEditTextStyle(EditText editText) {
        if (editText == null) return;
        
        Context context = editText.getContext();
        
        // 设置背景drawable
        GradientDrawable backgroundDrawable = createRoundedBackground(
            context,
            Color.WHITE,
            Color.parseColor("#33B476")
        );
        
        editText.setBackground(backgroundDrawable);
        
        // 设置提示文字颜色和文本大小
        editText.setHintTextColor(Color.parseColor("#AAAAAA"));
        
        editText.setTextSize(14);
    }
    
    private static GradientDrawable createRoundedBackground(Context context, int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // Corner radius and stroke width are converted from dp; on a screen of density 3.0 they
        // become 18 px and 3 px.
        drawable.setCornerRadius(dpToPx(context, 6));
        drawable.setStroke(dpToPx(context, 1), strokeColor);
        return drawable;
    }
    
    private static int dpToPx(Context context, float dp) {
        // Truncates rather than rounds, so 1dp at density 1.5 gives 1 px, not 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
