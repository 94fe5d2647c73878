/*
 * Fetches an update package over HTTP on its own thread into files/updates, naming the file from
 * the version, and reports progress, success or error through DownloadListener. installApk then
 * hands that file to the system installer as a content URI. cleanOldUpdateFiles empties the
 * folder, and openWebPage opens a download page in the browser.
 */
package crash.liuyao.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 更新包下载与安装
 * Downloads into the app's own files/updates folder, which res/xml/file_paths shares through the
 * manifest's FileProvider for the installer.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";
    /**
     * Must equal the FileProvider authority declared in the manifest, otherwise getUriForFile
     * throws.
     */
    private static final String AUTHORITY = "crash.liuyao.fileprovider";

    /**
     * Every callback runs on the download thread, so a listener that touches views has to switch
     * to the UI thread itself.
     */
    public interface DownloadListener {
        void onProgress(int progress);
        void onSuccess(File apkFile);
        void onError(String error);
    }

    private final Context context;

    public DownloadManager(Context context) {
        this.context = context;
    }

    private File getUpdateDir() {
        return new File(context.getFilesDir(), "updates");
    }

    /**
     * 后台下载安装包，回调在下载线程中执行
     */
    public void downloadApk(UpdateItem updateItem, DownloadListener listener) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File dir = getUpdateDir();
                // If the folder is missing and cannot be created, the method stops with an error
                // before any request is made.
                if (!dir.exists() && !dir.mkdirs()) {
                    listener.onError("无法创建下载目录");
                    return;
                }
                // A second download of the same version name overwrites the earlier file.
                File apkFile = new File(dir, "liuyao_" + updateItem.getVersionName() + ".apk");

                connection = (HttpURLConnection) new URL(updateItem.getDownloadUrl()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // Any final status other than 200 ends the download, with the code in the error
                // text.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError("下载失败: HTTP " + responseCode);
                    return;
                }

                // Without a Content-Length the size announced by the server is used.
                long total = connection.getContentLengthLong();
                if (total <= 0) {
                    total = updateItem.getFileSize();
                }

                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastProgress = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // When neither size is known, no intermediate progress is sent, only the
                        // 100 at the end.
                        if (total > 0) {
                            // Example: 3,000,000 of 12,000,000 bytes gives 25; Math.min caps the
                            // value at 100 if more bytes arrive than announced.
                            int progress = (int) Math.min(100, done * 100 / total);
                            // Sent only when the whole percentage changes, so a large file yields
                            // about one call per percent rather than one per 8 KB buffer.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                listener.onProgress(progress);
                            }
                        }
                    }
                }
                // Sent after the streams close, even with an unknown size, so the listener sees
                // 100 before onSuccess.
                listener.onProgress(100);
                listener.onSuccess(apkFile);
            } catch (Exception e) {
                Log.e(TAG, "下载更新失败", e);
                listener.onError("下载失败: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * 调起系统安装器
     */
    public void installApk(File apkFile) {
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed when context
        // is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 在浏览器中打开下载页面
     */
    public void openWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 删除之前下载的安装包
     */
    public void cleanOldUpdateFiles() {
        // listFiles returns null when the folder is missing or unreadable, and then there is
        // nothing to delete.
        File[] files = getUpdateDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A file that can't be deleted is logged and skipped, and the loop goes on with the
            // rest.
            if (!file.delete()) {
                Log.w(TAG, "无法删除旧安装包: " + file.getName());
            }
        }
    }
}
