package uts.sdk.modules.geekseekPermission;

public final class R {
	private R() {
	}
}
