/*
 * Keeps the last good feed in the private "feed" preferences, together with the time of the last
 * successful check and a failure flag. `cached` parses either the stored JSON or the bundled
 * bootstrap file for today's date. `refresh` downloads the feed, stores it only if it parses, and
 * finally redraws every widget and broadcasts `CHANGED`. `refresh` does blocking network I/O, so
 * it must run off the main thread; `MainActivity` submits it to a worker.
 */
package com.allero.yamaguchi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class FeedStore {
    public static final String CHANGED = "com.allero.yamaguchi.DATA_CHANGED";
    /**
     * The URL can be overridden with the `yamaguchi.feed_url` system property.
     */
    public static final String FEED_URL = System.getProperty("yamaguchi.feed_url", "https://orbis.example/data/widget_yamaguchi.json");

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("feed", Context.MODE_PRIVATE);
    }

    /**
     * Parsing is repeated on every call with the current Japan date, so the same stored JSON shows
     * a different day's entries after midnight. It returns null when neither source can be read or
     * parsed.
     */
    public static FeedModel cached(Context context) {
        String json = prefs(context).getString("json", "");
        if (json.isEmpty()) {
            // 未取得時は同梱のJSONを読む
            try (InputStream input = context.getAssets().open("bootstrap.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096]; int read;
                while ((read = input.read(chunk)) != -1) bytes.write(chunk, 0, read);
                json = bytes.toString(StandardCharsets.UTF_8.name());
            }
            catch (Exception ignored) { return null; }
        }
        try { return FeedModel.parse(json, FeedModel.today()); } catch (Exception ignored) { return null; }
    }

    public static String status(Context context) {
        // "checked" holds a "M/d HH:mm" time written by `refresh`, or 未取得 before the first
        // success.
        String time = prefs(context).getString("checked", "未取得");
        return (prefs(context).getBoolean("failed", false) ? "通信エラー・前回確認 " : "端末確認 ") + time;
    }

    public static String compactStatus(Context context) {
        if (prefs(context).getBoolean("failed", false)) return "通信エラー";
        String time = prefs(context).getString("checked", "未取得");
        // Text up to the first space is dropped, so a stored "M/d HH:mm" keeps only "HH:mm". The
        // space-free 未取得 is shown unchanged.
        int space = time.indexOf(' ');
        return "確認 " + (space < 0 ? time : time.substring(space + 1));
    }

    public static void refresh(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(FEED_URL).openConnection();
            connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx reply is not 200 and counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "YamaguchiTodayWidget/1.0");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP error"); // 応答本文は扱わず、通信失敗として処理する
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                // 上限付きで読み込む
                byte[] chunk = new byte[4096]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before each write, so the body is rejected once it would pass
                    // 1,000,000 bytes. With 4096-byte chunks, nothing above the limit is ever
                    // buffered.
                    if (bytes.size() + read > 1000000) throw new Exception("Feed too large");
                    bytes.write(chunk, 0, read);
                }
            }
            String json = bytes.toString(StandardCharsets.UTF_8.name());
            // The result is discarded; parsing only validates the feed, so a malformed or
            // wrong-prefecture feed never replaces the stored copy.
            FeedModel.parse(json, FeedModel.today());
            String checked = ZonedDateTime.now(FeedModel.JAPAN).format(DateTimeFormatter.ofPattern("M/d HH:mm"));
            // `commit` writes synchronously, so `renderAll` and the receivers of the broadcast in
            // `finally` already see the new values.
            prefs(context).edit().putString("json", json).putString("checked", checked).putBoolean("failed", false).commit();
        } catch (Exception ignored) {
            // Only the flag changes, so the previous JSON and "checked" time stay. `status` then
            // reads 通信エラー・前回確認 followed by the old time.
            prefs(context).edit().putBoolean("failed", true).commit();
        } finally {
            // 成功・失敗どちらでも接続を確実に閉じ、ウィジェットとアプリ画面へ状態反映を通知する
            if (connection != null) connection.disconnect();
            TodayWidget.renderAll(context);
            // `setPackage` limits delivery to this app's own receivers.
            context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
        }
    }
}
