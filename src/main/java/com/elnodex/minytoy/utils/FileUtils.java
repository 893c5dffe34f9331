package com.elnodex.minytoy.utils;

import com.elnodex.minytoy.activities.BaseApplication;

import java.io.File;

/**
 * 文件工具：从打印机下载的主题文件(.png/.txt)存放的缓存目录
 */
public class FileUtils {

    public static File getCacheDir() {
        File dir = new File(BaseApplication.getApplication().getCacheDir(), "themes");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
