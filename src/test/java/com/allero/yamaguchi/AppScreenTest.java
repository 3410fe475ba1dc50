/*
 * Drives the app's main screen under Robolectric and checks what it draws and which activities its
 * taps start. The static helpers read the screen as a flat list of its container's children, so
 * lines, buttons and rows are found by text or by the row_root id rather than by position.
 * FeedRefreshTest and TodayWidgetTest reuse these helpers. Tests seed the "feed" preferences
 * through Feeds.store before launching. Every launch waits on Feeds.awaitRefresh, because the
 * activity starts a refresh of its own that must report back before any assertion runs.
 */
package com.allero.yamaguchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {
    /**
     * An address the allow-list accepts: HTTPS, the exact host and the police path. The tests set
     * it against links that must not open.
     */
    static final String ALLOWED = "https://www.pref.yamaguchi.lg.jp/site/police/1.html";

    /** The screen's lines, buttons and rows, top to bottom. */
    static List<View> children(MainActivity activity) {
        // Descends from the content frame through two first children to reach the container that
        // holds the screen's lines. If the layout gains or loses a level of nesting, every helper
        // here reads the wrong group.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Only direct children are collected, so text inside a row is reached through text(row,
        // id), not through lines.
        List<View> views = new ArrayList<>(); for (int i = 0; i < content.getChildCount(); i++) views.add(content.getChildAt(i)); return views;
    }

    /**
     * Buttons are TextViews too, so their labels appear here in screen order along with the plain
     * lines.
     */
    static List<String> lines(MainActivity activity) { return children(activity).stream().filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList()); }

    /**
     * Rows are recognised only by their root id, so a row layout whose root changes id drops out
     * of these counts.
     */
    static List<View> rows(MainActivity activity) { return children(activity).stream().filter(v -> v.getId() == R.id.row_root).collect(Collectors.toList()); }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    static void click(MainActivity activity, String label) {
        // Clicks the first direct child whose whole text equals the label. A missing label throws
        // NoSuchElementException rather than passing silently.
        children(activity).stream().filter(v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())).findFirst().orElseThrow().performClick();
    }

    /** Launches the app screen as Android does and waits for the launch's own refresh, which fails: no feed server runs. */
    static MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup runs the whole launch lifecycle inside the wait, so the refresh it starts has sent
        // CHANGED before the activity is returned.
        Feeds.awaitRefresh(controller::setup); return controller.get();
    }

    @Test public void firstLaunchShowsTheBundledFeed() {
        // Built without setup so the screen can be read after onCreate alone, before start and
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Feeds.awaitRefresh(controller::create);
        // onCreate drew before its refresh began
        List<String> lines = lines(controller.get());
        assertEquals("山口県 今日の取締り予定", lines.get(0));
        // The second line joins the cached feed's date label with a fixed region suffix, so it
        // follows whatever FeedStore.cached returns when nothing is stored.
        assertEquals(FeedStore.cached(controller.get()).dateLabel() + " / 山口県全域・非公式", lines.get(1));
        assertTrue(lines.contains("本日のHP計画は未取得です。表示情報は一部の可能性があります。"));
        assertTrue(lines.contains("本日の公表予定を取得できていません。\n更新するか、県警の原情報をご確認ください。"));
        // With no feed stored, both the HP update part and the X part of the source label report
        // nothing fetched.
        assertTrue(lines.contains("HP更新 未取得 / X未取得"));
        assertTrue(lines.contains("端末確認 未取得"));
        assertTrue(lines.contains("地図を開く"));
        assertTrue(rows(controller.get()).isEmpty());
        controller.start().resume().visible();
        // The failed refresh shows in the status only after start, resume and visible. With no
        // earlier success, the last-check part stays unfetched.
        assertTrue(lines(controller.get()).contains("通信エラー・前回確認 未取得"));
    }

    @Test public void storedFeedShowsOneRowPerItemInRoadOrder() {
        // Items are stored in an order unlike the expected one, so the test proves the screen
        // sorts them.
        Feeds.store(Feeds.feed(Feeds.item("a", "speed", "国道191号", "国道191号 / 萩・長門", "day", ALLOWED),
                Feeds.item("b", "speed", "県道", "県道 / 山口", "night_early", ALLOWED),
                Feeds.item("c", "speed", "", "国道その他 / 下関", "early", ALLOWED),
                Feeds.item("d", "speed", "国道9号", "国道9号", "day", ALLOWED),
                Feeds.item("e", "drink_driving", "", "飲酒運転取締り", "", ALLOWED)));
        MainActivity activity = launch(new Intent());
        List<View> rows = rows(activity);
        assertEquals(5, rows.size());
        // Expected order: the drink-driving notice first, then numbered national routes ascending
        // (9 before 191), then the national road with no published number, then the prefectural
        // road. The fourth column is empty when a title has no " / " part. The drink-driving row
        // shows its detail because it is not a speed item.
        String[][] expected = { { "飲酒", "取締り", "飲酒運転取締り", "", "詳細e" }, { "国道", "9", "国道9号", "", "昼間 6:00〜18:00" },
                { "国道", "191", "国道191号", "管内：萩・長門", "昼間 6:00〜18:00" }, { "国道", "不明", "国道（番号未公表）", "管内：下関", "早朝 0:00〜6:00（前日夜から）" },
                { "道路", "その他", "県道", "管内：山口", "夜間 18:00〜翌6:00" } };
        for (int i = 0; i < 5; i++) {
            View row = rows.get(i);
            assertEquals(expected[i][0], text(row, R.id.road_badge_top)); assertEquals(expected[i][1], text(row, R.id.road_badge_number));
            assertEquals(expected[i][2], text(row, R.id.row_title)); assertEquals(expected[i][3], text(row, R.id.row_stations)); assertEquals(expected[i][4], text(row, R.id.row_detail));
            // The stations line is hidden, not left blank, when the title has nothing after the
            // road.
            assertEquals(expected[i][3].isEmpty() ? View.GONE : View.VISIBLE, row.findViewById(R.id.row_stations).getVisibility());
        }
        // Row 4 is the night_early item and row 1 the day item, so each band's color is checked
        // once.
        assertEquals(activity.getColor(R.color.time_night), ((TextView) rows.get(4).findViewById(R.id.row_detail)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.time_day), ((TextView) rows.get(1).findViewById(R.id.row_detail)).getCurrentTextColor());
        assertEquals(R.drawable.road_shield, shadowOf(((android.widget.ImageView) rows.get(1).findViewById(R.id.road_badge_background)).getDrawable()).getCreatedFromResId());
        // substring(5) drops the year from the yyyy-MM-dd date, leaving month and day. Feeds.feed
        // stamps the update at 08:30 and sets a manual_snapshot X status.
        assertTrue(lines(activity).contains("HP更新 " + FeedModel.today().substring(5) + " 08:30 / Xは確認済み投稿"));
        // Feeds.feed lists today in hp_coverage_dates, so the coverage warning must be absent.
        assertFalse(lines(activity).contains("本日のHP計画は未取得です。表示情報は一部の可能性があります。"));
    }

    @Test public void tappingARowOpensOnlyAnAllowedSource() {
        // Rows sort by route number, so the allowed route-2 item is row 0 and the plain-HTTP
        // route-9 item is row 1.
        Feeds.store(Feeds.feed(Feeds.item("a", "speed", "国道2号", "国道2号", "day", ALLOWED), Feeds.item("b", "speed", "国道9号", "国道9号", "day", "http://example.com/")));
        MainActivity activity = launch(new Intent());
        rows(activity).get(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction()); assertEquals(ALLOWED, opened.getDataString());
        // performClick returns false only when no click listener ran, so the row with a disallowed
        // link has no listener at all.
        assertFalse(rows(activity).get(1).performClick());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void sourceUrlExtraOpensOnceWhenAllowed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source_url", ALLOWED));
        Feeds.awaitRefresh(controller::setup); MainActivity activity = controller.get();
        assertEquals(ALLOWED, shadowOf(activity).getNextStartedActivity().getDataString());
        // The extra is removed once opened; that is what keeps the recreate at the end from
        // opening it again.
        assertFalse(activity.getIntent().hasExtra("source_url"));
        // A link on another host opens nothing, and the extra is still dropped.
        controller.newIntent(new Intent().putExtra("source_url", "https://evil.example/site/police/1.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.getIntent().hasExtra("source_url"));
        controller.newIntent(new Intent().putExtra("source_url", ALLOWED));
        assertEquals(ALLOWED, shadowOf(activity).getNextStartedActivity().getDataString());
        // recreate starts a new refresh, hence the wait. The recreated activity opens nothing.
        Feeds.awaitRefresh(controller::recreate);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test public void addWidgetButtonPinsOrExplains() {
        MainActivity activity = launch(new Intent()); AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        click(activity, "ホーム画面にウィジェットを追加");
        // Without pin support, the button only shows a toast that explains how to add the widget
        // from the home screen.
        assertEquals("ホーム画面を長押しし、ウィジェットから追加してください", ShadowToast.getTextOfLatestToast());
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        click(activity, "ホーム画面にウィジェットを追加");
        // Once the shadow reports pinning as supported, the same button requests a pin, and the
        // shadow creates exactly one widget of this provider.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(activity, TodayWidget.class)).length);
    }

    @Test public void mapButtonOpensTheMap() {
        MainActivity activity = launch(new Intent());
        click(activity, "地図を開く");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The map button opens a fixed address with ACTION_VIEW, whether or not a feed is stored.
        assertEquals(Intent.ACTION_VIEW, opened.getAction()); assertEquals("https://orbis.example/", opened.getDataString());
    }
}
