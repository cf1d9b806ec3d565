/*
 * Holds the single URL for a direct download. UpdateTask accepts it only if URLUtil.isNetworkUrl
 * passes, and NetworkStrategy then queues it.
 */
package update.download;

/**
 * desc   : 下载目标、包含信息：比如文件下载的下载链接等。
 */
public class DownloadTarget {
    private final String fileUrl;

    public DownloadTarget(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @Override
    public String toString() {
        return "DownloadTarget{" + "fileUrl='" + fileUrl + '\'' + '}';
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
