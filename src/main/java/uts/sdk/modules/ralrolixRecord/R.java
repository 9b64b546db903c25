package uts.sdk.modules.ralrolixRecord;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int gshell_ic_pause = 0x7f0700cc;
		public static int gshell_ic_play = 0x7f0700cd;
		public static int gshell_ic_record_badge = 0x7f0700ce;
		public static int gshell_notification_record_badge = 0x7f0700cf;
		public static int gshell_notification_record_badge_bg = 0x7f0700d0;
		public static int gshell_notification_record_card = 0x7f0700d1;
		public static int gshell_notification_record_primary_action_bg = 0x7f0700d2;
		public static int gshell_notification_record_waveform = 0x7f0700d3;
		public static int gshell_record_floating_icon = 0x7f0700d4;

		private drawable() {
		}
	}

	public static final class color {
		public static int gshell_record_notification_action_bg = 0x7f050043;
		public static int gshell_record_notification_badge_end = 0x7f050044;
		public static int gshell_record_notification_badge_start = 0x7f050045;
		public static int gshell_record_notification_card_bg = 0x7f050046;
		public static int gshell_record_notification_duration_text = 0x7f050047;
		public static int gshell_record_notification_status_text = 0x7f050048;

		private color() {
		}
	}

	public static final class id {
		public static int gshell_record_notification_badge_icon = 0x7f0800c1;
		public static int gshell_record_notification_duration = 0x7f0800c2;
		public static int gshell_record_notification_primary_action = 0x7f0800c3;
		public static int gshell_record_notification_primary_action_icon = 0x7f0800c4;
		public static int gshell_record_notification_root = 0x7f0800c5;
		public static int gshell_record_notification_status = 0x7f0800c6;
		public static int gshell_record_notification_waveform = 0x7f0800c7;

		private id() {
		}
	}

	public static final class layout {
		public static int gshell_record_notification = 0x7f0b0046;

		private layout() {
		}
	}

}
