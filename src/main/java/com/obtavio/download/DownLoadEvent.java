/*
 * Mutable record of one download: a URL fixed at construction, a status code that starts as
 * DownLoadTask.WAIT, and a percent that starts at zero. Only the status and the percent change
 * later.
 */
package com.obtavio.download;

import java.io.Serializable;

/*
description: 一个下载的记录，随启动的Intent传给服务，并在EventBus上发布
 */
public class DownLoadEvent implements Serializable {
    /**
     * Never changes after construction; tests match events to files by the text after its last
     * slash.
     */
    private String url;
    //DownLoadTask的状态
    private int status = DownLoadTask.WAIT;
    //下载的百分比
    private int percent;

    public DownLoadEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
