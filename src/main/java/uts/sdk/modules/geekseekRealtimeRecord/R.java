package uts.sdk.modules.geekseekRealtimeRecord;

public final class R {
	private R() {
	}
}
