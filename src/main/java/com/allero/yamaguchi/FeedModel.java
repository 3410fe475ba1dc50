/*
 * Parses the prefecture's JSON feed for one date into an immutable model and builds the Japanese
 * labels that the screen and widget show. `parse` rejects any feed that does not declare schema
 * version 1 and the expected prefecture. It then reads that date's entries from `days`, sorts them
 * by the order value of `RoadPresentation`, and marks the date as covered if it appears in
 * `hp_coverage_dates`. `allowedSourceUrl` restricts which source links may be opened.
 */
package com.allero.yamaguchi;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedModel {
    /**
     * Japan time is used instead of the device zone, so `today()` and the refresh timestamp in
     * `FeedStore` roll over at midnight in Japan.
     */
    public static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    public final String date, hpUpdatedAt, xStatus, xVerifiedAt;
    public final boolean covered;
    public final List<Item> items;

    private FeedModel(String date, List<Item> items, boolean covered, String hpUpdatedAt, String xStatus, String xVerifiedAt) {
        this.date = date; this.items = items; this.covered = covered; this.hpUpdatedAt = hpUpdatedAt; this.xStatus = xStatus; this.xVerifiedAt = xVerifiedAt;
    }

    public static String today() { return LocalDate.now(JAPAN).toString(); }

    /**
     * `date` must be an ISO `yyyy-MM-dd` string, because it is both a key of `days` and the input
     * to `dateLabel`. Missing required keys or wrong types throw `JSONException`, but a date
     * absent from `days` just yields an empty list.
     */
    public static FeedModel parse(String json, String date) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.getInt("schema_version") != 1 || !"山口県".equals(root.getString("prefecture")))
            throw new JSONException("山口県のデータ形式を確認できません");
        List<Item> entries = new ArrayList<>();
        JSONArray day = root.getJSONObject("days").optJSONArray(date);
        if (day != null) for (int i = 0; i < day.length(); i++) {
            JSONObject e = day.getJSONObject(i);
            JSONArray s = e.optJSONArray("police_stations");
            List<String> stations = new ArrayList<>();
            // Stations are joined with "・", so a missing or empty array becomes an empty string.
            if (s != null) for (int j = 0; j < s.length(); j++) stations.add(s.getString(j));
            // `id`, `title`, `detail` and `source_url` are required. A missing `kind` counts as
            // "speed", and a missing `time_band` becomes "unspecified", which falls to the default
            // branch of `timeLabel`.
            entries.add(new Item(e.getString("id"), e.getString("title"), e.getString("detail"), e.getString("source_url"),
                    e.optString("kind", "speed"), e.optString("road", ""), String.join("・", stations), e.optString("time_band", "unspecified")));
        }
        // 道路表示の並び順で整列する
        entries.sort(Comparator.comparingInt(item -> new RoadPresentation(item).order));
        JSONArray coverage = root.getJSONArray("hp_coverage_dates");
        boolean todayCovered = false;
        // Every coverage entry is compared, so duplicates do no harm and one match is enough to
        // set `covered`.
        for (int i = 0; i < coverage.length(); i++) todayCovered |= date.equals(coverage.getString(i));
        // A missing `x_status` becomes "unavailable", which `sourceLabel` shows as X未取得.
        return new FeedModel(date, entries, todayCovered, root.optString("hp_updated_at", ""), root.optString("x_status", "unavailable"), root.optString("x_verified_at", ""));
    }

    public String dateLabel() {
        // The pattern gives month and day without zero padding, followed by the Japanese short
        // weekday in brackets.
        return LocalDate.parse(date).format(DateTimeFormatter.ofPattern("M月d日（E）", Locale.JAPANESE));
    }

    public String coverageMessage() {
        return covered ? "" : "本日のHP計画は未取得です。表示情報は一部の可能性があります。";
    }

    public String emptyMessage() {
        return covered ? "取得した公表情報に本日の予定はありません。\n予定外の取締りは行われる場合があります。" : "本日の公表予定を取得できていません。\n更新するか、県警の原情報をご確認ください。";
    }

    public String sourceLabel() {
        // On an ISO local date-time, characters 5 to 15 keep the month-day and hour-minute parts
        // and drop the year and seconds. Any value shorter than 16 characters, including the empty
        // default, shows 未取得.
        String hp = "HP更新 " + (hpUpdatedAt.length() >= 16 ? hpUpdatedAt.substring(5, 16).replace('T', ' ') : "未取得");
        // For "api", only the first ten characters of the verification time are kept, which is the
        // date part of an ISO timestamp. Any status other than the two named ones shows X未取得.
        String x = "manual_snapshot".equals(xStatus) ? "Xは確認済み投稿" : "api".equals(xStatus) ? "X確認 " + (xVerifiedAt.length() >= 10 ? xVerifiedAt.substring(0, 10) : "不明") : "X未取得";
        return hp + " / " + x;
    }

    /**
     * Accepts only https links without user info: either the prefectural site under its two police
     * path prefixes, or an x.com status URL with a numeric id. Host matching is exact, and
     * malformed input that makes `URI.create` throw returns false.
     */
    public static boolean allowedSourceUrl(String value) {
        try {
            URI u = URI.create(value);
            if (!"https".equals(u.getScheme()) || u.getUserInfo() != null) return false;
            if ("www.pref.yamaguchi.lg.jp".equals(u.getHost()))
                return u.getPath().startsWith("/site/police/") || u.getPath().startsWith("/uploaded/attachment/");
            return "x.com".equals(u.getHost()) && u.getPath().matches("/YamaguchiPolice/status/[0-9]+");
        } catch (IllegalArgumentException ignored) { return false; }
    }

    public static final class Item {
        public final String id, title, detail, sourceUrl, kind, road, stations, timeBand;
        public Item(String id, String title, String detail, String sourceUrl, String kind, String road, String stations, String timeBand) {
            this.id = id; this.title = title; this.detail = detail; this.sourceUrl = sourceUrl; this.kind = kind; this.road = road; this.stations = stations; this.timeBand = timeBand;
        }
        public String timeLabel(boolean compact) {
            // Non-speed entries and unknown bands fall back to the feed's `detail` text. `compact`
            // only picks the shorter wording.
            if (!"speed".equals(kind)) return detail;
            switch (timeBand) {
                case "day": return compact ? "昼間 6〜18時" : "昼間 6:00〜18:00";
                case "night_early": return compact ? "夜間 18〜翌6時" : "夜間 18:00〜翌6:00";
                case "early": return compact ? "早朝 0〜6時・前日夜から" : "早朝 0:00〜6:00（前日夜から）";
                default: return detail;
            }
        }
    }
}
