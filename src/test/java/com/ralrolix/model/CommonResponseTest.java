/*
 * Plain JUnit tests of CommonResponse.fromJson: code 0 gives success with data typed as
 * CompletionTitle, while a non-zero or absent code gives failure with code and msg kept.
 */
package com.ralrolix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The reply envelope {code, msg, data}: only code 0 is a success.
 */
public class CommonResponseTest {

    @Test
    public void codeZeroIsSuccessWithTypedData() {
        CommonResponse<CompletionTitle> r = CommonResponse.fromJson("{\"code\":0,\"msg\":\"ok\",\"data\":{\"title\":\"Trip plan\"}}", CompletionTitle.class);
        assertTrue(r.isSuccess());
        assertEquals("Trip plan", r.getData().getTitle());
    }

    @Test
    public void otherOrMissingCodeIsFailure() {
        CommonResponse<CompletionTitle> loggedOut = CommonResponse.fromJson("{\"code\":4001,\"msg\":\"not logged in\"}", CompletionTitle.class);
        assertFalse(loggedOut.isSuccess());
        assertEquals(4001, loggedOut.getCode());
        assertEquals("not logged in", loggedOut.getMsg());
        // An absent code must not be taken as 0, so a body with only msg fails.
        assertFalse(CommonResponse.fromJson("{\"msg\":\"no code\"}", CompletionTitle.class).isSuccess());
    }
}
