package uts.sdk.modules.geekseekWxchat;

public final class R {
	private R() {
	}
}
