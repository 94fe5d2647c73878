/*
 * Shows a modal prompt for one available update and carries it through to a download or a web
 * page. The constructor runs three steps in order: it inflates the layout, binds the views and
 * fills them from the UpdateItem. Both action buttons go through startUpdate. That method either
 * hands the item to a DownloadManager and shows progress in the dialog, or passes the download URL
 * to DownloadManager.openWebPage. The button path, the back key and the download callbacks share
 * the isDownloading flag. A forced update hides the row with the later button and makes the dialog
 * impossible to cancel.
 */
package crash.liuyao.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import crash.liuyao.R;

import java.io.File;

/**
 * 更新提示对话框
 * 显示应用更新信息，支持取消、更新、强制更新等操作
 */
public class UpdateDialog extends Dialog {
    
    /**
     * Callbacks for the owner of the dialog. In this class, onUpdateCancelled is called from the
     * later button and onUpdateStarted before each accepted start. The listener may be null.
     */
    public interface UpdateDialogListener {
        void onVersionSkipped();
        void onUpdateCancelled();
        void onUpdateStarted();
    }
    
    private final UpdateItem updateItem;
    private final UpdateManager updateManager;
    private final DownloadManager downloadManager;
    private final UpdateDialogListener listener;
    
    // UI组件
    private TextView tvCurrentVersion;
    private TextView tvNewVersion;
    private TextView tvFileSize;
    private TextView tvUpdateContent;
    private TextView tvUpdateType;
    private TextView tvDownloadStatus;
    private TextView tvDownloadPercent;
    private ProgressBar progressDownload;
    private LinearLayout llFileSize;
    private LinearLayout llDownloadProgress;
    private LinearLayout llActionButtons;
    private LinearLayout llForceUpdateButton;
    private Button btnLater;
    private Button btnUpdate;
    private Button btnForceUpdate;
    
    /**
     * Set in startDownload and cleared in the success and error callbacks. While it is true,
     * startUpdate returns early and the back key is ignored.
     */
    private boolean isDownloading = false;
    // The download callbacks arrive on the download thread; they update the views through this.
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Builds its own DownloadManager from the given context. In this class, updateManager is used
     * only to read the installed version name.
     */
    public UpdateDialog(Context context, UpdateItem updateItem, 
                       UpdateManager updateManager, UpdateDialogListener listener) {
        super(context, R.style.CustomDialogStyle);
        this.updateItem = updateItem;
        this.updateManager = updateManager;
        this.downloadManager = new DownloadManager(context);
        this.listener = listener;

        // The order matters: initDialog must set the content view before setupViews finds views in
        // it, and loadData writes into the views that setupViews found.
        initDialog();
        setupViews();
        loadData();
    }
    
    private void initDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_update, null);
        setContentView(view);

        // 强制更新时不允许取消
        setCancelable(!updateItem.isForceUpdate());
        setCanceledOnTouchOutside(!updateItem.isForceUpdate());

        // 调整窗口大小：宽度为屏幕的90%，高度自适应
        if (getWindow() != null) {
            // The width is 90% of the display width in pixels. For example, a 1080-pixel-wide
            // screen gives (int)(1080 * 0.9) = 972. The call is skipped when the dialog has no
            // window.
            getWindow().setLayout((int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.9),
                                LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
    
    private void setupViews() {
        // 初始化视图
        tvCurrentVersion = findViewById(R.id.tv_current_version);
        tvNewVersion = findViewById(R.id.tv_new_version);
        tvFileSize = findViewById(R.id.tv_file_size);
        tvUpdateContent = findViewById(R.id.tv_update_content);
        tvUpdateType = findViewById(R.id.tv_update_type);
        tvDownloadStatus = findViewById(R.id.tv_download_status);
        tvDownloadPercent = findViewById(R.id.tv_download_percent);
        progressDownload = findViewById(R.id.progress_download);
        llFileSize = findViewById(R.id.ll_file_size);
        llDownloadProgress = findViewById(R.id.ll_download_progress);
        llActionButtons = findViewById(R.id.ll_action_buttons);
        llForceUpdateButton = findViewById(R.id.ll_force_update_button);
        btnLater = findViewById(R.id.btn_later);
        btnUpdate = findViewById(R.id.btn_update);
        btnForceUpdate = findViewById(R.id.btn_force_update);

        // 设置按钮监听器
        setupButtonListeners();

        // 根据是否强制更新显示不同的按钮布局
        if (updateItem.isForceUpdate()) {
            llActionButtons.setVisibility(android.view.View.GONE);
            llForceUpdateButton.setVisibility(android.view.View.VISIBLE);
        } else {
            llActionButtons.setVisibility(android.view.View.VISIBLE);
            llForceUpdateButton.setVisibility(android.view.View.GONE);
        }
    }
    
    private void setupButtonListeners() {
        // 稍后更新
        btnLater.setOnClickListener(v -> {
            // The later button reports a cancel before dismissing. Closing with the back key or an
            // outside touch does not call the listener.
            if (listener != null) {
                listener.onUpdateCancelled();
            }
            dismiss();
        });
        
        // 立即更新
        btnUpdate.setOnClickListener(v -> startUpdate());
        
        // 强制更新按钮
        btnForceUpdate.setOnClickListener(v -> startUpdate());
    }
    
    private void loadData() {
        // 设置版本信息
        tvCurrentVersion.setText(updateManager.getCurrentVersionName());
        tvNewVersion.setText(updateItem.getVersionName());
        tvUpdateType.setText(updateItem.getUpdateTypeText());
        
        // 设置文件大小
        if (updateItem.isDirectDownload() && updateItem.getFileSize() > 0) {
            // The size row shows only for direct downloads with a positive size. Web-page updates,
            // and a size of 0 (the parser's default when fileSize is absent), hide it.
            tvFileSize.setText(updateItem.getFormattedFileSize());
            llFileSize.setVisibility(android.view.View.VISIBLE);
        } else {
            llFileSize.setVisibility(android.view.View.GONE);
        }
        
        // 设置更新内容
        tvUpdateContent.setText(updateItem.getDescription());
    }
    
    private void startUpdate() {
        if (isDownloading) {
            return;
        }
        
        // The listener is told before either path runs, so its work, such as clearing old files,
        // happens before the download or the web page. A repeated tap during a download returns
        // above without notifying it.
        if (listener != null) {
            listener.onUpdateStarted();
        }
        
        if (updateItem.isDirectDownload()) {
            // 直接下载并安装
            startDownload();
        } else {
            // 打开网页下载
            openWebPage();
        }
    }
    
    private void startDownload() {
        // Enters the download state: the progress row appears and all three buttons stay disabled
        // until the error callback enables them again.
        isDownloading = true;
        llDownloadProgress.setVisibility(android.view.View.VISIBLE);
        setButtonsEnabled(false);
        
        tvDownloadStatus.setText("正在下载 " + updateItem.getVersionName() + "...");
        
        downloadManager.downloadApk(updateItem, new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                uiHandler.post(() -> {
                        progressDownload.setProgress(progress);
                        tvDownloadPercent.setText(progress + "%");
                });
            }
            
            @Override
            public void onSuccess(File apkFile) {
                uiHandler.post(() -> {
                        // The flag is cleared before installing. After a failed install, the call
                        // to onError restores the buttons, so the user can start again.
                        isDownloading = false;
                        tvDownloadStatus.setText("下载完成，准备安装...");
                        
                        // 安装APK
                        try {
                            // A successful install call closes the dialog. Any exception goes to
                            // this listener's onError, which posts again to hide the progress row,
                            // enable the buttons and show the message in a toast.
                            downloadManager.installApk(apkFile);
                            dismiss();
                        } catch (Exception e) {
                            onError("安装失败: " + e.getMessage());
                        }
                });
            }
            
            @Override
            public void onError(String error) {
                uiHandler.post(() -> {
                        isDownloading = false;
                        llDownloadProgress.setVisibility(android.view.View.GONE);
                        setButtonsEnabled(true);
                        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    private void openWebPage() {
        try {
            // If handing off the URL throws, the dialog stays open and the exception message is
            // shown in a toast. Otherwise the dialog closes.
            downloadManager.openWebPage(updateItem.getDownloadUrl());
            dismiss();
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setButtonsEnabled(boolean enabled) {
        btnLater.setEnabled(enabled);
        btnUpdate.setEnabled(enabled);
        btnForceUpdate.setEnabled(enabled);
    }
    
    @Override
    public void onBackPressed() {
        // 强制更新或下载中时不允许返回
        if (!updateItem.isForceUpdate() && !isDownloading) {
            // Back closes the dialog only when the update is optional and no download is running.
            // Otherwise the key press is swallowed.
            super.onBackPressed();
        }
    }
    
    /**
     * 显示更新对话框
     */
    public static void showUpdate(Context context, UpdateItem updateItem, 
                                 UpdateManager updateManager, UpdateDialogListener listener) {
        // A context that is not an Activity, or an activity that is finishing, is ignored
        // silently. Nothing is shown and the listener is never called.
        if (context instanceof android.app.Activity && 
            !((android.app.Activity) context).isFinishing()) {
            UpdateDialog dialog = new UpdateDialog(context, updateItem, updateManager, listener);
            dialog.show();
        }
    }
}
