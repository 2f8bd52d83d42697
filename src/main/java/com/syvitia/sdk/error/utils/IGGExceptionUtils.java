/*
 * Nests the int as its decimal string: underlyingCode 404 gives underlying code "404".
 */
package com.syvitia.sdk.error.utils;

import com.syvitia.sdk.error.IGGException;

public class IGGExceptionUtils {
    public static IGGException instanceIGGException(String code, String situation, int underlyingCode) {
        return IGGException.exception(code, situation)
                .underlyingException(IGGException.exception(String.valueOf(underlyingCode)));
    }
}
