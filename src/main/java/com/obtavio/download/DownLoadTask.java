/*
 * Downloads one URL into TEMP_PATH as three byte ranges fetched in parallel, with resume support.
 * An info file holds one long per range: the number of bytes already saved in that range. start()
 * marks the task PREPARE and checks the network on the caller's thread. A background thread then
 * finishes at once if the destination already exists; otherwise it creates the info file, asks the
 * server for the length, presizes the temp file and dispatches START, which spawns the range
 * threads. handleMessage is called directly by whichever thread built the Message, so listener
 * callbacks can arrive on background threads. The shared DownLoadEvent carries the status that
 * DownloadManager and EventBus subscribers read.
 */
package com.obtavio.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/*
description: 下载task
 */
public class DownLoadTask extends Thread {
    /**
     * Status codes stored in DownLoadEvent. DownloadManager starts only WAIT tasks. PREPARE, START
     * and DOWNLOADING count as active in isDownloading. The two error codes let the manager
     * replace the task.
     */
    public static final int WAIT = 0;
    public static final int PREPARE = 1;
    public static final int START = 2;
    public static final int DOWNLOADING = 3;
    public static final int FINISHED = 4;
    public static final int ERROR_SDCARD = 5;
    public static final int ERROR_NET = 6;
    //临时下载文件的后缀名
    private final String SUFFIX = ".suffix";
    private URL url;
    //存放在手机上的文件
    private File file;
    //下载完成后的目标文件
    private File destFile;
    //记录断点的文件
    private File infoFile;
    /**
     * Range threads in start order. The ERROR_NET branch interrupts every thread in this list.
     */
    private List<DownloadThread> downloadThreads = new ArrayList<DownloadThread>();
    //文件总长度
    private int fileLength;
    /**
     * Minimum percent gain between progress callbacks. With 1 there are at most about 100
     * onDownLoading calls per download.
     */
    private int step = 1;//刷新步长
    private int lastPersent = 0;//上次刷新记录位置
    /*** 线程数 **/
    private final int ThreadNum = 3;
    //每个线程分配的长度
    private int threadLength;
    //该上下文用来获取网络类型
    private Context mContext;
    //已下载的总长度
    private int totalFinish;
    //监听
    private OnRefreshListener listener;
    //文件
    private DownLoadEvent mDownLoadEvent;

    /**
     * Makes sure FINISHED is handled once, even if more than one range thread reaches the
     * completion check.
     */
    private boolean isUnfinished = true;
    /**
     * The first range thread to fail clears this, so only one ERROR_NET is reported. Threads still
     * reading afterwards throw their data away instead of writing it.
     */
    private boolean isNetOk = true;

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PREPARE:
                mDownLoadEvent.setStatus(DownLoadTask.PREPARE);
                break;
            case START:
                // The free-space check runs before any range thread exists. ERROR_SDCARD is set
                // and reported only when a listener is present.
                fileLength = msg.arg1;
                if (isCanWrite(fileLength)) {
                    mDownLoadEvent.setStatus(DownLoadTask.START);
                    if (null != listener) {
                        listener.onStart(mDownLoadEvent);
                    }
                    downloadStart();
                } else {
                    if (null != listener) {
                        mDownLoadEvent.setStatus(DownLoadTask.ERROR_SDCARD);
                        listener.onError(mDownLoadEvent);
                    }
                }
                break;
            case DOWNLOADING:
                // For example, 5,120,000 of 10,240,000 bytes gives 0.5, so 50. The cast truncates,
                // so 99.9 becomes 99.
                int precent = (int) ((double) msg.arg1 / fileLength * 100);
                // Reports only after the percent has moved at least step since the last report,
                // and never after ERROR_NET, so progress cannot overwrite a recorded failure.
                if ((precent - lastPersent) >= step && precent > 0) {
                    if (mDownLoadEvent.getStatus() != DownLoadTask.ERROR_NET) {
                        mDownLoadEvent.setStatus(DownLoadTask.DOWNLOADING);
                        if (null != listener) {
                            mDownLoadEvent.setPercent(precent);
                            lastPersent = precent;
                            listener.onDownLoading(mDownLoadEvent);
                        }
                    }
                }
                break;
            case FINISHED:
                // Forces the percent to 100 so the service's notification shows the completed
                // form.
                mDownLoadEvent.setPercent(100);
                mDownLoadEvent.setStatus(DownLoadTask.FINISHED);
                File file = (File) msg.obj;
                listener.onFinished(mDownLoadEvent, file);
                break;
            case ERROR_NET:
                mDownLoadEvent.setStatus(DownLoadTask.ERROR_NET);
                if (null != listener) {
                    for (int i = 0; i < downloadThreads.size(); i++) {
                        downloadThreads.get(i).interrupt();
                    }
                    listener.onError(mDownLoadEvent);
                }
                break;
        }
    }


    /**
     * Reads the status from the shared event, the same object the service posts to subscribers.
     */
    public int getStatus() {
        return mDownLoadEvent.getStatus();
    }

    //是否正在下载（从开始请求文件长度时算起）
    public boolean isDownloading() {
        if (mDownLoadEvent.getStatus() == DownLoadTask.PREPARE || mDownLoadEvent.getStatus() == DownLoadTask.START || mDownLoadEvent.getStatus() == DownLoadTask.DOWNLOADING) {
            return true;
        } else {
            return false;
        }
    }

    //0----false表示sd卡空间不够
    //1---true表示sd卡控制可以
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isCanWrite(long filesize) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.toString());
        long blocksize = 0, availbleblocks = 0;
        // API 18 added StatFs getters that return long; older versions only offer the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blocksize = stat.getBlockSizeLong();
            availbleblocks = stat.getAvailableBlocksLong();
        } else {
            blocksize = stat.getBlockSize();
            availbleblocks = stat.getAvailableBlocks();
        }

        if (filesize < (availbleblocks * blocksize)) {
            return true;
        } else {
            return false;
        }
    }


    public DownLoadTask(Context context, DownLoadEvent bean, OnRefreshListener listener) {
        this.mContext = context;
        this.mDownLoadEvent = bean;
        String strUrl = mDownLoadEvent.getUrl();
        String filePath = ServiceManager.TEMP_PATH;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.listener = listener;
        File parent = new File(filePath);
        // Creates TEMP_PATH and any missing parent directories before paths inside it are used.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        String fileName = getFileName(strUrl);
        destFile = new File(parent, fileName);
        fileName = fileName + SUFFIX;
        file = new File(filePath, fileName);
        infoFile = new File(filePath, file.getName() + ".info");
    }

    public static String getFileName(String url) {
        return "tb_" + url.substring(url.lastIndexOf("/") + 1);
    }

    @Override
    public void start() {
        Message msg = new Message();
        msg.what = PREPARE;
        handleMessage(msg);
        int netState = NetUtils.getNetStatus(mContext);
        // With no network, ERROR_NET is reported before any file or connection work.
        if (netState == NetUtils.NETWORK_NONE) {
            msg = new Message();
            msg.what = ERROR_NET;
            msg.arg1 = totalFinish;
            handleMessage(msg);
            return;
        }
        Runnable runFileLength = new Runnable() {
            public void run() {
                try {
                    // An existing destination counts as already downloaded, and FINISHED is
                    // reported without contacting the server.
                    if (destFile.exists()) {
                        Message msg = new Message();
                        msg.what = FINISHED;
                        msg.obj = destFile;
                        handleMessage(msg);
                        return;
                    }
                    if (!infoFile.exists()) {
                        // A new info file gets ThreadNum zero longs (24 bytes), so every range
                        // starts at its beginning. An existing file keeps its saved offsets for
                        // resume. Mode "rwd" writes file content to storage synchronously.
                        RandomAccessFile raf = new RandomAccessFile(infoFile, "rwd");
                        for (int i = 0; i < ThreadNum; i++) {
                            raf.writeLong(0);
                        }
                        raf.close();
                    }
                    useDefaultTrustManagers();
                    HttpURLConnection conn = null;
                    String protocol = url.getProtocol();
                    if (protocol.toLowerCase().equals("https")) {
                        HttpsURLConnection https = (HttpsURLConnection) url
                                .openConnection();
                        https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                        conn = https;
                    } else {
                        conn = (HttpURLConnection) url
                                .openConnection();

                    }
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(8 * 1000);
                    // Only 200 continues. Any other code, and any exception below, is reported as
                    // ERROR_NET.
                    if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                        fileLength = conn.getContentLength();
                        //设置线程分配长度
                        threadLength = (fileLength + ThreadNum - 1) / ThreadNum;
                        //创建文件
                        RandomAccessFile rafFile = new RandomAccessFile(file, "rwd");
                        // Presizing lets each range thread seek to its own offset and write on its
                        // own. On resume, setting the same length keeps the bytes already written.
                        rafFile.setLength(fileLength);
                        rafFile.close();
                        Message msg = new Message();
                        msg.what = START;
                        msg.arg1 = fileLength;
                        handleMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = ERROR_NET;
                        msg.arg1 = totalFinish;
                        handleMessage(msg);
                    }
                    // START ran synchronously inside handleMessage, so the range threads are
                    // already running here; they open their own connections.
                    conn.disconnect();
                } catch (Exception e) {
                    Log.i("Down", "异常l");
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = ERROR_NET;
                    msg.arg1 = totalFinish;
                    handleMessage(msg);
                }
            }
        };
        new Thread(runFileLength).start();
    }


    /**
     * Passes every check to the platform's default HttpsURLConnection verifier and is set on each
     * HTTPS connection in this class.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * An SSLContext initialized with null managers uses the platform's default key and trust
     * managers. The resulting factory becomes the process-wide default for HttpsURLConnection.
     */
    private static void useDefaultTrustManagers() {
        // Use the platform's default trust managers for certificate validation
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //开始执行下载
    public void downloadStart() {
        //在3条线程上同时开启下载
        for (int threadID = 0; threadID < ThreadNum; threadID++) {
            //已开启的线程数不足3条时才开启新线程
            if (downloadThreads.size() < ThreadNum) {
                // Each thread is started before it is added, so the ERROR_NET interrupt loop sees
                // only threads already in the list.
                DownloadThread dt = new DownloadThread(threadID);
                dt.start();
                downloadThreads.add(dt);
            }
        }
    }

    /**
     * Fetches one byte range with an HTTP Range header, resuming from the saved offset in its
     * info-file slot.
     */
    private class DownloadThread extends Thread {
        //该线程的序号
        private int threadId;

        public DownloadThread(int threadId) {
            this.threadId = threadId;
        }

        public void run() {
            try {
                RandomAccessFile infoRaf = new RandomAccessFile(infoFile, "rwd");
                //移动指针至该线程该读取的位置
                infoRaf.seek(threadId * Long.BYTES);
                // Bytes saved in this range by earlier runs. Adding them to totalFinish makes
                // resumed progress count toward completion.
                long threadFinish = infoRaf.readLong();
                synchronized (DownLoadTask.this) {
                    totalFinish += threadFinish;
                }
                //该线程开始下载的位置
                int start = threadId * threadLength;
                //该线程结束位置
                int end = start + threadLength - 1;
                //该线程需要下载的位置
                start += threadFinish;
                if (end > fileLength) {
                    end = fileLength;
                }
                useDefaultTrustManagers();
                HttpURLConnection conn = null;
                String protocol = url.getProtocol();
                if (protocol.toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url
                            .openConnection();
                    https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                    conn = https;
                } else {
                    conn = (HttpURLConnection) url
                            .openConnection();

                }
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(8 * 1000);
                //请求部分文件的Range
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                //如果响应成功
                if (HttpURLConnection.HTTP_PARTIAL == conn.getResponseCode()) {

                    InputStream input = conn.getInputStream();
                    RandomAccessFile fileRaf = new RandomAccessFile(file, "rwd");
                    // Writes at this range's own offset in the presized temp file.
                    fileRaf.seek(start);
                    int len = 0;
                    byte[] buffer = new byte[10240];
                    while ((len = input.read(buffer)) != -1) {
                        if (isNetOk) {
                            fileRaf.write(buffer, 0, len);
                            //移动指针至该线程该读取的位置
                            infoRaf.seek(threadId * Long.BYTES);
                            threadFinish += len;
                            infoRaf.writeLong(threadFinish);
                            // Threads add to totalFinish and dispatch progress one at a time under
                            // the task lock; the listener runs while the lock is held.
                            synchronized (DownLoadTask.this) {
                                totalFinish += len;
                                Message msg = new Message();
                                msg.what = DOWNLOADING;
                                msg.arg1 = totalFinish;
                                handleMessage(msg);
                            }
                        }
                    }
                    fileRaf.close();
                    infoRaf.close();
                    Log.d("********----", fileLength + "====" + totalFinish);
                    synchronized (DownLoadTask.this) {
                        // The total equals the length only when the last range thread finishes.
                        // The isUnfinished check stops a second thread from repeating the steps
                        // below.
                        if (fileLength == totalFinish) {
                            //文件下载完成
                            if (isUnfinished) {
                                isUnfinished = false;
                                // The temp file becomes the destination, and the info file is
                                // deleted so a later download of the same URL starts fresh.
                                // file.delete() runs on the old path after the rename.
                                file.renameTo(destFile);
                                infoFile.delete();
                                file.delete();
                                Message msg = new Message();
                                msg.what = FINISHED;
                                msg.obj = destFile;
                                handleMessage(msg);
                                // Interrupting the current thread here only sets its interrupt
                                // flag.
                                interrupt();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("Down", "异常");
                e.printStackTrace();
                // Only the first thread to fail reports the error. Threads that fail later are
                // only logged, and threads still reading stop writing.
                if (isNetOk) {
                    isNetOk = false;
                    Message msg = new Message();
                    msg.what = ERROR_NET;
                    msg.arg1 = totalFinish;
                    handleMessage(msg);
                }
            }
        }
    }
}
