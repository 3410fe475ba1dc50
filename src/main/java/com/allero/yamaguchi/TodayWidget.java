/*
 * Draws the home-screen widget from the cached feed and keeps it current. Update, refresh,
 * time-change, boot and alarm broadcasts all lead to renderAll, which builds views for every
 * widget instance and sets an alarm for the next schedule boundary so row states move on with the
 * clock. views builds one layout per reported size, sizedViews fills the header and list, and
 * denseRow draws each scheduled row. Network updates come from UpdateJob, which onUpdate schedules
 * both periodically and immediately.
 */
package com.allero.yamaguchi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TodayWidget extends AppWidgetProvider {
	/**
	 * Sent by the widget's refresh button.
	 */
	public static final String REFRESH = "com.allero.yamaguchi.REFRESH";
	/**
	 * Action of the boundary alarm set in renderAll.
	 */
	private static final String TICK = "com.allero.yamaguchi.SCHEDULE_TICK";

	@Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		// Renders from cache at once, then schedules the periodic job (id 2001) and a one-shot job
		// (id 2002).
		renderAll(context); UpdateJob.schedule(context, false); UpdateJob.schedule(context, true);
	}

	@Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
		// Only this instance is rebuilt, since a new size can change which layouts views produces.
		manager.updateAppWidget(id, views(context, id));
	}

	@Override public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts to onUpdate and the other
		// callbacks. The clock, time-zone and boot cases only redraw, because row states depend on
		// the current time.
		super.onReceive(context, intent); String action = intent.getAction();
		if (REFRESH.equals(action)) { renderAll(context); UpdateJob.schedule(context, true); }
		else if (TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) renderAll(context);
	}

	/**
	 * A fixed request code and action make every call return the same PendingIntent, so each new
	 * alarm replaces the last one and onDisabled can cancel it.
	 */
	private static PendingIntent tickIntent(Context context) { return PendingIntent.getBroadcast(context, 2003, new Intent(context, TodayWidget.class).setAction(TICK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }

	/**
	 * Runs when the last instance is removed: the periodic job id matches the one in
	 * UpdateJob.schedule, and the alarm is found through the same tickIntent.
	 */
	@Override public void onDisabled(Context context) { context.getSystemService(JobScheduler.class).cancel(2001); context.getSystemService(AlarmManager.class).cancel(tickIntent(context)); }

	public static void renderAll(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context); int[] ids = manager.getAppWidgetIds(new ComponentName(context, TodayWidget.class));
		// With no instances the loop does nothing and no alarm is set.
		for (int id : ids) manager.updateAppWidget(id, views(context, id));
		// Re-render at the next schedule boundary
		if (ids.length > 0) context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, WidgetSchedule.nextBoundary(ZonedDateTime.now(FeedModel.JAPAN)).toInstant().toEpochMilli(), tickIntent(context));
	}

	/**
	 * Returns the per-size layouts as a single RemoteViews, from which the launcher picks the one
	 * that fits the widget's current size.
	 */
	public static RemoteViews views(Context context, int widgetId) {
		// model is null when nothing has been cached yet; one schedule and one clock reading are
		// shared by all sizes so the layouts agree.
		FeedModel model = FeedStore.cached(context); WidgetSchedule schedule = new WidgetSchedule(model, ZonedDateTime.now(FeedModel.JAPAN));
		// The launcher reports sizes in dp; it may report none, or a single size.
		Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId); ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
		Map<SizeF, RemoteViews> layouts = new LinkedHashMap<>();
		// Without reported sizes, provide layouts for a fixed set of typical sizes
		if (sizes == null || sizes.isEmpty()) for (SizeF size : new SizeF[] { new SizeF(160, 140), new SizeF(250, 240), new SizeF(330, 180), new SizeF(320, 360) }) layouts.put(size, sizedViews(context, widgetId, model, schedule, size));
		else for (SizeF size : sizes) layouts.put(size, sizedViews(context, widgetId, model, schedule, size));
		// With a single size the layout is returned directly instead of being wrapped in a size
		// map.
		return layouts.size() == 1 ? layouts.values().iterator().next() : new RemoteViews(layouts);
	}

	/**
	 * Layout choice from the size: 330×180 has ratio about 1.83, so it is wide and compact with
	 * rows in pairs; 160×140 is compact because it is under 250 wide; 250×240 and 320×360 are full
	 * layouts, and only these may show the common time.
	 */
	private static RemoteViews sizedViews(Context context, int widgetId, FeedModel model, WidgetSchedule schedule, SizeF size) {
		boolean wide = size.getWidth() >= 330 && size.getWidth() / size.getHeight() >= 1.4f; boolean compact = size.getWidth() < 250 || wide; boolean showCommon = !compact && !schedule.commonTime.isEmpty();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_widget);
		// substring(5) drops a four-digit year and its hyphen, so a year-month-day string becomes
		// month/day.
		String date = model == null ? FeedModel.today() : model.date;
		String dateLine = date.substring(5).replace('-', '/') + "  " + schedule.summary(); dateLine += showCommon ? "  " + schedule.commonTime : ""; views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
		// The freshness line is clock plus legend; a communication error replaces the legend with
		// an error note; otherwise widths of 300 or more append the store status, and widths of
		// 250 or more with a model append the X fetch state.
		views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, size.getWidth() < 250 ? 11 : 14); views.setTextViewText(R.id.widget_date, dateLine); views.setContentDescription(R.id.widget_date, date + " 公表予定: 予定時間内" + schedule.within + "件、開始前" + schedule.before + "件、時間終了" + schedule.ended + "件、時間未公表" + schedule.unknown + "件" + (showCommon ? "、共通時間" + schedule.commonTime : "")); views.setTextViewText(R.id.widget_message, model == null ? "更新して公表情報を取得" : model.coverageMessage()); views.setViewVisibility(R.id.widget_message, model == null || !model.covered ? View.VISIBLE : View.GONE); views.setTextViewText(R.id.widget_empty, model == null ? "情報を未取得です" : model.emptyMessage()); String clock = schedule.now.format(DateTimeFormatter.ofPattern("HH:mm")); String freshness = clock + "基準 · 🚨=予定時間内"; String status = FeedStore.compactStatus(context); if ("通信エラー".equals(status)) freshness = clock + "基準 · 通信エラー · 🚨=予定時間内"; else if (size.getWidth() >= 300) freshness += " · " + status; if (model != null && size.getWidth() >= 250) { freshness += " · " + ("manual_snapshot".equals(model.xStatus) ? "X確認分" : "api".equals(model.xStatus) ? "X取得済" : "X未取得"); } views.setTextViewText(R.id.widget_freshness, freshness);
		views.setContentDescription(R.id.widget_freshness, freshness + "。実施確認ではありません。公表外の取締り・予定変更があります。" + (model == null ? "" : model.sourceLabel()));
		// Exactly one of the list and the empty message is visible.
		boolean empty = schedule.rows.isEmpty(); views.setViewVisibility(R.id.widget_list, empty ? View.GONE : View.VISIBLE); views.setViewVisibility(R.id.widget_empty, empty ? View.VISIBLE : View.GONE);
		// Item ids are hashes of feed item ids. The two view types are the pair layout and the
		// single row.
		RemoteViews.RemoteCollectionItems.Builder collection = new RemoteViews.RemoteCollectionItems.Builder().setHasStableIds(true).setViewTypeCount(2);
		// Wide layouts show two rows side by side per list item
		for (int index = 0; index < schedule.rows.size(); index += wide ? 2 : 1)
			if (wide) {
				// Only the left cell of the first pair can be highlighted. Wide rows pass
				// omitSource, so their taps carry no source URL.
				RemoteViews pair = new RemoteViews(context.getPackageName(), R.layout.widget_dense_pair);
				pair.addView(R.id.row_left, denseRow(context, schedule.rows.get(index), index == 0, false, true));
				if (index + 1 < schedule.rows.size()) pair.addView(R.id.row_right, denseRow(context, schedule.rows.get(index + 1), false, false, true));
				// A pair is keyed by its left item's id.
				collection.addItem(schedule.rows.get(index).item.id.hashCode(), pair);
			} else collection.addItem(schedule.rows.get(index).item.id.hashCode(), denseRow(context, schedule.rows.get(index), index == 0, showCommon, compact));
		views.setRemoteAdapter(R.id.widget_list, collection.build());
		Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using the widget id as the request code keeps each instance's PendingIntent separate.
		PendingIntent pending = PendingIntent.getActivity(context, widgetId, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); views.setOnClickPendingIntent(R.id.widget_root, pending); views.setOnClickPendingIntent(R.id.widget_title, pending);
		// The template must be mutable so each row's fill-in intent can be merged into it. The
		// offset request code stops it from matching the root click PendingIntent, which uses the
		// same intent.
		views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, widgetId + 10000, open, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// The broadcast goes back to onReceive, which redraws and schedules an immediate job.
		views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, widgetId, new Intent(context, TodayWidget.class).setAction(REFRESH), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return views;
	}

	/**
	 * omitSource leaves the source URL out of the fill-in intent, so a tap just opens the app.
	 */
	private static RemoteViews denseRow(Context context, WidgetSchedule.Row scheduled, boolean first, boolean showCommon, boolean omitSource) {
		FeedModel.Item item = scheduled.item; RoadPresentation road = new RoadPresentation(item); RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_dense_row);
		// The one-glyph badge is the road number, "?" for an unnumbered national road, "他" for
		// other roads, and "告" for notice kinds.
		String badge = road.numbered ? road.number : ("speed".equals(item.kind) ? (road.road.startsWith("国道") ? "?" : "他") : "告"); row.setTextViewText(R.id.road_badge_number, badge);
		// Ended rows use muted text and a neutral badge. Only the first row gets a highlight
		// background, and only when it is within or before its time; the common-time layout hides
		// the per-row time.
		row.setTextViewText(R.id.row_title, road.roadLabel()); String stations = road.stations.replaceFirst("^管内：", ""); row.setTextViewText(R.id.row_stations, stations.isEmpty() ? "公表告知" : stations); row.setTextViewText(R.id.row_state, scheduled.state.mark); row.setTextViewTextSize(R.id.row_state, TypedValue.COMPLEX_UNIT_SP, scheduled.state == WidgetSchedule.State.WITHIN ? 14 : 11); row.setTextViewText(R.id.row_detail, WidgetSchedule.shortTime(item)); row.setViewVisibility(R.id.row_detail, showCommon ? View.GONE : View.VISIBLE); int accent = scheduled.state == WidgetSchedule.State.WITHIN ? R.color.state_within : scheduled.state == WidgetSchedule.State.BEFORE ? R.color.state_before : R.color.state_neutral; row.setColor(R.id.row_state_bar, "setBackgroundColor", accent); row.setColor(R.id.row_state, "setTextColor", accent); boolean ended = scheduled.state == WidgetSchedule.State.ENDED; row.setInt(R.id.road_badge_number, "setBackgroundResource", ended ? R.drawable.road_dense_neutral : (road.numbered ? R.drawable.road_dense_badge : R.drawable.road_dense_neutral)); row.setColor(R.id.row_title, "setTextColor", ended ? R.color.text_ended : R.color.text_primary); row.setColor(R.id.row_stations, "setTextColor", ended ? R.color.text_ended : R.color.text_secondary); row.setColor(R.id.row_detail, "setTextColor", ended ? R.color.text_ended : R.color.text_secondary); row.setColor(R.id.row_root, "setBackgroundColor", first && scheduled.state == WidgetSchedule.State.WITHIN ? R.color.highlight_within : (first && scheduled.state == WidgetSchedule.State.BEFORE ? R.color.highlight_before : R.color.surface));
		// The fill-in intent is merged with the list's template when the row is tapped.
		row.setContentDescription(R.id.row_root, road.roadLabel() + "、" + stations + "、" + scheduled.state.label + "、" + item.timeLabel(false) + "。公表予定であり実施確認ではありません。"); Intent fill = new Intent(); if (!omitSource) fill.putExtra("source_url", item.sourceUrl); row.setOnClickFillInIntent(R.id.row_root, fill); return row;
	}
}
