/*
 * Runs downloads requested through start intents and reports their progress to the rest of the
 * app. When the operation is start, it reads a list of DownLoadEvent items from the intent and
 * hands each one, with a listener, to the process-wide DownloadManager. The listener republishes
 * the same event object on the default EventBus at every stage. During progress and on finish it
 * can also post a system notification keyed by the URL. After each finish it asks the manager to
 * start queued tasks, which keeps the queue moving. The service registers on EventBus in onCreate
 * and unregisters in onDestroy.
 */
package com.obtavio.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownLoadService extends Service {
    public static final String TAG = "DownLoadService";

    /**
     * Static switch read by notifyUpdate; while it is false only EventBus messages go out and no
     * notification is posted. Nothing in this class sets it, so callers set it before starting
     * downloads.
     */
    public static boolean mNotifyMode = false;
    /**
     * Small icon used for every notification; it is static so callers can set it before the
     * service runs.
     */
    public static int mAppIcon = R.drawable.download_file_unknown;
    private EventBus eventBus;

    private DownloadManager mDownloadManager;
    private static final String DEFAULT_CHANNEL_ID = "MessageNotification";
    private static final String DEFAULT_CHANNEL_NAME = "下载通知";

    private NotificationChannel mNotificationChannel;
    private Notification mNotification;
    private NotificationManager mNotificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service: clients reach it only through start intents, and results leave over
        // EventBus.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = EventBus.getDefault();
        // EventBus rejects registering an object with no @Subscribe method, so the onEvent method
        // below is what lets this call succeed.
        eventBus.register(this);
    }

    @Subscribe
    public void onEvent(String message) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String mOperate = intent.getStringExtra(ServiceManager.SERVICE_OPERATE);
            // A missing or empty operation is replaced with a placeholder so the log call and the
            // String switch get a non-null value; switching on a null String throws
            // NullPointerException.
            if(TextUtils.isEmpty(mOperate)){
                mOperate = "NO OPERATE";
            }
            Log.d(TAG,mOperate);
            // Only OPERATE_START does any work; any other value is logged and ignored.
            switch (mOperate) {
                case ServiceManager.OPERATE_START:
                    start(intent);
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void start(Intent intent) {
        // Precondition: the intent must carry a serializable List of DownLoadEvent under
        // UPDATE_DATAS. The cast is unchecked.
        List<DownLoadEvent> datas = (List<DownLoadEvent>) intent.getSerializableExtra(ServiceManager.UPDATE_DATAS);
        if (mDownloadManager == null) {
            // Uses the application context so the shared manager does not hold on to this service
            // instance.
            mDownloadManager = DownloadManager.getInstance(getApplicationContext());
        }
        for (DownLoadEvent downLoadEvent : datas) {
            // Each event gets its own listener. DownloadManager.add ignores a URL that already has
            // a task not in an error state, so sending the same list twice does not start
            // duplicate downloads.
            mDownloadManager.add(downLoadEvent, new OnRefreshListener() {
                @Override
                public void onStart(DownLoadEvent bean) {
                    postMessage(bean);
                }

                @Override
                public void onDownLoading(DownLoadEvent bean) {
                    postMessage(bean);
                    notifyUpdate(bean);//通知栏提示
                }

                @Override
                public void onFinished(DownLoadEvent bean, File file) {
                    postMessage(bean);
                    notifyUpdate(bean);//通知栏提示
                    // A finished task no longer counts as downloading, so this frees a slot and
                    // lets download() start the next WAIT tasks, up to the manager's limit.
                    mDownloadManager.download();
                }

                @Override
                public void onError(DownLoadEvent bean) {
                    postMessage(bean);
                }
            });
        }
    }

    private void postMessage(DownLoadEvent bean) {
        // Posts the same mutable event object each time, so subscribers read its current status
        // and percent.
        EventBus.getDefault().post(bean);
    }

    /**
     * The bar depends only on the percent. For example, 42 shows a 42-of-100 bar with the
     * in-progress text. Both 100, which FINISHED forces, and 0 fall into the else branch, which
     * shows no bar and the completion text.
     */
    private void notifyUpdate(DownLoadEvent data) {
        if(!mNotifyMode)return;
        int progress = data.getPercent();
        String url = data.getUrl();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel. It is created once, cached in the field, and
        // reused by its ID on later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationChannel == null) {
                mNotificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                mNotificationChannel.enableLights(true);
                mNotificationChannel.setLightColor(Color.GREEN);
                mNotificationChannel.setShowBadge(true);
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), DEFAULT_CHANNEL_ID);
            builder.setSmallIcon(mAppIcon).
                    setLargeIcon(BitmapFactory.decodeResource(getResources(), getFileIcon(url))).
                    setAutoCancel(true).
                    setContentTitle(DownLoadTask.getFileName(data.getUrl()));
            if (progress > 0 && progress < 100) {
                builder.setProgress(100, progress, false);
                builder.setContentText("正在下载，请稍后...");
            } else {
                builder.setProgress(0, 0, false);
                builder.setContentText("下载完成");
            }
            try {
                // For a FINISHED event the tap action comes from getContentIntent, which also
                // launches the installer at once. In every other state an empty-intent
                // PendingIntent is used. A NullPointerException is caught so the notification is
                // still posted without a content intent.
                builder.setContentIntent(data.getStatus() == DownLoadTask.FINISHED ? getContentIntent(data) : PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (NullPointerException e) {
                e.printStackTrace();

            }
            Notification notification = builder.build();
            // The URL's hash code is the notification ID, so each progress update for one download
            // replaces the same notification, while different URLs get separate entries unless
            // their hashes collide.
            mNotificationManager.notify(data.getUrl().hashCode(), notification);
        } else {
            // Before Android O channels do not exist, so the null channel ID is ignored.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, null);
            builder.setSmallIcon(mAppIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), getFileIcon(url)))
                    .setContentTitle(DownLoadTask.getFileName(data.getUrl()));
            if (progress > 0 && progress < 100) {
                builder.setProgress(100, progress, false);
                builder.setContentText("正在下载，请稍后...");
            } else {
                builder.setProgress(0, 0, false);
                builder.setContentText("下载完成");
            }
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            try {
                builder.setContentIntent(data.getStatus() == DownLoadTask.FINISHED ? getContentIntent(data) : PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            mNotification = builder.build();
            mNotificationManager.notify(data.getUrl().hashCode(), mNotification);
        }
    }


    /**
     * Reads the text after the last dot, in lower case. For example, ".../App.APK" gives "apk" and
     * the apk icon. A URL with no dot makes lastIndexOf return -1, so the whole URL is compared
     * and the unknown icon is kept.
     */
    private int getFileIcon(String url) {
        int icon = R.drawable.download_file_unknown;
        String fileType = url.substring(url.lastIndexOf(".") + 1, url.length()).toLowerCase();
        switch (fileType) {
            case "zip":
                icon = R.drawable.download_file_zip;
                break;
            case "rar":
                icon = R.drawable.download_file_rar;
                break;
            case "apk":
                icon = R.drawable.download_file_apk;
                break;
            case "txt":
                icon = R.drawable.download_file_txt;
                break;
        }
        return icon;
    }

    private PendingIntent getContentIntent(DownLoadEvent data) {
        // Clears every notification this app has posted. The completion notification is posted
        // after this call returns, so it stays.
        mNotificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes a channel with ID "1". The DEFAULT_CHANNEL_ID channel used above is not
            // touched.
            mNotificationManager.deleteNotificationChannel("1");
        }
        PendingIntent pendingintent = null;
        // Rebuilds the path the same way DownLoadTask names its destination file, TEMP_PATH plus
        // getFileName, so it points at the completed download.
        String filePath = ServiceManager.TEMP_PATH + File.separator + DownLoadTask.getFileName(data.getUrl());
        // Only .apk downloads get an action. Other types return null and their notification has no
        // tap action.
        if (!TextUtils.isEmpty(data.getUrl()) && filePath.endsWith(".apk")) {
            File saveFile = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), "com.obtavio.download.fileprovider", saveFile);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The same intent is wrapped for a notification tap and also started immediately.
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            pendingintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            startActivity(intent);
        }
        return pendingintent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops referencing a destroyed
        // service.
        eventBus.unregister(this);
    }
}
