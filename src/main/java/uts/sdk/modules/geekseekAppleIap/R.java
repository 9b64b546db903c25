package uts.sdk.modules.geekseekAppleIap;

public final class R {
	private R() {
	}
}
