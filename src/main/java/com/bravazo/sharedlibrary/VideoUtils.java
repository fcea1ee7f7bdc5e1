package com.bravazo.sharedlibrary;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VideoUtils {
    // Video files the app lists.
    private static final Set<String> SUPPORTED = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "mov", "3gp", "3g2", "mkv", "webm", "ts", "m2ts", "mts",
            "mpg", "mpeg", "avi", "wmv", "asf", "flv", "vob", "divx"));
    // Of those, the containers the built-in player cannot open; they go to an external player.
    private static final Set<String> EXTERNAL = new HashSet<String>(Arrays.asList(
            "avi", "wmv", "asf", "flv", "vob", "divx", "m2ts", "mts"));

    public static boolean isSupportedVideo(String extension) {
        return extension != null && SUPPORTED.contains(StringUtils.getFileExtension("." + extension));
    }

    /**
     * True when the file needs an external player such as VLC, judged by its extension.
     */
    public static boolean isVLC(Context context, String fileName) {
        return fileName != null && EXTERNAL.contains(StringUtils.getFileExtension(fileName));
    }
}
