/*
 * Represents an SDK outcome in which a null code means success (the none exception), so isNone and
 * isOccurred test only the code. The factory methods build fresh instances. underlyingException
 * sets the nested error and returns this, so calls can be chained.
 */
package com.syvitia.sdk.error;

/**
 * An SDK error: a code, the situation it arose in, and the error beneath it. The none exception
 * has no code.
 */
public class IGGException {
    private final String code;
    private final String situation;
    private IGGException underlyingException;

    private IGGException(String code, String situation) {
        this.code = code;
        this.situation = situation;
    }

    /**
     * Returns a new object on every call, so test results with isNone rather than by reference.
     * Calling exception(null) gives the same none state.
     */
    public static IGGException noneException() {
        return new IGGException(null, null);
    }

    public static IGGException exception(String code) {
        return new IGGException(code, null);
    }

    public static IGGException exception(String code, String situation) {
        return new IGGException(code, situation);
    }

    /**
     * Changes this instance in place. The earlier underlying error, if any, is replaced.
     */
    public IGGException underlyingException(IGGException underlying) {
        this.underlyingException = underlying;
        return this;
    }

    public IGGException getUnderlyingException() {
        return underlyingException;
    }

    public String getCode() {
        return code;
    }

    public boolean isNone() {
        return code == null;
    }

    public boolean isOccurred() {
        return !isNone();
    }
}
