/*
 * Appends timestamped lines to one text file under the app's files directory and mirrors each line
 * to logcat. Event lines start with I, and error lines start with E followed by the stack trace. A
 * class lock serialises the writes. Once the file grows past MAX_BYTES it is moved aside, and only
 * one previous file is kept.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 本机运行报告：各模块的事件与异常按行追加到应用私有目录（同时写入 logcat），诊断上传读取 latest()。
 * The file is rolled over once it passes 1 MiB, so it stays well under the 4 MiB the upload reads.
 */
final class RuntimeReport {
    private static final String TAG = "SmartCockpit";
    private static final long MAX_BYTES = 1024L * 1024L;

    private RuntimeReport() {
    }

    static void event(Context context, String message) {
        Log.i(TAG, message);
        append(context, "I " + message);
    }

    static void error(Context context, String message, Throwable error) {
        Log.e(TAG, message, error);
        append(context, "E " + message + "：" + Log.getStackTraceString(error));
    }

    /** The report file, or null while nothing has been recorded. */
    static File latest(Context context) {
        File file = file(context);
        return file.isFile() ? file : null;
    }

    private static synchronized void append(Context context, String text) {
        // A null context only skips the file; the logcat line was already written by the caller.
        if (context == null) return;
        try {
            File file = file(context);
            File directory = file.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) return;
            // Checked before writing, so the file can pass the limit by one line; any older
            // previous file is deleted so the rename can take its name.
            if (file.length() > MAX_BYTES) {
                File previous = new File(directory, "runtime-report.previous.txt");
                if (previous.exists()) previous.delete();
                file.renameTo(previous);
            }
            // Formats the date, the time with milliseconds, the text and the platform line
            // separator; Locale.ROOT keeps the digits ASCII.
            String line = String.format(Locale.ROOT, "%1$tF %1$tT.%1$tL %2$s%n", System.currentTimeMillis(), text);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // 日志写入失败不能影响车机功能。
        }
    }

    private static File file(Context context) {
        return new File(new File(context.getFilesDir(), "runtime-report"), "runtime-report.txt");
    }
}
