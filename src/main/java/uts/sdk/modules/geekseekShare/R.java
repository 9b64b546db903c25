package uts.sdk.modules.geekseekShare;

public final class R {
	private R() {
	}
}
