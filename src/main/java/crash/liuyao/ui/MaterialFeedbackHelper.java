/*
 * Gives user feedback through Snackbars styled with theme colors, Toasts, short vibrations and,
 * for buttons and inputs, animations from MaterialAnimationHelper. The vibrator service is fetched
 * once in the constructor and shared by the private vibrate methods. Each of those does nothing
 * when the service is missing or the device has no vibrator, and otherwise picks the API 26+
 * VibrationEffect call or the older array call. Success, error, warning, info and divination
 * messages each pair a Snackbar color scheme and duration with one vibration; loading messages
 * show a Snackbar with no vibration.
 */
package crash.liuyao.ui;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import crash.liuyao.R;

/**
 * Material Design 反馈助手
 * 提供统一的用户反馈方式：Snackbar、Toast、震动等
 */
public class MaterialFeedbackHelper {
    
    private Context context;
    /**
     * May be null if the service is not available; each use checks it first.
     */
    private Vibrator vibrator;
    
    public MaterialFeedbackHelper(Context context) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    /**
     * 显示成功消息
     * @param parentView 父视图
     * @param message 消息内容
     */
    public void showSuccessFeedback(View parentView, String message) {
        // parentView must be in a view hierarchy, since Snackbar.make looks through its ancestors
        // for a container to show in.
        Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT)
            .setBackgroundTint(context.getColor(R.color.md_theme_light_primaryContainer))
            .setTextColor(context.getColor(R.color.md_theme_light_onPrimaryContainer))
            .setActionTextColor(context.getColor(R.color.md_theme_light_primary))
            .show();
        
        // 成功时的震动反馈
        vibrateSuccess();
    }
    
    /**
     * 显示错误消息
     * @param parentView 父视图
     * @param message 消息内容
     */
    public void showErrorFeedback(View parentView, String message) {
        // Shown for LENGTH_LONG with an action button whose click only vibrates; tapping an action
        // also closes the Snackbar.
        Snackbar.make(parentView, message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(context.getColor(R.color.md_theme_light_errorContainer))
            .setTextColor(context.getColor(R.color.md_theme_light_onErrorContainer))
            .setActionTextColor(context.getColor(R.color.md_theme_light_error))
            .setAction("重试", v -> {
                // 点击时仅做震动反馈
                vibrateClick();
            })
            .show();
        
        // 错误时的震动反馈
        vibrateError();
    }
    
    /**
     * 显示警告消息
     * @param parentView 父视图
     * @param message 消息内容
     */
    public void showWarningFeedback(View parentView, String message) {
        Snackbar.make(parentView, message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(context.getColor(R.color.traditional_red_light))
            .setTextColor(context.getColor(R.color.traditional_red))
            .show();
        
        // 警告时的震动反馈
        vibrateWarning();
    }
    
    /**
     * 显示信息消息
     * @param parentView 父视图
     * @param message 消息内容
     */
    public void showInfoFeedback(View parentView, String message) {
        Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT)
            .setBackgroundTint(context.getColor(R.color.md_theme_light_tertiaryContainer))
            .setTextColor(context.getColor(R.color.md_theme_light_onTertiaryContainer))
            .show();
        
        // 信息时的轻微震动
        vibrateClick();
    }
    
    /**
     * 显示加载消息
     * @param parentView 父视图
     * @param message 消息内容
     */
    public void showLoadingFeedback(View parentView, String message) {
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed or replaced, and the Snackbar
        // object is not returned to the caller.
        Snackbar.make(parentView, message, Snackbar.LENGTH_INDEFINITE)
            .setBackgroundTint(context.getColor(R.color.md_theme_light_surfaceVariant))
            .setTextColor(context.getColor(R.color.md_theme_light_onSurfaceVariant))
            .show();
    }
    
    /**
     * 显示占卜结果反馈
     * @param parentView 父视图
     * @param message 消息内容
     */
    public void showDivinationFeedback(View parentView, String message) {
        Snackbar.make(parentView, message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(context.getColor(R.color.divination_gold_light))
            .setTextColor(context.getColor(R.color.divination_gold))
            .setActionTextColor(context.getColor(R.color.traditional_red))
            .show();
        
        // 使用成功震动模式
        vibrateSuccess();
    }
    
    /**
     * 显示按钮点击反馈
     * @param button 按钮视图
     */
    public void provideButtonClickFeedback(View button) {
        // 震动反馈
        vibrateClick();
        
        // 视觉反馈
        MaterialAnimationHelper animationHelper = new MaterialAnimationHelper(context);
        animationHelper.animateButtonPress(button);
    }
    
    /**
     * 提供文本输入反馈
     * @param inputLayout 输入框布局
     * @param isFocused 是否获得焦点
     */
    public void provideTextInputFeedback(View inputLayout, boolean isFocused) {
        // A new MaterialAnimationHelper is built on each call; it holds only the context, so
        // nothing carries over between calls.
        MaterialAnimationHelper animationHelper = new MaterialAnimationHelper(context);
        
        // Vibrates only on gaining focus; losing focus just scales the layout back to normal size.
        if (isFocused) {
            animationHelper.animateTextInputFocus(inputLayout);
            vibrateClick();
        } else {
            animationHelper.animateTextInputBlur(inputLayout);
        }
    }
    
    /**
     * 提供错误输入反馈
     * @param inputLayout 输入框布局
     */
    public void provideErrorInputFeedback(View inputLayout) {
        MaterialAnimationHelper animationHelper = new MaterialAnimationHelper(context);
        animationHelper.animateErrorState(inputLayout);
        vibrateError();
    }
    
    /**
     * 提供成功输入反馈
     * @param inputLayout 输入框布局
     */
    public void provideSuccessInputFeedback(View inputLayout) {
        MaterialAnimationHelper animationHelper = new MaterialAnimationHelper(context);
        animationHelper.animateSuccessState(inputLayout);
        vibrateSuccess();
    }
    
    /**
     * 提供卡片操作反馈
     * @param card 卡片视图
     */
    public void provideCardFeedback(View card) {
        // 震动反馈
        vibrateClick();
        
        // 视觉反馈
        card.animate()
            .scaleX(0.98f)
            .scaleY(0.98f)
            .setDuration(100)
            .withEndAction(() -> {
                // Runs when the 100 ms shrink to 0.98 ends and restores full size in another 100
                // ms; unlike animateButtonPress there is no ripple.
                card.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
    }
    
    /**
     * 提供导航反馈
     */
    public void provideNavigationFeedback() {
        vibrateClick();
    }
    
    /**
     * 显示Toast消息
     * @param message 消息内容
     */
    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 显示Toast消息（资源ID）
     * @param messageResId 消息资源ID
     */
    public void showToast(int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 点击震动反馈
     */
    private void vibrateClick() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // VibrationEffect exists from API 26 (O); older devices take the duration in
            // milliseconds directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }
        }
    }
    
    /**
     * 成功震动反馈
     */
    private void vibrateSuccess() {
        if (vibrator != null && vibrator.hasVibrator()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The pattern alternates wait and vibrate times in ms, starting with a wait: no
                // wait, buzz 100, pause 50, buzz 100, 250 ms in all; -1 means play once without
                // repeating.
                long[] pattern = {0, 100, 50, 100};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                long[] pattern = {0, 100, 50, 100};
                vibrator.vibrate(pattern, -1);
            }
        }
    }
    
    /**
     * 错误震动反馈
     */
    private void vibrateError() {
        if (vibrator != null && vibrator.hasVibrator()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Three 200 ms buzzes separated by 100 ms pauses, 800 ms in all, longer than the
                // success pattern.
                long[] pattern = {0, 200, 100, 200, 100, 200};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                long[] pattern = {0, 200, 100, 200, 100, 200};
                vibrator.vibrate(pattern, -1);
            }
        }
    }
    
    /**
     * 警告震动反馈
     */
    private void vibrateWarning() {
        if (vibrator != null && vibrator.hasVibrator()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Two 150 ms buzzes with a 75 ms gap, 375 ms in all, between the success and error
                // patterns in length.
                long[] pattern = {0, 150, 75, 150};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                long[] pattern = {0, 150, 75, 150};
                vibrator.vibrate(pattern, -1);
            }
        }
    }
    
    /**
     * 检查是否支持震动反馈
     * @return 是否支持震动
     */
    public boolean isHapticFeedbackAvailable() {
        // Uses the same check as the vibrate methods, so false means the feedback methods skip
        // vibration but still show their messages and animations.
        return vibrator != null && vibrator.hasVibrator();
    }
}
