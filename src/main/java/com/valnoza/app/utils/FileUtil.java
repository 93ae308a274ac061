package com.valnoza.app.utils;

import android.os.Environment;

import com.valnoza.app.entity.GridItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's picture folders on external storage. Each path ends in '/' and holds no dot, since
 * downloaded pictures are dated by the part of their path before the first dot.
 */
public class FileUtil {

    private static String folder(String name) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Valnoza/" + name + "/";
        createDirectory(path);
        return path;
    }

    /** 抓拍图片 */
    public static String getCamPath() {
        return folder("Camera");
    }

    /** 报警图片 */
    public static String getAlarmPath() {
        return folder("Alarm");
    }

    /** 访客图片 */
    public static String getVisitPath() {
        return folder("Visit");
    }

    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // mkdirs returns false for a folder that already exists, so the isDirectory check comes
        // first.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The captured pictures, each dated by the day it was written.
     */
    public static List<GridItem> getAllFile() {
        List<GridItem> items = new ArrayList<>();
        File[] files = new File(getCamPath()).listFiles();
        // listFiles gives null for a missing folder or an I/O error; that yields an empty list.
        if (files == null) {
            return items;
        }
        // SimpleDateFormat is not thread-safe, so each call builds its own; days follow the
        // device's time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (File file : files) {
            if (file.isFile()) {
                // Order is that of listFiles, which is unspecified; callers sort.
                items.add(new GridItem(file.getAbsolutePath(), day.format(new Date(file.lastModified()))));
            }
        }
        return items;
    }
}
