package com.allero.yamaguchi;

public final class R {
	private R() { }
	public static final class color {
		public static int app_background = 2130837506;
		public static int badge_blue = 2130837507;
		public static int badge_neutral = 2130837508;
		public static int divider = 2130837511;
		public static int frame_border = 2130837512;
		public static int highlight_before = 2130837513;
		public static int highlight_within = 2130837514;
		public static int state_before = 2130837517;
		public static int state_neutral = 2130837518;
		public static int state_within = 2130837519;
		public static int surface = 2130837520;
		public static int text_ended = 2130837521;
		public static int text_primary = 2130837522;
		public static int text_secondary = 2130837523;
		public static int time_day = 2130837524;
		public static int time_night = 2130837525;
		private color() { }
	}
	public static final class drawable {
		public static int ic_app = 2130968576;
		public static int pill_background = 2130968596;
		public static int road_dense_badge = 2130968597;
		public static int road_dense_neutral = 2130968598;
		public static int road_notice_badge = 2130968599;
		public static int road_other_badge = 2130968600;
		public static int road_shield = 2130968601;
		public static int widget_background = 2130968602;
		public static int widget_row_background = 2130968603;
		private drawable() { }
	}
	public static final class id {
		public static int road_badge = 2131034169;
		public static int road_badge_background = 2131034170;
		public static int road_badge_number = 2131034171;
		public static int road_badge_top = 2131034172;
		public static int row_detail = 2131034173;
		public static int row_left = 2131034174;
		public static int row_right = 2131034175;
		public static int row_root = 2131034176;
		public static int row_state = 2131034177;
		public static int row_state_bar = 2131034178;
		public static int row_stations = 2131034179;
		public static int row_title = 2131034180;
		public static int widget_date = 2131034202;
		public static int widget_empty = 2131034203;
		public static int widget_freshness = 2131034204;
		public static int widget_list = 2131034205;
		public static int widget_message = 2131034206;
		public static int widget_refresh = 2131034207;
		public static int widget_root = 2131034208;
		public static int widget_title = 2131034209;
		private id() { }
	}
	public static final class layout {
		public static int today_widget = 2131165193;
		public static int widget_dense_pair = 2131165194;
		public static int widget_dense_row = 2131165195;
		public static int widget_row = 2131165196;
		public static int widget_row_compact = 2131165197;
		private layout() { }
	}
	public static final class string {
		public static int app_name = 2131230721;
		public static int widget_description = 2131230730;
		private string() { }
	}
	public static final class style {
		public static int AppTheme = 2131296256;
		private style() { }
	}
	public static final class xml {
		public static int today_widget = 2131427328;
		private xml() { }
	}
}
