/*
 * Carries one ad click URL, exposed only through a getter.
 */
package com.ralrolix.model;

public class AdsData {
    private String click_url;

    public String getClick_url() {
        return click_url;
    }
}
