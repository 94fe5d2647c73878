/*
 * Wraps Material views with listeners, theme-derived colors, standard text appearances,
 * density-scaled padding and error or loading states, so that screens can apply one look through a
 * single object. The constructor builds one feedback helper and one animation helper from the same
 * context. The click, hover, focus, card and state methods all reuse those two helpers, and the
 * getters return them so callers can trigger the same effects directly. Colors are read from the
 * context's theme each time they are needed. Every public method returns early on a null view and
 * changes nothing.
 */
package crash.liuyao.ui;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import crash.liuyao.R;

/**
 * Material Design UI增强工具类
 * 
 * 提供增强UI交互与样式的工具方法
 * 主要功能：
 * 1. 增强按钮交互效果
 * 2. 增强文本输入框
 * 3. 增强卡片显示
 * 4. 标准化文本样式
 * 5. 标准化图标样式
 * 6. 增强无障碍支持
 * 
 * 使用示例：
 * <pre>
 * MaterialUIEnhancer enhancer = new MaterialUIEnhancer(context);
 * enhancer.enhanceButton(button);
 * enhancer.enhanceTextInput(textInputLayout, editText);
 * </pre>
 */
public class MaterialUIEnhancer {
    
    private Context context;
    /**
     * Created once per enhancer and shared by the button, input, card and state methods below;
     * getFeedbackHelper returns this same instance.
     */
    private MaterialFeedbackHelper feedbackHelper;
    private MaterialAnimationHelper animationHelper;
    
    /**
     * The context supplies theme colors, display density and resources, so its theme must resolve
     * the attributes read by getColorFromTheme.
     */
    public MaterialUIEnhancer(Context context) {
        this.context = context;
        this.feedbackHelper = new MaterialFeedbackHelper(context);
        this.animationHelper = new MaterialAnimationHelper(context);
    }
    
    // ========== 按钮增强方法 ==========
    
    /**
     * 增强Material按钮的交互效果
     * 添加点击反馈、悬停动画和内容描述
     * @param button 要增强的按钮
     */
    public void enhanceButton(MaterialButton button) {
        // The content description at the end of this method is built once from the text at call
        // time. A button reading 确定 gets 确定 按钮, and later text changes, such as the 加载中... set by
        // applyLoadingState, do not update it.
        if (button == null) return;
        
        // 添加点击反馈
        button.setOnClickListener(v -> {
            // A view holds one click listener, so this replaces any listener set earlier, and a
            // listener set later removes this feedback.
            feedbackHelper.provideButtonClickFeedback(button);
        });
        
        // 添加悬停效果
        button.setOnHoverListener((v, event) -> {
            // Returning false lets the button's default hover handling run after the animation,
            // which plays once as the pointer enters.
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                animationHelper.animateValueChange(button);
            }
            return false;
        });
        
        // 设置内容描述（无障碍支持）
        button.setContentDescription(button.getText() + " 按钮");
    }
    
    // ========== 输入框增强方法 ==========
    
    /**
     * 增强Material输入框的反馈效果
     * 添加焦点反馈，并在输入时清除错误状态
     * @param textInputLayout 输入框容器
     * @param editText 输入框
     */
    public void enhanceTextInput(TextInputLayout textInputLayout, EditText editText) {
        // Both views are required because the focus listener sits on the EditText while feedback
        // and error state live on the layout.
        if (textInputLayout == null || editText == null) return;
        
        // 添加焦点变化监听器
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            // setOnFocusChangeListener replaces any earlier focus listener, whereas the text
            // watcher below is added, so calling this method twice on the same pair registers two
            // watchers.
            feedbackHelper.provideTextInputFeedback(textInputLayout, hasFocus);
        });
        
        // 添加文本变化监听器
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 清除错误状态（用户开始输入时）
                if (textInputLayout.getError() != null) {
                    // Runs on any text change, including a programmatic setText, so an error shown
                    // by applyErrorState disappears on the next edit; the getError check skips the
                    // call when no error is shown.
                    textInputLayout.setError(null);
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    // ========== 卡片增强方法 ==========
    
    /**
     * 增强Material卡片的显示效果
     * 添加点击反馈和状态动画
     * @param card 要增强的卡片
     */
    public void enhanceCard(MaterialCardView card) {
        // As in enhanceButton, the card's existing click listener is replaced, and the state list
        // animator loaded at the end replaces any state animation the card had.
        if (card == null) return;
        
        // 添加点击反馈
        card.setOnClickListener(v -> {
            feedbackHelper.provideCardFeedback(card);
        });
        
        // 添加状态变化动画
        card.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.card_state_animator));
    }
    
    // ========== 文本样式增强方法 ==========
    
    /**
     * 标准化文本样式
     * 根据文本样式类型应用预定义样式
     * @param textView 要增强的文本视图
     * @param style 文本样式类型（HEADLINE/TITLE/BODY/CAPTION/TRADITIONAL/GOLDEN）
     */
    public void styleTextView(TextView textView, TextStyle style) {
        if (textView == null) return;
        
        // Switching on a null enum throws NullPointerException, so style must be non-null; the
        // guard above only covers the view.
        switch (style) {
            case HEADLINE:
                textView.setTextAppearance(R.style.TextAppearance_App_HeadlineMedium);
                // The color is set after the appearance so the theme's primary text color
                // overrides any color the appearance declares.
                textView.setTextColor(getColorFromTheme(android.R.attr.textColorPrimary));
                break;
                
            case TITLE:
                textView.setTextAppearance(R.style.TextAppearance_App_TitleMedium);
                textView.setTextColor(getColorFromTheme(android.R.attr.textColorPrimary));
                break;
                
            case BODY:
                textView.setTextAppearance(R.style.TextAppearance_App_BodyLarge);
                textView.setTextColor(getColorFromTheme(android.R.attr.textColorPrimary));
                break;
                
            case CAPTION:
                textView.setTextAppearance(R.style.TextAppearance_App_BodySmall);
                // CAPTION is the only case that uses textColorSecondary; HEADLINE, TITLE and BODY
                // use textColorPrimary.
                textView.setTextColor(getColorFromTheme(android.R.attr.textColorSecondary));
                break;
                
            // TRADITIONAL and GOLDEN set no color here, so the color from their appearance, or the
            // view's current color, stays in effect.
            case TRADITIONAL:
                textView.setTextAppearance(R.style.TextAppearance_App_Traditional);
                break;
                
            case GOLDEN:
                textView.setTextAppearance(R.style.TextAppearance_App_Golden);
                break;
        }
    }
    
    /**
     * 文本样式枚举
     */
    public enum TextStyle {
        HEADLINE,      // 标题样式
        TITLE,         // 副标题样式
        BODY,          // 正文样式
        CAPTION,       // 说明文字样式
        TRADITIONAL,   // 传统文化风格样式
        GOLDEN         // 金色强调样式
    }
    
    // ========== 图标样式增强方法 ==========
    
    /**
     * 标准化图标样式
     * 根据图标类型应用预定义颜色
     * @param imageView 要增强的图标视图
     * @param tint 图标颜色类型（PRIMARY/ON_SURFACE/ON_SURFACE_VARIANT/ERROR）
     */
    public void tintIcon(ImageView imageView, IconTint tint) {
        if (imageView == null) return;
        
        int colorAttr;
        // A null tint throws here as in styleTextView; the default branch is not reached by the
        // four current constants.
        switch (tint) {
            case PRIMARY:
                colorAttr = android.R.attr.colorPrimary;
                break;
            case ON_SURFACE:
                colorAttr = android.R.attr.textColorPrimary;
                break;
            case ON_SURFACE_VARIANT:
                colorAttr = android.R.attr.textColorSecondary;
                break;
            case ERROR:
                // ERROR resolves the theme's colorAccent attribute, so the error tint follows the
                // accent color.
                colorAttr = android.R.attr.colorAccent;
                break;
            default:
                colorAttr = android.R.attr.textColorPrimary;
                break;
        }
        
        // A single-color ColorStateList gives the icon the same tint in every state, pressed and
        // disabled included.
        imageView.setImageTintList(ColorStateList.valueOf(getColorFromTheme(colorAttr)));
    }
    
    /**
     * 图标颜色类型枚举
     */
    public enum IconTint {
        PRIMARY,           // 主色调
        ON_SURFACE,        // 表面色
        ON_SURFACE_VARIANT,// 表面变体色
        ERROR              // 错误色
    }
    
    // ========== 无障碍支持方法 ==========
    
    /**
     * 增强无障碍支持
     * 设置内容描述、重要性等
     * @param view 要增强的视图
     * @param contentDescription 内容描述（无障碍标签）
     */
    public void enhanceAccessibility(View view, String contentDescription) {
        // The description is set even when it is null, which clears any earlier one.
        if (view == null) return;
        
        // 设置内容描述
        view.setContentDescription(contentDescription);
        
        // 设置重要性
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        
        // 添加无障碍操作
        if (view instanceof MaterialButton) {
            // Only MaterialButtons get this delegate, which reports them as android.widget.Button
            // with a click action; it replaces any delegate already set on the view.
            view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    // super runs first so the default node info is filled in before the class name
                    // is overridden.
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.Button");
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                }
            });
        }
    }
    
    // ========== 状态管理方法 ==========
    
    /**
     * 应用加载状态
     * 禁用按钮并显示加载图标
     * @param button 按钮
     * @param isLoading 是否正在加载
     */
    public void applyLoadingState(MaterialButton button, boolean isLoading) {
        if (button == null) return;
        
        // Loading disables the button so it takes no further taps, swaps in the loading text and
        // icon, then starts the loading animation.
        if (isLoading) {
            button.setEnabled(false);
            button.setText("加载中...");
            button.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_loading));
            animationHelper.animateLoadingState(button, true);
        } else {
            // Leaving the loading state re-enables the button and removes the icon before the same
            // helper call runs with false.
            button.setEnabled(true);
            button.setIcon(null);
            animationHelper.animateLoadingState(button, false);
        }
    }
    
    /**
     * 应用错误状态
     * 显示错误信息并触发错误反馈
     * @param textInputLayout 输入框容器
     * @param errorMessage 错误信息
     */
    public void applyErrorState(TextInputLayout textInputLayout, String errorMessage) {
        if (textInputLayout == null) return;
        
        // A null errorMessage clears the shown error text but still plays the error feedback; the
        // watcher from enhanceTextInput removes this error on the next text change.
        textInputLayout.setError(errorMessage);
        feedbackHelper.provideErrorInputFeedback(textInputLayout);
    }
    
    /**
     * 应用成功状态
     * 触发成功反馈
     * @param textInputLayout 输入框容器
     */
    public void applySuccessState(TextInputLayout textInputLayout) {
        if (textInputLayout == null) return;
        
        // Clears any error left by applyErrorState before the success feedback plays, so the two
        // are not shown together.
        textInputLayout.setError(null);
        feedbackHelper.provideSuccessInputFeedback(textInputLayout);
    }
    
    // ========== 样式标准化方法 ==========
    
    /**
     * 应用标准间距
     * 根据间距类型应用预定义间距
     * @param view 视图
     * @param spacingType 间距类型（SMALL/MEDIUM/LARGE/EXTRA_LARGE）
     */
    public void applyStandardSpacing(View view, SpacingType spacingType) {
        if (view == null) return;
        
        int padding;
        // Each type maps to 8, 16, 24 or 32 dp, and the same value replaces the padding on all
        // four sides; for example, LARGE at density 2.0 gives 48 px per side. A null spacingType
        // throws in this switch.
        switch (spacingType) {
            case SMALL:
                padding = dpToPx(8);
                break;
            case MEDIUM:
                padding = dpToPx(16);
                break;
            case LARGE:
                padding = dpToPx(24);
                break;
            case EXTRA_LARGE:
                padding = dpToPx(32);
                break;
            default:
                padding = dpToPx(16);
                break;
        }
        
        view.setPadding(padding, padding, padding, padding);
    }
    
    /**
     * 间距类型枚举
     */
    public enum SpacingType {
        SMALL,        // 小间距（8dp）
        MEDIUM,       // 中间距（16dp）
        LARGE,        // 大间距（24dp）
        EXTRA_LARGE   // 超大间距（32dp）
    }
    
    // ========== 工具方法 ==========
    
    private int getColorFromTheme(int attrId) {
        // Resolves the attribute through any references, then loads the color for the resource id
        // it points to and returns it as an ARGB int.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return ContextCompat.getColor(context, typedValue.resourceId);
    }
    
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 8 dp at density 1.33125 is 10.65 and becomes 11, whereas
        // UIUtil.dpToPx truncates the same value to 10.
        return Math.round(dp * density);
    }
    
    // ========== Getter方法 ==========
    
    public MaterialFeedbackHelper getFeedbackHelper() {
        // Returns the instance this enhancer itself uses.
        return feedbackHelper;
    }
    
    public MaterialAnimationHelper getAnimationHelper() {
        return animationHelper;
    }
}
