/*
 * Immutable description of an available update as sent by the server. Besides plain getters it
 * offers a minimum-version check, the update-type label and a readable file size.
 */
package crash.liuyao.update;

import java.util.Locale;

/**
 * 版本更新信息（服务器下发）
 */
public class UpdateItem {
    private final long id;
    private final String versionName;
    private final long versionCode;
    private final String title;
    private final String description;
    private final String downloadUrl;
    private final boolean isDirectDownload;
    private final boolean isForceUpdate;
    /**
     * Size in bytes; DownloadManager falls back to it for progress when the response carries no
     * Content-Length.
     */
    private final long fileSize;
    private final String fileMd5;
    /**
     * Boxed so that null can mean no minimum version.
     */
    private final Long minSupportVersion;
    private final int status;
    private final String releaseTime;

    public UpdateItem(long id, String versionName, long versionCode, String title, String description,
                      String downloadUrl, boolean isDirectDownload, boolean isForceUpdate, long fileSize,
                      String fileMd5, Long minSupportVersion, int status, String releaseTime) {
        this.id = id;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.title = title;
        this.description = description;
        this.downloadUrl = downloadUrl;
        this.isDirectDownload = isDirectDownload;
        this.isForceUpdate = isForceUpdate;
        this.fileSize = fileSize;
        this.fileMd5 = fileMd5;
        this.minSupportVersion = minSupportVersion;
        this.status = status;
        this.releaseTime = releaseTime;
    }

    public String getVersionName() { return versionName; }
    public long getVersionCode() { return versionCode; }
    public String getDescription() { return description; }
    public String getDownloadUrl() { return downloadUrl; }
    public boolean isDirectDownload() { return isDirectDownload; }
    public boolean isForceUpdate() { return isForceUpdate; }
    public long getFileSize() { return fileSize; }

    /**
     * Without a minimum every installed version may update.
     */
    public boolean isVersionSupported(long currentVersionCode) {
        // Example: with a minimum of 30, version 29 gives false and version 30 gives true.
        return minSupportVersion == null || currentVersionCode >= minSupportVersion;
    }

    public String getUpdateTypeText() {
        return isForceUpdate ? "强制更新" : "可选更新";
    }

    /**
     * Binary units: 512 gives 512 B, 1,536 gives 1.5 KB and 1,048,576 gives 1.0 MB; Locale.US
     * keeps a dot as the decimal separator.
     */
    public String getFormattedFileSize() {
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", fileSize / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024));
    }
}
