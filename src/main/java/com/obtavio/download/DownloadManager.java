/*
 * Process-wide registry of DownLoadTask objects keyed by URL, in insertion order, with a cap on
 * how many run at once. add creates or replaces a task and then calls download(), which starts
 * WAIT tasks in insertion order until the active count reaches mMaxTask. The service calls
 * download() again after each finish to fill the freed slot.
 */
package com.obtavio.download;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadManager {
    public static final String DOWNLOAD_UPDATE_DATA = "updateData";
    /**
     * Volatile, for double-checked locking in getInstance. Only the context from the first call is
     * kept.
     */
    private static volatile DownloadManager mInstance;
    private Context mContext;
    private Map<String, DownLoadTask> mDownLoadTasks;
    private int mMaxTask = 4;
    private static final String TAG = "DownloadManager";
    public synchronized void download() {
        //最多同时下载mMaxTask个任务
        Iterator iterator = mDownLoadTasks.entrySet().iterator();
        // The active count is recomputed on every pass. start() sets PREPARE synchronously, so a
        // task just started counts at once. With 4 tasks active, nothing new starts.
        while (iterator.hasNext() && getDownLoadingCount() < mMaxTask) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Only tasks whose event reports WAIT are started; active, finished and failed tasks
            // are skipped.
            if (mDownLoadTasks.get(entry.getKey()).getStatus() == DownLoadTask.WAIT) {
                mDownLoadTasks.get(entry.getKey()).start();
            }
        }
    }

    //获取正在下载的任务
    public int getDownLoadingCount() {
        int dcount = 0;
        Iterator iterator = mDownLoadTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (mDownLoadTasks.get(entry.getKey()).isDownloading()) {
                dcount++;
            }
        }
        return dcount;
    }
    /**
     * @param url      资源的网址
     * @param listener 监听
     */
    public void add(String url, OnRefreshListener listener) {
        DownLoadEvent downLoadEvent = new DownLoadEvent(url);
        add(downLoadEvent, listener);
    }

    public synchronized void add(DownLoadEvent event, OnRefreshListener listener) {

        // A duplicate URL is ignored unless its existing task failed. A failed task is replaced
        // with a new one for the incoming event, reset to WAIT.
        if (mDownLoadTasks.containsKey(event.getUrl())) {

            if (mDownLoadTasks.get(event.getUrl()).getStatus() != DownLoadTask.ERROR_NET && mDownLoadTasks.get(event.getUrl()).getStatus() != DownLoadTask.ERROR_SDCARD) {
                return;
            }
            event.setStatus(DownLoadTask.WAIT);
        }
        mDownLoadTasks.put(event.getUrl(), new DownLoadTask(mContext, event, listener));
        download();
    }


    public static DownloadManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager(context);
                }
            }
        }
        return mInstance;
    }

    public DownloadManager(Context context) {
        this.mContext = context;
        this.mDownLoadTasks = new LinkedHashMap<>();
    }

    /**
     * 判断是否正在下载
     */
    public boolean isDownloading(String... urls) {
        boolean result = false;
        for (String url : urls) {
            if (mDownLoadTasks.containsKey(url)) {
                // ORs the results over all given URLs and ignores unknown ones. Called with no
                // arguments it returns false.
                result |= mDownLoadTasks.get(url).isDownloading();
            }
        }
        return result;
    }
    public Map<String, DownLoadTask> getDownLoadTasks() {
        // Returns the live map, not a copy.
        return mDownLoadTasks;
    }
}
