/*
 * Starts and checks a download Service from an Activity. getInstance caches the first
 * ServiceManager it builds, along with its Activity. start puts an operation marker and the task
 * list into an Intent and starts DownLoadService. Static fields hold the download folder, which
 * setDownLoadPath rebuilds. showNotify writes static flags straight onto DownLoadService.
 */
package com.obtavio.download;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceManager {

    // ============================================= 配置部分 =============================================
    // 默认的文件夹名称
    public static String FILE_PATH = "BaryTemp";
    // 外部存储根目录
    public static final String DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    // 下载的context
    public Activity mActivity;
    // 默认的文件夹路径
    public static String TEMP_PATH = DIR_PATH + File.separator + FILE_PATH;

    // ============================================= Intent的KEY =============================================
    // 跳转Service的Key
    public static final String SERVICE_OPERATE = "OPERATE";
    /**
     * Value stored under SERVICE_OPERATE to mark a start request.
     */
    public static final String OPERATE_START = "OPERATE_START";
    public static final String UPDATE_DATAS = "UPDATE_DATAS";
    public static ServiceManager mServiceManager;


    public ServiceManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Later calls with a different Activity still get the instance bound to the first one.
     */
    public static ServiceManager getInstance(Activity activity) {
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(activity);
        }
        return mServiceManager;
    }

    /**
     * 服务是否正在运行
     */
    public boolean isRunning() {
        if (mActivity == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for every running service, so the scan below can see
        // DownLoadService.
        List<ActivityManager.RunningServiceInfo> info = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (null == info || info.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo aInfo : info) {
            // Matched by fully qualified class name.
            if (DownLoadService.class.getName().equals(aInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示通知栏
     * <p>
     * app_icon 应用的图标
     */
    public void showNotify(int app_icon) {
        // These are static, so they apply process-wide rather than per manager.
        DownLoadService.mNotifyMode = true;
        DownLoadService.mAppIcon = app_icon;
    }

    /**
     * 设置下载的文件夹路径
     *
     * @param filePath 新的路径
     */
    public void setDownLoadPath(String filePath) {
        this.FILE_PATH = filePath;
        // TEMP_PATH is derived only once at class load, so it must be rebuilt here; for "Videos"
        // it becomes DIR_PATH, separator, then "Videos".
        TEMP_PATH = DIR_PATH + File.separator + FILE_PATH;
    }

    public void start(DownLoadEvent... mDatas) {
        List<DownLoadEvent> datas = Arrays.asList(mDatas);
        if (null != datas) {
            // Copied into an ArrayList so the Intent-building overload below is used.
            start(new ArrayList<DownLoadEvent>(datas));
        }

    }

    /**
     * 启动下载服务
     *
     * @param mDatas 下载任务列表
     */
    public void start(ArrayList<DownLoadEvent> mDatas) {
        Intent startIntent = new Intent(mActivity, DownLoadService.class);
        startIntent.putExtra(SERVICE_OPERATE, OPERATE_START);
        // The ArrayList goes in as a Serializable extra, so every DownLoadEvent must be
        // serializable.
        startIntent.putExtra(UPDATE_DATAS, mDatas);
        mActivity.startService(startIntent);
    }

}
