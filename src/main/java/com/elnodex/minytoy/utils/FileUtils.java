/*
 * Resolves a themes folder inside the app cache, creating it on first use, and reads a stream
 * fully into a String. Only the folder lookup needs BaseApplication to have been created.
 */
package com.elnodex.minytoy.utils;

import com.elnodex.minytoy.activities.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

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

    /**
     * Reads the whole stream as text, however many reads it takes, and closes it.
     */
    public static String readText(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // toString decodes the collected bytes with the platform default charset.
            return out.toString();
        } finally {
            is.close();
        }
    }
}
