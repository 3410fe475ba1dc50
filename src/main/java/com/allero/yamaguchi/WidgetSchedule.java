/*
 * Classifies each feed item against the current time in the FeedModel.JAPAN zone and collects
 * sorted rows and per-state counts for display. The constructor derives a start/end window only
 * for "speed" items, from their timeBand on model.date, picks a State, tallies it, and tracks
 * whether every item shares one shortTime label. summary() renders the counts, and nextBoundary
 * gives the next 6:00, 18:00 or midnight at which states can change.
 */
package com.allero.yamaguchi;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class WidgetSchedule {
    public enum State {
        WITHIN("🚨", "予定時間内", 0, 0xFFD93025),
        BEFORE("予定", "予定開始前", 1, 0xFF1A73E8),
        UNKNOWN("告", "時間未公表の告知", 2, 0xFF9AA0A6),
        ENDED("終", "予定時間終了", 3, 0xFF9AA0A6);

        public final String mark;
        public final String label;
        /**
         * Primary sort key for rows; lower values sort first, so WITHIN rows lead and ENDED rows
         * trail.
         */
        public final int order;
        public final int color;
        State(String mark, String label, int order, int color) {
            this.mark = mark; this.label = label; this.order = order; this.color = color;
        }
    }

    public static final class Row {
        public final FeedModel.Item item;
        public final State state;
        public final ZonedDateTime start;
        Row(FeedModel.Item item, State state, ZonedDateTime start) {
            this.item = item; this.state = state; this.start = start;
        }
    }

    public final List<Row> rows = new ArrayList<>();
    public final int within, before, ended, unknown;
    public final String commonTime;
    public final ZonedDateTime now;

    public WidgetSchedule(FeedModel model, ZonedDateTime currentTime) {
        now = currentTime.withZoneSameInstant(FeedModel.JAPAN);
        String common = null;
        int w = 0, b = 0, e = 0, u = 0;
        if (model != null) {
            for (FeedModel.Item item : model.items) {
                // Parsed again for each item; a malformed model.date throws DateTimeParseException
                // out of the constructor.
                LocalDate date = LocalDate.parse(model.date);
                ZonedDateTime start = null, end = null;
                if ("speed".equals(item.kind)) {
                    switch (item.timeBand) {
                        case "day" -> { start = date.atTime(6,0).atZone(FeedModel.JAPAN); end = date.atTime(18,0).atZone(FeedModel.JAPAN); }
                        case "night_early" -> { start = date.atTime(18,0).atZone(FeedModel.JAPAN); end = date.plusDays(1).atTime(6,0).atZone(FeedModel.JAPAN); }
                        case "early" -> { start = date.atStartOfDay(FeedModel.JAPAN); end = date.atTime(6,0).atZone(FeedModel.JAPAN); }
                        // Any other band, or any non-speed item, leaves start null and so becomes
                        // UNKNOWN.
                        default -> {}
                    }
                }
                // Example: band "day" with now at 19:00 on model.date is not before 6:00 and not
                // before 18:00, so it is ENDED; "night_early" would still be WITHIN until 6:00 the
                // next day.
                State state = start == null ? State.UNKNOWN : now.isBefore(start) ? State.BEFORE : now.isBefore(end) ? State.WITHIN : State.ENDED;
                switch (state) { case WITHIN -> w++; case BEFORE -> b++; case ENDED -> e++; default -> u++; }
                rows.add(new Row(item, state, start));
                // common stays the shared time label, or becomes "" once items differ
                String st = shortTime(item);
                if (common == null) { common = st; }
                else if (!common.equals(st)) common = "";
            }
        }
        rows.sort(Comparator
                .comparingInt((Row r) -> r.state.order)
                .thenComparing(r -> r.state == State.BEFORE ? r.start : now)
                .thenComparingInt(r -> new RoadPresentation(r.item).order)
                .thenComparing(r -> r.item.id));
        within=w; before=b; ended=e; unknown=u;
        // No items leaves common null, and all-unpublished items leave that label; both yield an
        // empty commonTime.
        commonTime = common != null && !"未公表".equals(common) ? common : "";
    }

    public String summary() {
        // The unknown count is appended only when it is above zero.
        return "🚨" + within + " 予定" + before + " 終" + ended + (unknown > 0 ? " 告" + unknown : "");
    }

    public static String shortTime(FeedModel.Item item) {
        if (!"speed".equals(item.kind)) return "未公表";
        return switch (item.timeBand) {
            case "day" -> "6-18";
            case "night_early" -> "18-翌6";
            case "early" -> "0-6";
            default -> "未公表";
        };
    }

    public static ZonedDateTime nextBoundary(ZonedDateTime now) {
        ZonedDateTime x = now.withZoneSameInstant(FeedModel.JAPAN);
        for (int h : new int[]{6, 18}) {
            ZonedDateTime b = x.toLocalDate().atTime(h, 0).atZone(FeedModel.JAPAN);
            // isAfter is strict, so at exactly 6:00 the next boundary returned is 18:00; after
            // 18:00 it falls through to the next midnight.
            if (b.isAfter(x)) return b;
        }
        return x.toLocalDate().plusDays(1).atStartOfDay(FeedModel.JAPAN);
    }
}
