package uts.sdk.modules.geekseekFilepicker;

public final class R {
	private R() {
	}
}
