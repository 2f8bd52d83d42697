/*
 * Checks that the rating error codes on the companion object can be read from Java through its
 * getters and hold 310101, 310102 and 310103 in that order.
 */
package com.syvitia.sdk.apprating.error;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class IGGAppRatingErrorCodeTest {
    @Test
    public void codesAreReadableFromJava() {
        IGGAppRatingErrorCode.Companion codes = IGGAppRatingErrorCode.Companion;
        assertEquals(List.of("310101", "310102", "310103"), List.of(codes.getAPPRATING_ERROR_FOR_UNKNOW(),
                codes.getAPPRATING_ERROR_FOR_SYSTEM_NETWORK(), codes.getAPPRATING_ERROR_FOR_REMOTE_DATA()));
    }
}
