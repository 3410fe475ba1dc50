/*
 * Binds one feed item's RoadPresentation onto a row, either as RemoteViews for the widget or as a
 * live View. Both paths share the badge background, number size and time colour helpers, so a row
 * looks the same in both. The RemoteViews path can shrink text for compact rows, while the View
 * path always uses the full sizes.
 */
package com.allero.yamaguchi;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

public final class RoadViews {
	/**
	 * Non-speed kinds get the notice badge; any speed road starting with "国道" gets the shield,
	 * including unnumbered ones.
	 */
	private static int background(FeedModel.Item item, RoadPresentation presentation) {
		if (!"speed".equals(item.kind)) return R.drawable.road_notice_badge;
		return presentation.road.startsWith("国道") ? R.drawable.road_shield : R.drawable.road_other_badge;
	}

	private static int timeColorResource(FeedModel.Item item) {
		// Only the three night-related bands use the night colour; any other band value falls
		// through to the day colour.
		return item.timeBand.equals("night_early") || item.timeBand.equals("early") || item.timeBand.equals("night") ? R.color.time_night : R.color.time_day;
	}

	/**
	 * Sizes are in dp and depend on digit count: "9" or "27" gives 28 (21 compact) and "191" gives
	 * 20 (15 compact). Word badges such as "不明" use 15 (11 compact).
	 */
	private static float numberSize(RoadPresentation presentation, boolean compact) {
		if (!presentation.numbered) return compact ? 11 : 15;
		int digits = presentation.number.length();
		return compact ? (digits == 3 ? 15 : 21) : (digits == 3 ? 20 : 28);
	}

	public static void bind(RemoteViews view, FeedModel.Item item, boolean compact) {
		RoadPresentation road = new RoadPresentation(item);
		view.setImageViewResource(R.id.road_badge_background, background(item, road));
		view.setTextViewText(R.id.road_badge_top, road.badgeTop);
		view.setTextViewTextSize(R.id.road_badge_top, TypedValue.COMPLEX_UNIT_DIP, compact ? 8 : 10);
		view.setTextViewText(R.id.road_badge_number, road.badgeMain);
		view.setTextViewTextSize(R.id.road_badge_number, TypedValue.COMPLEX_UNIT_DIP, numberSize(road, compact));
		view.setTextViewText(R.id.row_title, road.roadLabel());
		view.setTextViewText(R.id.row_stations, road.stations);
		// GONE rather than INVISIBLE, so a row with no stations collapses instead of keeping a
		// blank line.
		view.setViewVisibility(R.id.row_stations, road.stations.isEmpty() ? View.GONE : View.VISIBLE);
		view.setTextViewText(R.id.row_detail, item.timeLabel(compact));
		// RemoteViews.setColor takes a colour resource id and resolves it in the host's context.
		view.setColor(R.id.row_detail, "setTextColor", timeColorResource(item));
		view.setContentDescription(R.id.row_root, item.title + "、" + item.timeLabel(compact) + "。県警の原情報を見る");
	}

	/**
	 * Fills the same views by id as the RemoteViews overload, always at the non-compact sizes.
	 */
	public static void bind(View view, FeedModel.Item item) {
		RoadPresentation road = new RoadPresentation(item);
		((ImageView) view.findViewById(R.id.road_badge_background)).setImageResource(background(item, road));
		TextView top = view.findViewById(R.id.road_badge_top); top.setText(road.badgeTop); top.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		TextView number = view.findViewById(R.id.road_badge_number); number.setText(road.badgeMain); number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numberSize(road, false));
		((TextView) view.findViewById(R.id.row_title)).setText(road.roadLabel());
		TextView stations = view.findViewById(R.id.row_stations); stations.setText(road.stations); stations.setVisibility(road.stations.isEmpty() ? View.GONE : View.VISIBLE);
		// TextView.setTextColor needs a colour value, so the resource is resolved through the
		// view's context first.
		TextView detail = view.findViewById(R.id.row_detail); detail.setText(item.timeLabel(false)); detail.setTextColor(view.getContext().getColor(timeColorResource(item)));
		view.setContentDescription(item.title + "、" + item.timeLabel(false) + "。県警の原情報を見る");
	}
}
