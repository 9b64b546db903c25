package uts.sdk.modules.geekseekImStorage;

public final class R {
	private R() {
	}
}
