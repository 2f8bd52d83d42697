/*
 * Defines three string error codes as companion-object values, readable without implementing the
 * interface.
 */
package com.syvitia.sdk.apprating.error

interface IGGAppRatingErrorCode {
    companion object {
        val APPRATING_ERROR_FOR_UNKNOW = "310101"
        val APPRATING_ERROR_FOR_SYSTEM_NETWORK = "310102"
        val APPRATING_ERROR_FOR_REMOTE_DATA = "310103"
    }
}
