/*
 * Exercises the home-screen widget as a launcher would, through Robolectric's AppWidgetManager
 * shadow: it adds a widget, reports sizes, hosts the resulting RemoteViews, taps rows and sends
 * clock broadcasts. Reported sizes pick the layout, so hosted reports exactly one size before
 * applying TodayWidget.views for that id. Feeds.store seeds the cache first. Most expectations
 * come from a WidgetSchedule built for the current Japan time, so they hold at any hour. Tests
 * also check the single alarm and the periodic 2001 and one-shot 2002 jobs.
 */
package com.allero.yamaguchi;

import static com.allero.yamaguchi.AppScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 to 10 and 13, run as a launcher runs them. */
@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
    /**
     * An address the allow-list accepts, so full-size rows link it.
     */
    static final String URL = AppScreenTest.ALLOWED;
    /** Items before, within, after and without their time band, at any hour. */
    static final String MIXED = Feeds.feed(Feeds.item("early", "speed", "国道2号", "国道2号 / 岩国", "early", URL), Feeds.item("day", "speed", "国道9号", "国道9号 / 萩", "day", URL),
            Feeds.item("night", "speed", "国道188号", "国道188号", "night_early", URL), Feeds.item("open", "speed", "国道191号", "国道191号", "unspecified", URL), Feeds.item("x", "x_notice", "", "告知", "", URL));
    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final JobScheduler jobs = context.getSystemService(JobScheduler.class);
    final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    /**
     * The shadow adds a widget of this provider, which triggers its first update.
     */
    int addWidget() { return shadowOf(manager).createWidget(TodayWidget.class, R.layout.today_widget); }

    /** Reports the sizes (width, height pairs) as a launcher does, which re-renders the widget. */
    void report(int id, float... size) {
        ArrayList<SizeF> sizes = new ArrayList<>();
        // Reads values as width, height pairs, so size must hold an even count.
        for (int i = 0; i < size.length; i += 2) sizes.add(new SizeF(size[i], size[i + 1]));
        // Setting the options makes the provider re-render for the reported sizes.
        Bundle options = new Bundle(); options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes); manager.updateAppWidgetOptions(id, options);
    }

    /** The widget at one size in a launcher's host view, laid out so that its list has rows. */
    View hosted(int id, float width, float height) {
        // Reporting a single size makes views return one layout for it, not a set of sized
        // layouts.
        report(id, width, height);
        View view = TodayWidget.views(context, id).apply(context, new AppWidgetHostView(context));
        // A fixed 800 × 2000 pixel layout lets the ListView create its rows from the adapter.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); view.layout(0, 0, 800, 2000);
        return view;
    }

    /** Taps list item i and returns the activity the tap started. */
    static Intent tap(View widget, int i) {
        // Clicks through the list's item-click path, the way a tap on a collection row is
        // delivered.
        ListView list = widget.findViewById(R.id.widget_list); list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Idles the main looper so the receiver runs before the test reads the result.
     */
    void broadcast(Intent intent) { context.sendBroadcast(intent); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void addingAWidgetRendersItArmsTheClockAndSchedulesJobs() {
        int id = addWidget(); View view = shadowOf(manager).getViewFor(id);
        assertEquals("山口県 今日の取締り予定", text(view, R.id.widget_title));
        assertEquals("本日のHP計画は未取得です。表示情報は一部の可能性があります。", text(view, R.id.widget_message));
        // With no feed stored, the empty view replaces the list.
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_empty).getVisibility()); assertEquals(View.GONE, view.findViewById(R.id.widget_list).getVisibility());
        // Before any size is reported, the widget carries four sized layouts.
        assertEquals(4, ((List<?>) ReflectionHelpers.getField(TodayWidget.views(context, id), "mSizedRemoteViews")).size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The only alarm is set for the next 6:00, 18:00 or midnight in Japan time, counting from
        // now.
        assertEquals(WidgetSchedule.nextBoundary(ZonedDateTime.now(FeedModel.JAPAN)).toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // Adding a widget schedules both update jobs.
        assertEquals(2, jobs.getAllPendingJobs().size()); assertTrue(jobs.getPendingJob(2001).isPeriodic()); assertFalse(jobs.getPendingJob(2002).isPeriodic());
    }

    @Test public void rowsFollowTheScheduleAndOnlyFullSizesLinkTheirSource() {
        Feeds.store(MIXED); int id = addWidget();
        // Built from the same cache and the current Japan time, so the expectation agrees with the
        // widget at any hour.
        WidgetSchedule schedule = new WidgetSchedule(FeedStore.cached(context), ZonedDateTime.now(FeedModel.JAPAN));
        View full = hosted(id, 250, 240); ListView list = full.findViewById(R.id.widget_list);
        // The header is month/day with a slash, then two spaces, then the schedule summary.
        assertEquals(FeedModel.today().substring(5).replace('-', '/') + "  " + schedule.summary(), text(full, R.id.widget_date));
        // MIXED covers today, so there is no coverage message.
        assertEquals(View.GONE, full.findViewById(R.id.widget_message).getVisibility());
        assertEquals(5, list.getChildCount());
        for (int i = 0; i < 5; i++) {
            WidgetSchedule.State state = schedule.rows.get(i).state; View row = list.getChildAt(i);
            assertEquals(state.mark, text(row, R.id.row_state)); assertEquals(new RoadPresentation(schedule.rows.get(i).item).roadLabel(), text(row, R.id.row_title));
            // Within and before each have their own accent color; ended rows and notice rows share
            // the neutral one.
            int accent = state == WidgetSchedule.State.WITHIN ? R.color.state_within : state == WidgetSchedule.State.BEFORE ? R.color.state_before : R.color.state_neutral;
            assertEquals(context.getColor(accent), ((TextView) row.findViewById(R.id.row_state)).getCurrentTextColor());
            // Only the first row is highlighted, and only when it is within or before. Every other
            // row gets the surface color.
            int background = i == 0 && state == WidgetSchedule.State.WITHIN ? R.color.highlight_within : i == 0 && state == WidgetSchedule.State.BEFORE ? R.color.highlight_before : R.color.surface;
            assertEquals(context.getColor(background), ((ColorDrawable) row.findViewById(R.id.row_root).getBackground()).getColor());
        }
        // At full size, a tap opens the app with the row's source link in source_url.
        assertEquals(URL, tap(full, 0).getStringExtra("source_url"));
        View compact = hosted(id, 160, 140);
        assertEquals(5, ((ListView) compact.findViewById(R.id.widget_list)).getChildCount());
        // At compact size all rows remain, but taps carry no link.
        assertFalse(tap(compact, 0).hasExtra("source_url"));
        // Wide: rows in pairs, the fifth alone
        ListView pairs = hosted(id, 330, 180).findViewById(R.id.widget_list);
        // The wide layout puts items two to a row, so five items make three rows.
        assertEquals(3, pairs.getChildCount());
        // The second item sits on the right side of the first row.
        assertEquals(text(list.getChildAt(1), R.id.row_title), text(pairs.getChildAt(0).findViewById(R.id.row_right), R.id.row_title));
        // The last row's right side is empty.
        assertEquals(0, ((ViewGroup) pairs.getChildAt(2).findViewById(R.id.row_right)).getChildCount());
        // Paired rows carry no link either.
        assertFalse(tap(pairs.getRootView(), 0).hasExtra("source_url"));
        // The title opens the main screen at any size.
        pairs.getRootView().findViewById(R.id.widget_title).performClick();
        assertEquals(new ComponentName(context, MainActivity.class), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test public void commonTimeShowsOnFullSizesOnly() {
        Feeds.store(Feeds.feed(Feeds.item("a", "speed", "国道2号", "国道2号", "day", URL), Feeds.item("b", "speed", "国道9号", "国道9号", "day", URL)));
        int id = addWidget(); View full = hosted(id, 320, 360), compact = hosted(id, 160, 140);
        // Both items share the day band, so the full header ends with it; the compact header
        // leaves it out.
        assertTrue(text(full, R.id.widget_date).endsWith("  6-18")); assertFalse(text(compact, R.id.widget_date).contains("6-18"));
        // At full size each row's time is hidden because the header shows it. Compact shows it on
        // every row instead.
        assertEquals(View.GONE, ((ListView) full.findViewById(R.id.widget_list)).getChildAt(0).findViewById(R.id.row_detail).getVisibility());
        assertEquals("6-18", text(((ListView) compact.findViewById(R.id.widget_list)).getChildAt(0), R.id.row_detail));
    }

    @Test public void reportedSizesGiveOneLayoutEach() {
        Feeds.store(MIXED); int id = addWidget();
        report(id, 160, 140);
        // Compact freshness ends with the legend alone.
        assertTrue(text(shadowOf(manager).getViewFor(id), R.id.widget_freshness).endsWith("基準 · 🚨=予定時間内"));
        // One reported size leaves no sized-layout list.
        assertNull(ReflectionHelpers.getField(TodayWidget.views(context, id), "mSizedRemoteViews"));
        report(id, 320, 360);
        // Full size adds the check time from Feeds.store's checked value and the X manual-snapshot
        // note.
        assertTrue(text(shadowOf(manager).getViewFor(id), R.id.widget_freshness).endsWith("基準 · 🚨=予定時間内 · 確認 09:00 · X確認分"));
        report(id, 160, 140, 330, 180);
        // Two reported sizes give two sized layouts, one for each.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(TodayWidget.views(context, id), "mSizedRemoteViews")).size());
        // With the failed flag set, full size shows the error and drops the check time.
        context.getSharedPreferences("feed", Context.MODE_PRIVATE).edit().putBoolean("failed", true).commit();
        report(id, 320, 360);
        assertTrue(text(shadowOf(manager).getViewFor(id), R.id.widget_freshness).endsWith("基準 · 通信エラー · 🚨=予定時間内 · X確認分"));
    }

    @Test public void refreshButtonRedrawsAtOnceAndQueuesTheOneShotJob() {
        // cancelAll clears the jobs that adding the widget scheduled. The feed is stored after
        // adding, so only a redraw can show it.
        int id = addWidget(); jobs.cancelAll(); Feeds.store(MIXED);
        // The idle lets the click's pending intent be handled before the view is read again.
        shadowOf(manager).getViewFor(id).findViewById(R.id.widget_refresh).performClick(); shadowOf(Looper.getMainLooper()).idle();
        // The list shows the stored feed at once, without waiting for a fetch.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_list).getVisibility());
        // Only the one-shot job is queued; the periodic one is not scheduled again.
        assertEquals(1, jobs.getAllPendingJobs().size()); assertFalse(jobs.getPendingJob(2002).isPeriodic());
    }

    @Test public void clockBroadcastsRedrawAndRearmAndDisablingStopsThem() {
        // Feeds alternate between MIXED and an empty feed, so each step passes only if it redraws.
        int id = addWidget(); String[] feeds = { MIXED, Feeds.feed() };
        Intent[] clock = { null, new Intent(Intent.ACTION_TIME_CHANGED), new Intent(Intent.ACTION_TIMEZONE_CHANGED), new Intent(Intent.ACTION_BOOT_COMPLETED) };
        for (int i = 0; i < clock.length; i++) {
            Feeds.store(feeds[i % 2]);
            // Step 0 fires the scheduled alarm; the other steps send the time, time-zone and boot
            // broadcasts.
            if (clock[i] == null) { alarms.fireAlarm(alarms.peekNextScheduledAlarm()); shadowOf(Looper.getMainLooper()).idle(); } else broadcast(clock[i]);
            assertEquals(i % 2 == 0 ? View.VISIBLE : View.GONE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_list).getVisibility());
            // Each step re-arms the clock with exactly one alarm, never a second one.
            assertEquals(1, alarms.getScheduledAlarms().size());
        }
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(context, TodayWidget.class)));
        // Disabling the last widget cancels both the periodic job and the alarm.
        assertNull(jobs.getPendingJob(2001)); assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void remoteRowBindsTheSameContentAsTheAppRow() {
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.widget_row);
        // true asks for the short time label, the form widget rows use.
        RoadViews.bind(remote, new FeedModel.Item("i", "国道191号 / 萩", "d", URL, "speed", "国道191号", "萩・長門", "night_early"), true);
        View row = remote.apply(context, new FrameLayout(context)); float density = context.getResources().getDisplayMetrics().density;
        assertEquals("国道", text(row, R.id.road_badge_top)); assertEquals("191", text(row, R.id.road_badge_number)); assertEquals("国道191号", text(row, R.id.row_title));
        assertEquals("管内：萩・長門", text(row, R.id.row_stations)); assertEquals("夜間 18〜翌6時", text(row, R.id.row_detail));
        // The badge number measures 15 after dividing by the display density, at any density.
        assertEquals(15f, ((TextView) row.findViewById(R.id.road_badge_number)).getTextSize() / density, 0.01f);
        assertEquals(context.getColor(R.color.time_night), ((TextView) row.findViewById(R.id.row_detail)).getCurrentTextColor());
        // The content description joins the title, the time label and a prompt to view the police
        // source, which the row offers because its link is allowed.
        assertEquals("国道191号 / 萩、夜間 18〜翌6時。県警の原情報を見る", row.getContentDescription().toString());
    }
}
