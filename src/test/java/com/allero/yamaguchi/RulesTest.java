package com.allero.yamaguchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Test;

/** The feed rules the jobs rest on (job 12). */
public class RulesTest {
    static FeedModel.Item speed(String road, String title, String band) { return new FeedModel.Item("i", title, "詳細", "", "speed", road, "", band); }

    @Test public void roadsSortNoticesFirstThenByRouteNumber() throws Exception {
        String url = "https://x.com/YamaguchiPolice/status/1";
        FeedModel model = FeedModel.parse(Feeds.feed(Feeds.item("other", "speed", "県道", "県道", "day", url), Feeds.item("n191", "speed", "国道191号", "国道191号", "day", url),
                Feeds.item("unnumbered", "speed", "国道", "国道", "day", url), Feeds.item("x", "x_notice", "", "告知", "", url), Feeds.item("n9", "speed", "国道9号", "国道9号", "day", url),
                Feeds.item("drink", "drink_driving", "", "飲酒", "", url), Feeds.item("orbis", "mobile_orbis", "", "可搬式", "", url)), FeedModel.today());
        assertEquals(List.of("orbis", "drink", "x", "n9", "n191", "unnumbered", "other"), model.items.stream().map(i -> i.id).collect(Collectors.toList()));
        // Four digits are no route number; the road falls back to the title's part before " / "
        RoadPresentation fourDigits = new RoadPresentation(speed("国道1234号", "t", "day")), fromTitle = new RoadPresentation(speed("", "国道2号 / 下関 / 長府", "day"));
        assertFalse(fourDigits.numbered); assertEquals(1000, fourDigits.order); assertEquals("不明", fourDigits.badgeMain);
        assertEquals("国道2号", fromTitle.road); assertEquals(2, fromTitle.order); assertEquals("管内：下関 / 長府", fromTitle.stations);
        // A notice keeps its title as the road and takes no stations from it
        RoadPresentation notice = new RoadPresentation(new FeedModel.Item("i", "国道2号 / 下関", "d", "", "x_notice", "国道2号", "", ""));
        assertEquals("国道2号 / 下関", notice.road); assertEquals("", notice.stations); assertFalse(notice.numbered);
    }

    @Test public void onlyHttpsPoliceAndXLinksAreAllowed() {
        assertTrue(FeedModel.allowedSourceUrl("https://www.pref.yamaguchi.lg.jp/site/police/123.html"));
        assertTrue(FeedModel.allowedSourceUrl("https://www.pref.yamaguchi.lg.jp/uploaded/attachment/9.pdf"));
        assertTrue(FeedModel.allowedSourceUrl("https://x.com/YamaguchiPolice/status/1869"));
        for (String url : new String[] { "http://www.pref.yamaguchi.lg.jp/site/police/1.html", "https://user@www.pref.yamaguchi.lg.jp/site/police/1.html",
                "https://www.pref.yamaguchi.lg.jp/site/other/1.html", "https://WWW.pref.yamaguchi.lg.jp/site/police/1.html", "https://x.com/YamaguchiPolice/status/12a",
                "https://x.com/Other/status/1", "https://evil.x.com/YamaguchiPolice/status/1", "https://x.com", "https:opaque", "not a url", "" })
            assertFalse(url, FeedModel.allowedSourceUrl(url));
    }

    static void rejected(String json) {
        try { FeedModel.parse(json, "2026-12-15"); throw new AssertionError("accepted " + json); } catch (JSONException expected) { }
    }

    @Test public void feedsOfAnotherSchemaOrPrefectureOrWithoutCoverageAreRejected() throws Exception {
        String base = "{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{},\"hp_coverage_dates\":[]}";
        assertTrue(FeedModel.parse(base, "2026-12-15").items.isEmpty());
        rejected(base.replace(":1,", ":2,")); rejected(base.replace("山口県", "広島県")); rejected(base.replace(",\"hp_coverage_dates\":[]", "")); rejected(base.replace("\"days\":{},", ""));
        rejected("{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{\"2026-12-15\":[{\"id\":\"a\",\"title\":\"t\",\"detail\":\"d\"}]},\"hp_coverage_dates\":[]}");
    }

    @Test public void itemsTakeDefaultsAndTheirTimeLabels() throws Exception {
        FeedModel model = FeedModel.parse("{\"schema_version\":1,\"prefecture\":\"山口県\",\"hp_coverage_dates\":[\"2026-12-14\"],\"days\":{\"2026-12-15\":["
                + "{\"id\":\"a\",\"title\":\"国道2号\",\"detail\":\"随時\",\"source_url\":\"u\",\"police_stations\":[\"岩国\",\"柳井\"]}]}}", "2026-12-15");
        FeedModel.Item item = model.items.get(0);
        assertEquals("speed", item.kind); assertEquals("unspecified", item.timeBand); assertEquals("", item.road); assertEquals("岩国・柳井", item.stations);
        assertEquals("随時", item.timeLabel(false));
        assertEquals("夜間 18〜翌6時", speed("", "t", "night_early").timeLabel(true)); assertEquals("早朝 0〜6時・前日夜から", speed("", "t", "early").timeLabel(true));
        assertEquals("昼間 6:00〜18:00", speed("", "t", "day").timeLabel(false));
        assertEquals("詳細", new FeedModel.Item("i", "t", "詳細", "", "drink_driving", "", "", "day").timeLabel(false));
        // Coverage needs the exact date; a date missing from "days" is just empty
        assertFalse(model.covered); assertEquals("本日のHP計画は未取得です。表示情報は一部の可能性があります。", model.coverageMessage());
        FeedModel covered = FeedModel.parse("{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{},\"hp_coverage_dates\":[\"2026-12-15\"]}", "2026-12-15");
        assertTrue(covered.covered && covered.items.isEmpty()); assertEquals("", covered.coverageMessage());
        assertEquals("取得した公表情報に本日の予定はありません。\n予定外の取締りは行われる場合があります。", covered.emptyMessage());
    }

    @Test public void dateAndSourceLabels() throws Exception {
        String head = "{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{},\"hp_coverage_dates\":[]";
        FeedModel model = FeedModel.parse(head + ",\"hp_updated_at\":\"2026-12-15T08:30:00+09:00\",\"x_status\":\"api\",\"x_verified_at\":\"2026-12-15T07:00\"}", "2026-12-15");
        assertEquals("12月15日（火）", model.dateLabel());
        assertEquals("HP更新 12-15 08:30 / X確認 2026-12-15", model.sourceLabel());
        assertEquals("HP更新 未取得 / X確認 不明", FeedModel.parse(head + ",\"hp_updated_at\":\"2026-12-15\",\"x_status\":\"api\"}", "2026-12-15").sourceLabel());
        assertEquals("HP更新 未取得 / Xは確認済み投稿", FeedModel.parse(head + ",\"x_status\":\"manual_snapshot\"}", "2026-12-15").sourceLabel());
        assertEquals("HP更新 未取得 / X未取得", FeedModel.parse(head + ",\"x_status\":\"other\"}", "2026-12-15").sourceLabel());
    }
}
