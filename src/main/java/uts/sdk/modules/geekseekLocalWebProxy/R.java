package uts.sdk.modules.geekseekLocalWebProxy;

public final class R {
	private R() {
	}
}
