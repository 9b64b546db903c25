package uts.sdk.modules.geekseekImNetwork;

public final class R {
	private R() {
	}
}
