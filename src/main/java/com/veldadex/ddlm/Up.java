/*
 * Builds a target path in the app's external Downloads folder, named after the URL's last path
 * segment, starts an Aria download to it, and returns that path at once, before any bytes are
 * written.
 */
package com.veldadex.ddlm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.arialyy.aria.core.Aria;

import java.io.File;

/**
 * 用Aria在后台下载文件到应用的外部下载目录
 */
class Up {

    public Up(Context context) {
        mContext = context;
    }

    /**
     * 开始下载，返回文件保存的路径
     */
    public String start(String url) {
        String path = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(url).getLastPathSegment()).getPath();
        Aria.download(this).load(url).setFilePath(path).create();
        return path;
    }

    Context mContext;
}
