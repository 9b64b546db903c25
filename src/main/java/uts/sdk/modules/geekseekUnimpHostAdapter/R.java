package uts.sdk.modules.geekseekUnimpHostAdapter;

public final class R {
	private R() {
	}
}
