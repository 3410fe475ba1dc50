/*
 * Turns a feed item into the labels a road badge and row show. Speed items take their road and
 * stations from the item's own fields, falling back to the title split on " / "; other kinds keep
 * the whole title. A badge text pair and an order value are then chosen by kind and by whether the
 * road is a numbered national road.
 */
package com.allero.yamaguchi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RoadPresentation {
	private static final Pattern NUMBER = Pattern.compile("^国道([0-9]{1,3})号$");
	public final String road, stations, badgeTop, badgeMain, number;
	public final boolean numbered;
	public final int order;

	public RoadPresentation(FeedModel.Item item) {
		boolean speed = "speed".equals(item.kind);
		// The limit of 2 keeps any later " / " inside the second part, so parts[1] is everything
		// after the first separator.
		String[] parts = item.title.split(" / ", 2);
		road = speed ? (!item.road.isEmpty() ? item.road : parts[0]) : item.title;
		String managed = !item.stations.isEmpty() ? item.stations : (speed && parts.length > 1 ? parts[1] : "");
		stations = managed.isEmpty() ? "" : "管内：" + managed;
		Matcher matcher = NUMBER.matcher(road); numbered = speed && matcher.matches();
		number = numbered ? matcher.group(1) : "";
		// For a road of "国道191号" the pattern yields number "191" and order 191; unnumbered
		// national roads get 1000 and other roads 1001, and the notice kinds get negative orders
		// below every numbered road.
		if (numbered) { badgeTop = "国道"; badgeMain = number; order = Integer.parseInt(number); }
		else if (speed && road.startsWith("国道")) { badgeTop = "国道"; badgeMain = "不明"; order = 1000; }
		else if (speed) { badgeTop = "道路"; badgeMain = "その他"; order = 1001; }
		else if ("mobile_orbis".equals(item.kind)) { badgeTop = "可搬式"; badgeMain = "予告"; order = -3; }
		else if ("drink_driving".equals(item.kind)) { badgeTop = "飲酒"; badgeMain = "取締り"; order = -2; }
		else { badgeTop = "県警X"; badgeMain = "告知"; order = -1; }
	}

	public String roadLabel() { return "国道その他".equals(road) ? "国道（番号未公表）" : road; }
}
