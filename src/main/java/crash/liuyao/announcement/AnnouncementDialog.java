/*
 * Shows one announcement in a modal dialog whose buttons, cancelability and title style follow the
 * AnnouncementItem's flags. The constructor runs initDialog, setupViews and loadData in that
 * order: the layout must be set before views are looked up, and views must exist before data is
 * written into them. The close button, the "don't show again" button and any other dismissal all
 * lead to one listener callback, guarded by hasHandledCallback so the listener hears at most once.
 * Sizing fixes the window at 90% of screen width, then after the first layout caps the scroll area
 * so the dialog aims to fit within 80% of screen height.
 */
package crash.liuyao.announcement;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import crash.liuyao.R;

/**
 * 公告对话框
 * 宽度为屏幕的90%，内容超出最大高度时限制滚动区域高度
 */
public class AnnouncementDialog extends Dialog {
    /**
     * View references are filled in setupViews and stay null until then, so loadData and
     * adjustContentHeight rely on it having run.
     */
    private TextView tvTitle;
    private TextView tvType;
    private TextView tvContent;
    private ImageView ivTypeIcon;
    private MaterialButton btnDontShowAgain;
    private MaterialButton btnClose;
    private ScrollView scrollContent;

    private AnnouncementItem announcement;
    private AnnouncementDialogListener listener;
    private boolean hasHandledCallback = false; // 防止重复回调

    public AnnouncementDialog(Context context, AnnouncementItem announcement,
                             AnnouncementDialogListener listener) {
        super(context, R.style.CustomDialogStyle);
        this.announcement = announcement;
        this.listener = listener;

        // setupDialogSize, called inside initDialog, only registers a layout listener, so the
        // height check runs later, after setupViews has found scrollContent.
        initDialog();
        setupViews();
        loadData();
    }

    private void initDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_announcement, null);
        setContentView(view);

        // 设置对话框属性
        setCancelable(announcement.isCanClose());
        // When canClose is false, the back key and outside taps are ignored, and setupViews also
        // hides both buttons, leaving the user no control in this dialog to close it.
        setCanceledOnTouchOutside(announcement.isCanClose());

        // 设置对话框尺寸，通过监听布局变化来动态调整
        setupDialogSize();
    }

    private void setupViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvType = findViewById(R.id.tv_type);
        tvContent = findViewById(R.id.tv_content);
        ivTypeIcon = findViewById(R.id.iv_type_icon);
        btnDontShowAgain = findViewById(R.id.btn_dont_show_again);
        btnClose = findViewById(R.id.btn_close);
        scrollContent = findViewById(R.id.scroll_content);

        // 设置按钮点击事件
        btnClose.setOnClickListener(v -> {
            Log.d("AnnouncementDialog", "Close button clicked - hasHandledCallback: " + hasHandledCallback);
            // The flag is set before onClose and before dismiss(), so the dismiss listener that
            // dismiss() triggers sees it and skips onDismiss; the listener gets exactly one call.
            if (!hasHandledCallback && listener != null) {
                hasHandledCallback = true;
                Log.d("AnnouncementDialog", "Calling listener.onClose(false)");
                listener.onClose(false);
            }
            // dismiss runs even when listener is null or a callback was already sent.
            dismiss();
        });

        btnDontShowAgain.setOnClickListener(v -> {
            Log.d("AnnouncementDialog", "Don't show again button clicked - hasHandledCallback: " + hasHandledCallback);
            if (!hasHandledCallback && listener != null) {
                hasHandledCallback = true;
                Log.d("AnnouncementDialog", "Calling listener.onClose(true)");
                // This is the only path that reports dontShowAgain as true.
                listener.onClose(true);
            }
            dismiss();
        });

        // 根据公告属性显示/隐藏按钮
        if (!announcement.isCanClose()) {
            // 不可关闭的公告，隐藏两个按钮
            btnDontShowAgain.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
        } else if (announcement.isForceShow()) {
            // 强制显示的公告，隐藏"不再提示"按钮
            btnDontShowAgain.setVisibility(View.GONE);
            // forceShow only matters when canClose is true; it keeps the close button but removes
            // the permanent opt-out.
            btnClose.setVisibility(View.VISIBLE);
        } else {
            // 普通公告，显示两个按钮
            btnDontShowAgain.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        }

        // 添加对话框dismiss监听器，确保在通过返回键或外部点击关闭时也能调用回调
        setOnDismissListener(dialog -> {
            Log.d("AnnouncementDialog", "Dialog dismissed - hasHandledCallback: " + hasHandledCallback);
            // Reached with the flag still false only when the dialog closes without a button, such
            // as the back key or an outside tap, so onDismiss always receives false.
            if (!hasHandledCallback && listener != null) {
                hasHandledCallback = true;
                Log.d("AnnouncementDialog", "Calling listener.onDismiss(false)");
                listener.onDismiss(false);
            }
        });
    }

    private void loadData() {
        // 设置标题
        tvTitle.setText(announcement.getTitle());

        // 设置类型
        tvType.setText(announcement.getTypeDisplayName());
        setTypeIcon(announcement.getType());

        // 设置内容
        tvContent.setText(announcement.getContent());

        // 根据优先级设置标题样式
        if (announcement.isHighPriority()) {
            // setTextSize with a bare float is in sp; non-high-priority titles keep the layout's
            // size and style.
            tvTitle.setTextSize(22);
            tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        }
    }

    private void setTypeIcon(String type) {
        int iconRes;
        // default falls through into INFO, so any unknown type shows ic_info; ERROR maps to the
        // same drawable, so every type currently gets one icon, and a null type throws
        // NullPointerException.
        switch (type) {
            default:
            case "INFO":
                iconRes = R.drawable.ic_info;
                break;
            case "ERROR":
                iconRes = R.drawable.ic_info; // 与INFO使用相同图标
                break;
            
        }
        ivTypeIcon.setImageResource(iconRes);
    }

    
    
    /**
     * 设置对话框尺寸
     * 宽度为90%屏幕宽度，然后监听布局变化调整高度
     */
    private void setupDialogSize() {
        // Without a window neither the width nor the height limit is applied.
        if (getWindow() == null) return;

        // 获取屏幕宽度
        android.util.DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // 宽度设置为屏幕宽度的90%
        int dialogWidth = (int)(screenWidth * 0.9);
        // Example: on a 1080×2400 screen the width is (int)(1080×0.9)=972 and maxDialogHeight is
        // (int)(2400×0.8)=1920.
        int maxDialogHeight = (int)(screenHeight * 0.8); // 最大高度80%

        // 设置对话框大小
        getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 监听布局变化，动态调整高度
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself on the first callback makes the height check run once, after
                    // views have real sizes; later layout passes, including the one caused by
                    // setLayoutParams, do not repeat it.
                    getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                    adjustContentHeight(maxDialogHeight);
                }
            }
        );
    }

    /**
     * 动态调整内容区域高度
     */
    private void adjustContentHeight(int maxDialogHeight) {
        if (scrollContent == null) return;

        // 计算当前内容高度
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Height of the content root after layout, which includes the title, scroll area and
        // buttons.
        int currentHeight = rootView.getHeight();

        Log.d("AnnouncementDialog", "对话框尺寸检查: 当前高度=" + currentHeight + ", 最大允许=" + maxDialogHeight);

        // Only an over-tall dialog is changed; shorter content keeps its wrap_content height.
        if (currentHeight > maxDialogHeight) {
            // 获取标题和按钮的实际高度
            View titleLayout = findViewById(R.id.tv_title).getParent() != null ?
                (View) findViewById(R.id.tv_title).getParent() : null;
            // The title's parent is used as the header block; a missing header or button layout
            // counts as 0 height.
            View buttonLayout = findViewById(R.id.layout_buttons);

            int titleHeight = titleLayout != null ? titleLayout.getMeasuredHeight() : 0;
            int buttonHeight = buttonLayout != null ? buttonLayout.getMeasuredHeight() : 0;

            // 计算可用高度（考虑标题、按钮和padding）
            float density = getContext().getResources().getDisplayMetrics().density;
            int padding = (int)(48 * density); // 24dp * 2
            // The 48dp padding is subtracted twice. Example at density 3: padding 144px, so 1920 −
            // 200 title − 150 buttons − 288 gives 1282px.
            int availableContentHeight = maxDialogHeight - titleHeight - buttonHeight - padding * 2;

            // 确保最小高度
            int minContentHeight = Math.max(availableContentHeight, 200);

            // 设置ScrollView的固定高度
            ViewGroup.LayoutParams params = scrollContent.getLayoutParams();
            // The Math.max floor is 200 pixels, not dp, so when header and buttons leave less room
            // the scroll area stays 200px even if the dialog then exceeds the cap.
            params.height = minContentHeight;
            scrollContent.setLayoutParams(params);

            Log.d("AnnouncementDialog", "调整完成: 标题=" + titleHeight + ", 按钮=" + buttonHeight +
                    ", 内容区=" + minContentHeight + ", 内边距=" + padding);
        }
    }

    /**
     * 公告对话框监听器
     */
    public interface AnnouncementDialogListener {
        /**
         * Called from the two buttons, with true only from the "don't show again" button.
         */
        void onClose(boolean dontShowAgain);
        /**
         * Called for any other dismissal, always with false.
         */
        void onDismiss(boolean dontShowAgain);
    }

    /**
     * 显示公告对话框的便捷方法
     */
    public static void showAnnouncement(Context context, AnnouncementItem announcement,
                                       AnnouncementDialogListener listener) {
        // The constructor already inflates, binds and fills the views, so show is the only
        // remaining step.
        AnnouncementDialog dialog = new AnnouncementDialog(context, announcement, listener);
        dialog.show();
    }
}
