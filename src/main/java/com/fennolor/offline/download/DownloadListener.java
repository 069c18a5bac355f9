/*
 * Callbacks that one DownloadTask reports to; onResume comes before any progress when the server
 * continues a partial file.
 */
package com.fennolor.offline.download;

/**
 * 一个下载任务的进度与结果，在主线程回调。
 */
public interface DownloadListener {
    /** progress：本文件的百分比；bytesSinceLastCall：自上次回调以来新下载的字节数 */
    void onProgress(float progress, long bytesSinceLastCall);

    void onSuccess();

    void onFailed();

    /** 从已有的部分文件继续下载 */
    void onResume();

    void onPaused();

    void onCanceled();
}
