package uts.sdk.modules.geekseekQrscan;

public final class R {
	private R() {
	}
}
