/*
 * Checks FeedModel, RoadPresentation and WidgetSchedule directly, with no screen involved,
 * building items with the Item constructor or by parsing JSON. Most parses pin the date to
 * 2026-12-15, and times come from at in Japan time, so results do not depend on the clock. Feeds
 * from Feeds.feed are re-dated by replacing today's date. The tests cover road ordering, the
 * source-link allow-list, feed validation, labels, widget states and the 6:00, 18:00 and midnight
 * boundaries.
 */
package com.allero.yamaguchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Test;

/** The feed rules the jobs rest on (job 12). */
public class RulesTest {
    /**
     * Argument order is id, title, detail, source URL, kind, road, stations, time band. This
     * helper leaves the URL and stations empty.
     */
    static FeedModel.Item speed(String road, String title, String band) { return new FeedModel.Item("i", title, "詳細", "", "speed", road, "", band); }

    @Test public void roadsSortNoticesFirstThenByRouteNumber() {
        RoadPresentation[] notices = new RoadPresentation[3]; String[] kinds = { "mobile_orbis", "drink_driving", "x_notice" };
        for (int i = 0; i < 3; i++) notices[i] = new RoadPresentation(new FeedModel.Item("i", "国道2号 / 下関", "d", "", kinds[i], "国道2号", "", ""));
        // Notices sort before every road: mobile_orbis -3, drink_driving -2, x_notice -1.
        assertEquals(List.of(-3, -2, -1), List.of(notices[0].order, notices[1].order, notices[2].order));
        // A notice keeps its title as the road; four digits are no route number; a speed item without a road takes it from its title
        assertEquals("国道2号 / 下関", notices[2].road); assertEquals("", notices[2].stations);
        RoadPresentation fourDigits = new RoadPresentation(speed("国道1234号", "t", "day")), fromTitle = new RoadPresentation(speed("", "国道2号 / 下関 / 長府", "day"));
        // A four-digit route counts as unnumbered and gets order 1000, after any numbered route.
        assertFalse(fourDigits.numbered); assertEquals(1000, fourDigits.order);
        // The road comes from the title's first " / " part, and its number 2 becomes the order.
        // The remaining parts keep their separator and gain the 管内 prefix.
        assertEquals("国道2号", fromTitle.road); assertEquals(2, fromTitle.order); assertEquals("管内：下関 / 長府", fromTitle.stations);
    }

    @Test public void onlyHttpsPoliceAndXLinksAreAllowed() {
        assertTrue(FeedModel.allowedSourceUrl("https://www.pref.yamaguchi.lg.jp/site/police/123.html"));
        assertTrue(FeedModel.allowedSourceUrl("https://www.pref.yamaguchi.lg.jp/uploaded/attachment/9.pdf"));
        assertTrue(FeedModel.allowedSourceUrl("https://x.com/YamaguchiPolice/status/1869"));
        // Rejected in turn: plain HTTP, user info, another path, an upper-case host (the match is
        // case-sensitive), a non-numeric status ID, another account, a subdomain, a bare host, an
        // opaque URI and unparseable text.
        for (String url : new String[] { "http://www.pref.yamaguchi.lg.jp/site/police/1.html", "https://user@www.pref.yamaguchi.lg.jp/site/police/1.html",
                "https://www.pref.yamaguchi.lg.jp/site/other/1.html", "https://WWW.pref.yamaguchi.lg.jp/site/police/1.html", "https://x.com/YamaguchiPolice/status/12a",
                "https://x.com/Other/status/1", "https://evil.x.com/YamaguchiPolice/status/1", "https://x.com", "https:opaque", "not a url", "" })
            assertFalse(url, FeedModel.allowedSourceUrl(url));
    }

    static void rejected(String json) {
        // Passes only if parse throws JSONException; any other exception escapes and fails the
        // test.
        try { FeedModel.parse(json, "2026-12-15"); throw new AssertionError("accepted " + json); } catch (JSONException expected) { }
    }

    @Test public void feedsOfAnotherSchemaOrPrefectureOrWithoutCoverageAreRejected() throws Exception {
        String base = "{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{},\"hp_coverage_dates\":[]}";
        // The smallest accepted feed: schema 1, the prefecture, an empty days object and an empty
        // coverage list.
        assertTrue(FeedModel.parse(base, "2026-12-15").items.isEmpty());
        // Any one of these changes makes the feed invalid: schema 2, another prefecture, no
        // hp_coverage_dates, or no days.
        rejected(base.replace(":1,", ":2,")); rejected(base.replace("山口県", "広島県")); rejected(base.replace(",\"hp_coverage_dates\":[]", "")); rejected(base.replace("\"days\":{},", ""));
        // An item without source_url is rejected even though id, title and detail are present.
        rejected("{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{\"2026-12-15\":[{\"id\":\"a\",\"title\":\"t\",\"detail\":\"d\"}]},\"hp_coverage_dates\":[]}");
    }

    @Test public void itemsTakeDefaultsAndTheirTimeLabels() throws Exception {
        FeedModel model = FeedModel.parse("{\"schema_version\":1,\"prefecture\":\"山口県\",\"hp_coverage_dates\":[\"2026-12-14\"],\"days\":{\"2026-12-15\":["
                + "{\"id\":\"a\",\"title\":\"国道2号\",\"detail\":\"随時\",\"source_url\":\"u\",\"police_stations\":[\"岩国\",\"柳井\"]}]}}", "2026-12-15");
        FeedModel.Item item = model.items.get(0);
        // kind defaults to speed, the time band to unspecified and road to empty. police_stations
        // are joined with "・".
        assertEquals("speed", item.kind); assertEquals("unspecified", item.timeBand); assertEquals("", item.road); assertEquals("岩国・柳井", item.stations);
        // An unspecified band has no time to show, so the label falls back to the detail.
        assertEquals("随時", item.timeLabel(false));
        // true gives the short labels, false the long form.
        assertEquals("夜間 18〜翌6時", speed("", "t", "night_early").timeLabel(true)); assertEquals("早朝 0〜6時・前日夜から", speed("", "t", "early").timeLabel(true));
        assertEquals("昼間 6:00〜18:00", speed("", "t", "day").timeLabel(false));
        // A non-speed item shows its detail even with a day band.
        assertEquals("詳細", new FeedModel.Item("i", "t", "詳細", "", "drink_driving", "", "", "day").timeLabel(false));
        // Coverage needs the exact date; a date missing from "days" is just empty
        assertFalse(model.covered); assertEquals("本日のHP計画は未取得です。表示情報は一部の可能性があります。", model.coverageMessage());
        FeedModel covered = FeedModel.parse("{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{},\"hp_coverage_dates\":[\"2026-12-15\"]}", "2026-12-15");
        // A covered date with no items gives no coverage warning and the empty message instead.
        assertTrue(covered.covered && covered.items.isEmpty()); assertEquals("", covered.coverageMessage());
        assertEquals("取得した公表情報に本日の予定はありません。\n予定外の取締りは行われる場合があります。", covered.emptyMessage());
    }

    @Test public void dateAndSourceLabels() throws Exception {
        String head = "{\"schema_version\":1,\"prefecture\":\"山口県\",\"days\":{},\"hp_coverage_dates\":[]";
        FeedModel model = FeedModel.parse(head + ",\"hp_updated_at\":\"2026-12-15T08:30:00+09:00\",\"x_status\":\"api\",\"x_verified_at\":\"2026-12-15T07:00\"}", "2026-12-15");
        // The date label for the pinned date, in month-day form with the weekday.
        assertEquals("12月15日（火）", model.dateLabel());
        // With the api status, the X part shows the date part of x_verified_at. The HP part shows
        // month-day and time from an offset timestamp.
        assertEquals("HP更新 12-15 08:30 / X確認 2026-12-15", model.sourceLabel());
        // A date-only hp_updated_at counts as not fetched, and api without x_verified_at reads as
        // unknown.
        assertEquals("HP更新 未取得 / X確認 不明", FeedModel.parse(head + ",\"hp_updated_at\":\"2026-12-15\",\"x_status\":\"api\"}", "2026-12-15").sourceLabel());
        assertEquals("HP更新 未取得 / Xは確認済み投稿", FeedModel.parse(head + ",\"x_status\":\"manual_snapshot\"}", "2026-12-15").sourceLabel());
        assertEquals("HP更新 未取得 / X未取得", FeedModel.parse(head + ",\"x_status\":\"other\"}", "2026-12-15").sourceLabel());
    }

    /**
     * Always December 2026, in FeedModel.JAPAN.
     */
    static ZonedDateTime at(int day, int hour, int minute) { return ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, FeedModel.JAPAN); }

    /**
     * One token per row, in schedule order: the item id followed by its state mark.
     */
    static String states(WidgetSchedule schedule) { return schedule.rows.stream().map(r -> r.item.id + r.state.mark).collect(Collectors.joining(" ")); }

    @Test public void statesFollowTheBandsWithExclusiveEnds() throws Exception {
        String url = "u";
        FeedModel model = FeedModel.parse(Feeds.feed(Feeds.item("day", "speed", "国道9号", "国道9号", "day", url), Feeds.item("night", "speed", "国道2号", "国道2号", "night_early", url),
                Feeds.item("early", "speed", "国道191号", "国道191号", "early", url), Feeds.item("open", "speed", "国道188号", "国道188号", "unspecified", url), Feeds.item("x", "x_notice", "", "告知", "", url)).replace(FeedModel.today(), "2026-12-15"), "2026-12-15");
        WidgetSchedule dawn = new WidgetSchedule(model, at(15, 5, 59));
        // Order is within, then before (earlier band first), then the notice and the unspecified
        // item, then ended rows. At 05:59 the early band is still inside its 0–6 window.
        assertEquals("early🚨 day予定 night予定 x告 open告", states(dawn));
        // The summary counts within, before, ended and notices. commonTime is empty because the
        // speed items have different bands.
        assertEquals("🚨1 予定2 終0 告2", dawn.summary()); assertEquals("", dawn.commonTime);
        // Ends are exclusive: at 6:00 the early band has ended and the day band has begun.
        assertEquals("day🚨 night予定 x告 open告 early終", states(new WidgetSchedule(model, at(15, 6, 0))));
        assertEquals("night🚨 x告 open告 day終 early終", states(new WidgetSchedule(model, at(15, 18, 0))));
        // night_early runs until 6:00 the next day, so it is still within at 05:59 on the 16th.
        assertEquals("night🚨 x告 open告 day終 early終", states(new WidgetSchedule(model, at(16, 5, 59))));
        // 6:00 on the 16th, given in UTC, still ends every band, so the time is read in Japan
        // time. Ended rows list the latest end first.
        WidgetSchedule after = new WidgetSchedule(model, at(16, 6, 0).withZoneSameInstant(ZoneOffset.UTC));
        assertEquals("x告 open告 night終 day終 early終", states(after)); assertEquals("🚨0 予定0 終3 告2", after.summary());
    }

    @Test public void commonTimeNeedsOneSharedPublishedTime() throws Exception {
        String day = Feeds.item("a", "speed", "国道2号", "国道2号", "day", "u"), notice = Feeds.item("x", "x_notice", "", "告知", "", "u");
        // Both day items share one band, so the common time is its short form, 6-18.
        assertEquals("6-18", new WidgetSchedule(FeedModel.parse(Feeds.feed(day, day.replace("\"a\"", "\"b\"")), FeedModel.today()), at(15, 12, 0)).commonTime);
        // Notices have no band, so they never give a common time.
        assertEquals("", new WidgetSchedule(FeedModel.parse(Feeds.feed(notice), FeedModel.today()), at(15, 12, 0)).commonTime);
        WidgetSchedule none = new WidgetSchedule(null, at(15, 12, 0));
        // A null model gives no rows and a summary with no notice count.
        assertEquals("", none.commonTime); assertEquals("🚨0 予定0 終0", none.summary()); assertTrue(none.rows.isEmpty());
    }

    @Test public void nextBoundaryIsTheNextOfSixEighteenAndMidnight() {
        // Boundaries are exclusive: a time exactly on one moves on to the next.
        assertEquals(at(15, 6, 0), WidgetSchedule.nextBoundary(at(15, 0, 0)));
        assertEquals(at(15, 18, 0), WidgetSchedule.nextBoundary(at(15, 6, 0)));
        assertEquals(at(16, 0, 0), WidgetSchedule.nextBoundary(at(15, 18, 0)));
        // A UTC input still returns midnight in Japan time. assertEquals on ZonedDateTime also
        // compares zones, so the result is in FeedModel.JAPAN.
        assertEquals(at(16, 0, 0), WidgetSchedule.nextBoundary(at(15, 19, 30).withZoneSameInstant(ZoneOffset.UTC)));
    }
}
