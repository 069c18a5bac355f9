/*
 * Runs queued file downloads in an Android bound service, one at a time, and reports progress and
 * results to native code and the notification shade. Callers use the DownloadBinder returned by
 * onBind to queue downloads, cancel, pause or resume, and set limits, strings and notification
 * behaviour. Each started download gets a DownloadTask and a MyDownloadListener; on success the
 * listener takes the next queued entry and starts it through the binder. The service-level byte
 * totals are shared by the binder and the listener. A 5-second timer pauses or resumes on free
 * disk space, and a connectivity receiver does the same on Wi-Fi.
 */
package com.fennolor.offline.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.epicgames.ue4.GameActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "fennolor-offlinedownload-notification-channel-id";
    private static final CharSequence NOTIFICATION_CHANNEL_NAME = "fennolor-offlinedownload-notification-channel";
    private static final String NOTIFICATION_GROUP_ID = "fennolor-offlinedownload-notification-group-id";
    /**
     * Static, so the low-importance channel is created at most once per process, even if the
     * service is created again.
     */
    private static boolean bChannelExists = false;

    //离线下载任务队列
    private Queue<DownloadInfo> downloadQueue = new LinkedList<>();
    /**
     * Consulted before app resources by getResourceStringOrDefault, so entries here override any
     * string resource with the same name.
     */
    HashMap<String, String> mapResourceString = new HashMap<>();

    public boolean IsGoogleHPE() {
        return getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    /**
     * On devices reporting the com.google.android.play.feature.HPE_EXPERIENCE system feature,
     * foreground start is skipped and the download runs without a foreground notification.
     */
    private void StartForegroundWithCheck(int id, Notification notification) {
        if(IsGoogleHPE()) {
            return;
        }
        startForeground(id, notification);
    }

    /**
     * Mirrors StartForegroundWithCheck, so stopForeground is only called on devices where
     * startForeground could have been called.
     */
    private void StopForegroundWithCheck(boolean removeNotification) {
        if(IsGoogleHPE()) {
            return;
        }
        stopForeground(removeNotification);
    }

    //下载任务 信息封装
    class DownloadInfo {
        //离线资源地址
        private String downloadUrl;

        //资源保存路径
        private String downloadDirectory;
        //下载预计大小
        private long expectDownloadSize;

        public DownloadInfo(String downloadUrl, String downloadDirectory, long expectDownloadSize) {
            this.downloadUrl = downloadUrl;
            this.downloadDirectory = downloadDirectory;
            this.expectDownloadSize = expectDownloadSize;
        }
    }

    /**
     * Carries the URL and path of one started download, so native callbacks name the right task
     * even after the service fields move on to the next one.
     */
    class MyDownloadListener implements DownloadListener {

        private String downloadUrl;
        private String downloadDirectory;

        public MyDownloadListener(String downloadUrl, String downloadDirectory) {
            this.downloadUrl = downloadUrl;
            this.downloadDirectory = downloadDirectory;
        }

        /**
         * Adds the bytes since the last call to the service-wide total and recomputes overall
         * percent across all queued tasks; nothing is reported while the expected total is 0,
         * which avoids dividing by zero.
         */
        @Override
        public void onProgress(float progress, long bytesSinceLastCall) {
            alreadyDownloadTotalLength += bytesSinceLastCall;
            if (expectDownloadTotalLength != 0) {
                // The division is done in long arithmetic before the float conversion, so the
                // fraction is dropped: 300 MB done of 1200 MB expected gives 25.
                float total_progress = alreadyDownloadTotalLength * 100 / expectDownloadTotalLength;
                // Shows the overall expected size in whole MB, e.g. 1,258,291,200 bytes / 1024 /
                // 1024 = 1200.
                String progressText = String.format(getResourceStringOrDefault(getPackageName(), "downloading_progress", "Downloading %s mb"), Long.toString(expectDownloadTotalLength / 1024 / 1024));
                pushNotify(progressText, (int) total_progress);
                nativeOnDownloadProgressBack(downloadUrl, downloadDirectory, progress, total_progress);
            }
        }

        @Override
        public void onSuccess() {
            // Cleared first, so the startDownload call below sees no active task and creates a new
            // one instead of returning without effect.
            downloadTask = null;
            nativeOnDownloadCallBack(downloadUrl, downloadDirectory, 0);
            // Chains the queue: the next entry is started here. Only when the queue is empty does
            // the service leave the foreground and report completion.
            DownloadInfo info = mBinder.tryGetNextDownloadInfo();
            if (info != null) {
                mBinder.startDownload(info.downloadUrl, info.downloadDirectory, info.expectDownloadSize);
            } else {
                StopForegroundWithCheck(false);
                String msg = "";
                // Strategy 0 shows a finish message and 1 asks the player to return to the game.
                // For any other strategy pushNotify posts nothing, so the empty message is never
                // shown.
                if (downloadedStrategyIndex == 0) {
                    msg = getResourceStringOrDefault(getPackageName(), "download_success", "Download Finish");
                } else if (downloadedStrategyIndex == 1) {
                    msg = getResourceStringOrDefault(getPackageName(), "download_target", "Please return to the game");
                }
                pushNotify(msg, 100);
                Log.i("ZLOfflineDownload", "下载成功");
                // Code 0 to the all-downloads callback means every queued task finished.
                nativeOnAllDownloadCallBack(0);
                // Resets the strategy and both byte totals, so the next batch starts its
                // percentage from zero.
                downloadedStrategyIndex = 0;
                alreadyDownloadTotalLength = 0;
                expectDownloadTotalLength = 0;
            }
        }

        /**
         * Shares the failure path with the low-disk-space check in startDownload.
         */
        @Override
        public void onFailed() {
            onTaskFailed(downloadUrl, downloadDirectory);
        }

        @Override
        public void onResume() {
            Log.i("ZLOfflineDownload", "下载唤醒");
            // Code -3 marks a resume and -2 a pause, reported per task without touching the
            // notification.
            nativeOnDownloadCallBack(downloadUrl, downloadDirectory, -3);
        }

        @Override
        public void onPaused() {
            Log.i("ZLOfflineDownload", "下载暂停");
            nativeOnDownloadCallBack(downloadUrl, downloadDirectory, -2);
        }

        @Override
        public void onCanceled() {
            // Clears the active task and removes the foreground notification, then reports -4 for
            // this task and -1 for the whole batch.
            downloadTask = null;
            StopForegroundWithCheck(true);
            Log.i("ZLOfflineDownload", "下载取消");
            nativeOnDownloadCallBack(downloadUrl, downloadDirectory, -4);
            nativeOnAllDownloadCallBack(-1);
        }
    }
    //所属DownloadBinder的任务执行失败回调
    private void onTaskFailed(String downloadUrl, String downloadDirectory){
        // Clearing the task lets a later AddDownloadTask start at once. Entries still queued are
        // not started here; they stay until cancelDownload or ClearDownloadTask empties the queue.
        downloadTask=null;
        StopForegroundWithCheck(true);
        String failText = getResourceStringOrDefault(getPackageName(),"download_fail","Download Fail");
        // Posted after stopForeground(true) removed the ongoing notification, so the failure text
        // stays visible. A progress of -1 shows no bar.
        pushNotify(failText, -1);
        Log.i("ZLOfflineDownload", "下载失败");
        nativeOnDownloadCallBack(downloadUrl,downloadDirectory, -1);
        // Code -2 to the all-downloads callback means the batch stopped on a failure, while the
        // per-task callback above gets -1.
        nativeOnAllDownloadCallBack(-2);
    }

    /**
     * Per-task result codes used in this class are 0 finished, -1 failed, -2 paused, -3 resumed
     * and -4 canceled.
     */
    public native void  nativeOnDownloadCallBack(String downloadUrl,String downloadDirectory, int downloadResult);
    /**
     * Batch result codes used here are 0 all finished, -1 canceled and -2 failed.
     */
    public native void  nativeOnAllDownloadCallBack(int downloadAllResult);
    /**
     * The per-task progress is passed through from the task, while the total is the percent
     * computed in onProgress.
     */
    public native void  nativeOnDownloadProgressBack(String downloadUrl,String downloadDirectory, float downloadCurrentProgress,float downloadTotalProgress);

    /**
     * One binder instance for the life of the service. The timer also uses it as the lock shared
     * with the queue methods.
     */
    private DownloadBinder mBinder = new DownloadBinder();

    public static final String ANY = "Any";
    public static final String WIFI = "Wi-Fi";

    /**
     * Non-null exactly while a download is active or paused; hasDownloadTask and startDownload
     * both depend on this.
     */
    private DownloadTask downloadTask;

    private String downloadUrl;
    private String downloadDirectory;
    private long downloadExpectDownloadSize;
    private DownloadListener listener;

    public long expectDownloadTotalLength = 0;//所有下载任务的总共需要下载的大小

    public long alreadyDownloadTotalLength = 0;//准备下载+下载完成的总字节

    /**
     * Read only when a DownloadTask is created, so a new limit applies from the next started or
     * resumed download.
     */
    public long downloadLimitSpeed = 1024 * 1024 * 4;  //下载线程速度 byte


    /**
     * Synchronized methods lock on this binder, the same monitor the disk-space timer holds while
     * it runs.
     */
    public class DownloadBinder extends Binder {
        public long downloadedTotalLength = 0;   //已经下载的总文件大小
        //开始下载
        public boolean AddDownloadTask(String downloadUrl, String fullSavedPath,long expectDownloadSize) {
            synchronized (this){
                // The expected size is added to the batch total before any check, and bytes
                // already on disk at the save path count as done. File.length() returns 0 for a
                // missing file, so a fresh download adds nothing.
                expectDownloadTotalLength += expectDownloadSize;
                long localSize = new File(fullSavedPath).length();
                alreadyDownloadTotalLength += localSize;
                // Only one download runs at a time; later requests wait in FIFO order until
                // onSuccess polls them.
                if(!hasDownloadTask()){
                    startDownload(downloadUrl, fullSavedPath, expectDownloadSize);
                }else {
                    downloadQueue.offer(new DownloadInfo(downloadUrl, fullSavedPath, expectDownloadSize));
                }
            }
            // Returns true even when startDownload rejected the task for lack of space and
            // reported failure through onTaskFailed.
            return true;
        }
        //取消下载
        public void cancelDownload(boolean saveInfo) {
            // Totals and queue are cleared before cancelling, so no queued entry can be chained
            // afterwards.
            downloadedTotalLength = 0;
            alreadyDownloadTotalLength = 0;
            expectDownloadTotalLength = 0;
            ClearDownloadTask();
            // With an active task the cancellation is handed to the task. Otherwise the cancel
            // codes are reported here with empty URL and path.
            if (downloadTask != null) {
                downloadTask.cancelDownload(saveInfo);
            } else {
                nativeOnDownloadCallBack("", "", -4);
                nativeOnAllDownloadCallBack(-1);
                // downloadUrl is non-null only if some download was started since the service was
                // created; only then is notification 1 removed.
                if (downloadUrl != null) {
                    //取消下载时通知栏
                    getNotificationManager().cancel(1);
                    StopForegroundWithCheck(true);
                    Log.i("ZLOfflineDownload", "下载手动取消...");
                }
            }
        }

        //开始下载
        public void startDownload(String downloadUrl, String downloadDirectory, long expectDownloadSize) {
            // At least twice the expected size must be free. For example, a 500 MB download needs
            // 1000 MB free. On a shortfall the service reports failure of this URL and directory
            // through onTaskFailed.
            long freeStorage = getAvailableSpaceInBytes();
            long expectDownloadFreeStorage = expectDownloadSize * 2;
            Log.i("ZLOfflineDownload", String.format("free space is %d, need space %d", freeStorage, expectDownloadFreeStorage));
            if (freeStorage < expectDownloadFreeStorage) {
                Log.i("ZLOfflineDownload", String.format("No enough space, free space is %d, need space %d", freeStorage, expectDownloadFreeStorage));
                onTaskFailed(downloadUrl, downloadDirectory);
                return;
            }
            // If a task is already active, the call returns without effect and without any
            // callback.
            if (downloadTask == null) {
                DownloadService.this.downloadUrl = downloadUrl;           //url
                DownloadService.this.downloadDirectory = downloadDirectory;     //path
                DownloadService.this.downloadExpectDownloadSize = expectDownloadSize;
                // A new listener per task, capturing this URL and path for its callbacks.
                listener = new MyDownloadListener(DownloadService.this.downloadUrl, DownloadService.this.downloadDirectory);
                downloadTask = new DownloadTask(listener, expectDownloadSize, DownloadService.this.downloadLimitSpeed, this);
                downloadTask.execute(DownloadService.this.downloadUrl, DownloadService.this.downloadDirectory);
                String downloading = getResourceStringOrDefault(getPackageName(), "downloading", "Downloading");
                // Progress 0 adds no bar to the notification, because getNotification only draws
                // one for positive values.
                StartForegroundWithCheck(1, getNotification(downloading, 0));
                Log.i("ZLOfflineDownload", "下载中...");
            }
        }

        /**
         * A null or empty map resets the overrides to an empty map and returns false, so later
         * lookups fall back to resources and defaults.
         */
        public boolean SetResourceString(HashMap<String, String> data) {
            if( data == null || data.isEmpty() ) {
                DownloadService.this.mapResourceString = new HashMap<String, String>();
                Log.i("ZLOfflineDownload", "SetResourceString with params null or empty");
                return false;
            }
            // The caller's map is kept by reference, so later changes made through it are seen by
            // getResourceStringOrDefault.
            DownloadService.this.mapResourceString = data;
            return true;         
        }

        /**
         * Replaces the expected total instead of adding to it; later AddDownloadTask calls still
         * add their sizes on top.
         */
        public void SetDownloadTotalLengthAndLimitSpeed(long totalDownLoadSize, long limitSpeed) {
            DownloadService.this.expectDownloadTotalLength = totalDownLoadSize;
            DownloadService.this.downloadLimitSpeed = limitSpeed;
        }

        /**
         * A value of 0 or less turns off the timer's pause/resume check.
         */
        public void SetDownloadPauseFreeSpaceThreshold(long freeSpaceBytes) {
            DownloadService.this.downloadPauseFreeSpaceThreshold = freeSpaceBytes;
        }

        /**
         * The index always changes. The target percent is only parsed for strategy 1 when the
         * context has no dash, e.g. "80" sets targetProgress to 80. Strategy 0 or an empty context
         * leaves targetProgress as it was.
         */
        public void setNotifyStrategy(int downloadedStrategyIndex, String downloadedNotifyContext) {
            Log.i("ZLOfflineDownload",String.format("setNotifyStrategy: %d - %s", downloadedStrategyIndex, downloadedNotifyContext));
            DownloadService.this.downloadedStrategyIndex = downloadedStrategyIndex;
            if ( downloadedStrategyIndex == 0 || downloadedNotifyContext == null || downloadedNotifyContext.length()  < 1 ) {
                return;
            }
            String [] values = downloadedNotifyContext.split("-");
            if ( downloadedStrategyIndex == 1 && values.length == 1) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException.
                DownloadService.this.targetProgress = Integer.parseInt(values[0]);
            }
        }

        /**
         * When true, the receiver and timer may resume downloads without Wi-Fi, and the receiver
         * does not pause them.
         */
        public void setShouldDownloadWhenNoWifi(boolean isNoWifi) {
            DownloadService.this.shouldDownloadWhenNoWifi = isNoWifi;
        }

        public void pauseDownload() {
            if (downloadTask != null) {
                downloadTask.pauseDownload();
            }
        }

        public void resumeDownload() {
            if (downloadTask != null) {
                // Only a paused task is restarted. A running task is left alone, so repeated
                // resume calls are harmless.
                if (!downloadTask.isDownloadPaused()) {
                    return;
                }
                // The paused task is discarded and a new task plus listener is started for the
                // same URL and path. Its reported length becomes the expected size, so the space
                // check requires twice that value.
                long downloadedLength = downloadTask.getDownloadTotalLength();
                downloadTask = null;
                startDownload(downloadUrl, downloadDirectory, downloadedLength);
            }
        }

        public boolean hasDownloadTask() {
            return downloadTask != null;
        }

        /**
         * False when no task exists, which keeps the receiver and timer from resuming nothing.
         */
        public boolean isDownloadTaskPaused()
        {
            if (!hasDownloadTask())
                return false;
            return downloadTask.isDownloadPaused();
        }

        public long getAvailableSpaceInBytes() {
            // Free bytes on external storage = available blocks × block size, e.g. 1000 × 4096 =
            // 4,096,000.
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        }
        /**
         * Returns null when the queue is empty, which onSuccess treats as the end of the batch.
         */
        public DownloadInfo tryGetNextDownloadInfo(){
            synchronized (this){
               return downloadQueue.poll();
            }
        }
        /**
         * Locks the same monitor as AddDownloadTask, so an enqueue cannot interleave with the
         * clear.
         */
        public void ClearDownloadTask(){
            synchronized (this){
                downloadQueue.clear();
                downloadedTotalLength=0;
            }
        }
    }

    /**
     * Builds notification id 1's content. Tapping it opens GameActivity through an immutable
     * PendingIntent.
     */
    private Notification getNotification(String title, int progress) {
        Intent intent = new Intent(this, GameActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download));
        builder.setContentIntent(pi);
        builder.setContentTitle(title);

        // On Android O and later a notification needs its channel to exist. It is created
        // low-importance, silent, without vibration and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!bChannelExists)
            {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                mChannel.setSound(null, null);
                mChannel.enableVibration(false);
                getNotificationManager().createNotificationChannel(mChannel);
                bChannelExists = true;
            }     
        }
        // Zero or negative progress gives a title-only notification with no percent text or bar.
        if (progress > 0) {
            String text = progress + "%";
            builder.setContentText(text);
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }
    
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    /**
     * getIdentifier returns 0 when the name is not found, and -1 is returned here if the lookup
     * throws; the caller treats both as missing.
     */
    private int getResourceId(String name, String artifactType, String packageName){
        try{
            Resources resources = getResources();
            return resources.getIdentifier(name, artifactType, packageName);
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }
    private String getResourceStringOrDefault(String packageName, String name, String message)
    {
        // Lookup order is caller overrides first, then an app string resource of that name, then
        // the default passed in.
        String value = mapResourceString.get(name);
        if ( value != null ) {
            return value;
        }
        int resourceId = getResourceId(name, "string", packageName);
        if (resourceId >= 1) {
            return getString(resourceId);
        }
        return message;
    }
    /*
        推送通知到通知中心
     */
    private void pushNotify(String msg, int progress)
    {
        // Strategy 0 shows progress as given and 1 scales it to targetProgress. Any other strategy
        // posts no notification at all.
        switch (downloadedStrategyIndex){
            case 0:{		
                break;
            }
            case 1:{     
                // Scales the bar to end at targetProgress, e.g. 50% with target 80 shows 50 × 80 /
                // 100 = 40.
                progress = progress * targetProgress / 100;  
                break;
            }
            default: return;           
        }
        Notification notification = getNotification(msg, progress);
        // Reuses id 1, the same id as the foreground notification, so it updates that entry
        // instead of adding another.
        getNotificationManager().notify(1, notification);

    }

    public DownloadService() {
    }

    /**
     * Every client gets the same binder, so all clients share one queue and one active task.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the service enters the foreground right away with an empty
        // notification on its own channel. This call does not go through the HPE check used
        // elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String foregroundChannelId = "offline_download_channel_01";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(foregroundChannelId, "offline download", importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            getNotificationManager().createNotificationChannel(mChannel);
            Notification notification = new NotificationCompat.Builder(this,foregroundChannelId).setContentTitle("").setContentText("").build();
            startForeground(1, notification);
 
        }
        // If the service starts off Wi-Fi, mobile-data downloads are allowed until
        // setShouldDownloadWhenNoWifi changes this.
        shouldDownloadWhenNoWifi = !isWifiConn();
        // Replaces the receiver made by the field initializer, and that new instance is the one
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);
        // Runs on the Timer's background thread, holding the binder's monitor so it cannot
        // interleave with queue changes.
        checkDiskFreeSpaceTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (mBinder) {
                    if (mBinder != null && downloadPauseFreeSpaceThreshold > 0) {
                        long storage = mBinder.getAvailableSpaceInBytes();
                        Log.i("ZLOfflineDownload", String.format("free space is %d, need space %d", storage, downloadPauseFreeSpaceThreshold));
                        // For example, with a 200 MB threshold and 150 MB free, an active task is
                        // paused with a notification. A paused task resumes once free space
                        // reaches the threshold and the network is allowed.
                        if (storage < downloadPauseFreeSpaceThreshold) {
                            if (mBinder.hasDownloadTask()) {
                                String msg = getResourceStringOrDefault(getPackageName(), "download_pause_when_no_free_disk_space", "Download Pause Because No Free Disk Space");
                                pushNotify(msg, -1);
                                mBinder.pauseDownload();
                            }
                        } else {
                            if (mBinder.isDownloadTaskPaused() && (isWifiConn() || shouldDownloadWhenNoWifi)) {
                                Log.i("ZLOfflineDownload", "resume download");
                                mBinder.resumeDownload();
                            }
                        }
                    }
                }
            }
        };
        // The first check runs at once, then every 5000 ms until onDestroy cancels the timer.
        checkDiskFreeSpaceTimer = new Timer();
        checkDiskFreeSpaceTimer.schedule(checkDiskFreeSpaceTask, 0, 5000);
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; no network counts as not
     * Wi-Fi.
     */
    private boolean isWifiConn() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Stops the receiver and the timer. Any active DownloadTask is not cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (checkDiskFreeSpaceTimer != null) {
            checkDiskFreeSpaceTimer.cancel();
        }
    }

    private TimerTask checkDiskFreeSpaceTask;
    private Timer checkDiskFreeSpaceTimer;
    private int downloadedStrategyIndex;
    /**
     * With the default 100, strategy 1 scales progress to the full bar.
     */
    private int targetProgress = 100;
    /**
     * Set through the binder; 0 keeps the disk-space check off.
     */
    public long downloadPauseFreeSpaceThreshold = 0;
    private String sPref = WIFI;
    private boolean shouldDownloadWhenNoWifi = false;

    /**
     * Reacts to every connectivity broadcast: it resumes a paused task on Wi-Fi or when mobile
     * data is allowed, and otherwise pauses the active task and posts a notice.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isWifiConn() || shouldDownloadWhenNoWifi) {
                if (mBinder != null && mBinder.isDownloadTaskPaused()) {
                    Log.i("ZLOfflineDownload", "resume download");
                    mBinder.resumeDownload();
                }
            } else {
                Log.i("ZLOfflineDownload", "not wifi, pause");
                if (mBinder != null && mBinder.hasDownloadTask()) {
                    String msg = getResourceStringOrDefault(getPackageName(), "download_pause_when_no_wifi", "Download Pause Because No WIFI");
                    pushNotify(msg, -1);
                    mBinder.pauseDownload();
                }
            }
        }
    }


    /**
     * onCreate replaces this instance with the one it registers.
     */
    private NetworkReceiver receiver = new NetworkReceiver();
}
