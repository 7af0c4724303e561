/*
 * Stand-in for Logan (com.dianping.logan), which no registry here serves. Each entry is appended
 * as one JSON line to the file of the day under the configured path. Logan's mmap cache and its
 * encryption are not rebuilt: the files hold plain text, and the cache path, key and IV are
 * unused.
 */
package com.dianping.logan;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class Logan {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final long MB = 1024 * 1024L;

    private static LoganConfig config;

    public static void init(LoganConfig loganConfig) {
        config = loganConfig;
    }

    /**
     * Appends the entry with its type and time; nothing is written before init, when the disk
     * has less than minSDCard free, or once the day's file has reached maxFile.
     */
    public static synchronized void w(String log, int type) {
        // Before init this stub drops the entry, unlike Logan, which throws a RuntimeException.
        if (config == null) {
            return;
        }
        File dir = new File(config.path);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        if (dir.getUsableSpace() < config.minSDCard * MB) {
            return;
        }
        long today = Util.getCurrentTime();
        File file = new File(dir, String.valueOf(today));
        if (!file.exists()) {
            deleteOldFiles(dir, today);
        } else if (file.length() >= config.maxFile * MB) {
            return;
        }
        Map<String, Object> entry = new HashMap<>();
        entry.put("c", log);
        entry.put("f", type);
        entry.put("l", System.currentTimeMillis());
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(JSON.toJSONString(entry) + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void deleteOldFiles(File dir, long today) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                if (Long.parseLong(file.getName()) <= today - config.day * DAY_MILLIS) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            } catch (NumberFormatException ignored) {
                // not a day's file
            }
        }
    }
}
