/*
 * Callbacks DownLoadTask fires as a download starts, progresses, finishes or fails.
 */
package com.obtavio.download;

import java.io.File;

interface OnRefreshListener {
    void onStart(DownLoadEvent bean);
    void onDownLoading(DownLoadEvent bean);
    void onFinished(DownLoadEvent bean, File file);
    void onError(DownLoadEvent bean);
}
