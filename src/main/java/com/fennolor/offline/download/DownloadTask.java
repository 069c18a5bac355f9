/*
 * Downloads one URL to a file on an AsyncTask background thread, continuing from the existing
 * file's length with a Range header when the server allows it. The read loop appends each chunk,
 * adds its length to the shared binder counter, publishes progress and sleeps to hold the average
 * rate to limitSpeed. Pause and cancel only set volatile flags, which the loop checks after each
 * read, so the task stops at the next chunk. onPostExecute then maps the returned status to one
 * listener callback, and cancel also deletes the file unless told to keep it.
 */
package com.fennolor.offline.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一个文件：execute(url, fullSavedPath)。已有部分文件时用 Range 请求继续下载，
 * 速度不超过 limitSpeed 字节/秒，下载的字节数累加到 binder.downloadedTotalLength。
 */
public class DownloadTask extends AsyncTask<String, Long, Integer> {
    private static final int TYPE_SUCCESS = 0;
    private static final int TYPE_FAILED = 1;
    private static final int TYPE_PAUSED = 2;
    private static final int TYPE_CANCELED = 3;
    /**
     * Connect and read timeouts in milliseconds, that is 15 s each.
     */
    private static final int TIMEOUT = 15000;

    private final DownloadListener listener;
    private final long expectDownloadSize;
    private final long limitSpeed;
    private final DownloadService.DownloadBinder binder;
    private volatile boolean isPaused = false;
    private volatile boolean isCanceled = false;
    /**
     * Read on the UI thread by onCanceled; when true the partial file stays on disk for a later
     * resume.
     */
    private volatile boolean saveInfo = false;
    /**
     * Whole-file length; it is written on the worker thread and read on the UI thread to compute
     * percentages, hence volatile.
     */
    private volatile long downloadTotalLength;
    private File file;

    public DownloadTask(DownloadListener listener, long expectDownloadSize, long limitSpeed, DownloadService.DownloadBinder binder) {
        this.listener = listener;
        this.expectDownloadSize = expectDownloadSize;
        this.limitSpeed = limitSpeed;
        this.binder = binder;
    }

    @Override
    protected Integer doInBackground(String... params) {
        file = new File(params[1]);
        // A file already on disk is treated as a prefix of the target, and its length becomes the
        // first byte to request.
        long downloaded = file.exists() ? file.length() : 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (downloaded > 0) {
                conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = conn.getResponseCode();
            long contentLength = conn.getContentLengthLong();
            // 416 with a non-empty file means the server has nothing past the requested offset, so
            // the file counts as complete and no body is read.
            if (code == 416 && downloaded > 0) {
                // 部分文件已是完整文件
                downloadTotalLength = downloaded;
                return TYPE_SUCCESS;
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                // A publishProgress call with no values is the signal that onProgressUpdate turns
                // into listener.onResume.
                publishProgress();
            } else if (code == HttpURLConnection.HTTP_OK) {
                // 服务器不支持 Range，从头下载
                downloaded = 0;
            } else {
                Log.i("ZLOfflineDownload", "http code " + code + " for " + params[0]);
                return TYPE_FAILED;
            }
            // Example: 4000 bytes on disk and a 206 with Content-Length 6000 give a total of
            // 10000; when the server sends no length (-1), the caller's expected size is used
            // instead.
            downloadTotalLength = contentLength >= 0 ? downloaded + contentLength : expectDownloadSize;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // setLength cuts off any bytes beyond the offset, so the file holds exactly the
                // kept prefix before appending begins.
                out.setLength(downloaded);
                out.seek(downloaded);
                byte[] buffer = new byte[8192];
                int len;
                // 本次已读字节数与已等待的毫秒数
                long read = 0;
                long slept = 0;
                while ((len = in.read(buffer)) != -1) {
                    // The flags are checked only after a read returns, so a blocked read delays
                    // the stop until data arrives or the 15 s read timeout fires.
                    if (isCanceled) {
                        return TYPE_CANCELED;
                    }
                    if (isPaused) {
                        return TYPE_PAUSED;
                    }
                    out.write(buffer, 0, len);
                    downloaded += len;
                    // The binder total counts only bytes fetched in this run, not the prefix that
                    // was already on disk.
                    binder.downloadedTotalLength += len;
                    publishProgress(downloaded, (long) len);
                    read += len;
                    if (limitSpeed > 0) {
                        // 按开始以来读到的字节数限速：累计等待补足这些字节按限速应花的时间
                        long due = read * 1000L / limitSpeed;
                        if (due > slept) {
                            Thread.sleep(due - slept);
                            slept = due;
                        }
                    }
                }
            }
            return TYPE_SUCCESS;
        } catch (Exception e) {
            Log.e("ZLOfflineDownload", "download error", e);
            return TYPE_FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (values.length == 0) {
            listener.onResume();
        } else {
            // Example: 5000 of 10000 bytes reports 50.0; an unknown total of 0 reports 0 rather
            // than dividing by zero.
            long total = downloadTotalLength;
            listener.onProgress(total > 0 ? (float) (values[0] * 100.0 / total) : 0, values[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // The cancel flag wins over whatever status the worker returned, even success.
        if (isCanceled) {
            onCanceled();
            return;
        }
        switch (status) {
            case TYPE_SUCCESS:
                listener.onSuccess();
                break;
            case TYPE_PAUSED:
                listener.onPaused();
                break;
            // Any other status, including a caught exception, ends as onFailed.
            default:
                listener.onFailed();
                break;
        }
    }

    /** 删除部分文件（saveInfo 时保留）并回调 onCanceled */
    private void onCanceled() {
        // file stays null until doInBackground has run, so there is nothing to delete before then.
        if (!saveInfo && file != null) {
            file.delete();
        }
        listener.onCanceled();
    }

    public void pauseDownload() {
        isPaused = true;
    }

    public boolean isDownloadPaused() {
        return isPaused;
    }

    /** 正在下载时在下一块数据处停止；已停止（暂停）的任务立即取消 */
    public void cancelDownload(boolean saveInfo) {
        this.saveInfo = saveInfo;
        isCanceled = true;
        // A finished task (done, failed or paused) gets no further onPostExecute, so the cancel
        // callback and the deletion happen here. A running task reports them from onPostExecute
        // instead.
        if (getStatus() == Status.FINISHED) {
            onCanceled();
        }
    }

    /** 整个文件的长度 */
    public long getDownloadTotalLength() {
        // Stays 0 until a response arrives; it is then set from Content-Length or from the
        // expected size.
        return downloadTotalLength;
    }
}
