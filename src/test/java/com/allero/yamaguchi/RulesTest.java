package com.allero.yamaguchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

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
}
