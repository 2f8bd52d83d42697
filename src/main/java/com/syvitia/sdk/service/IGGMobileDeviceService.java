/*
 * Turns device registration, unregistration and message marking into CGI posts to /public/ paths
 * under IGGURLHelper's base URL. Each post goes through a new IGGCGIRequestRetryService, whose
 * retry follows IGGSDK's transport-security flag. Every answer passes through result: transport
 * errors are passed on, and otherwise errCode is read from the JSON. An errCode of 0 means
 * success, and any other or missing value becomes an exception carrying that code. Each listener
 * is called once, on the main thread.
 */
package com.syvitia.sdk.service;

import android.content.Context;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGException;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers this device's push ids with the notification server and marks the state of the
 * messages it has received.
 */
public class IGGMobileDeviceService {

    /**
     * Takes the game id from IGGSDK. If setGameId has not run, game_id is posted as an empty
     * value, because post sends null values as empty.
     */
    public void registerDevice(String type, String regId, String iggId, String adId,
            DeviceRegistrationListener listener) {
        registerDevice(IGGSDK.sharedInstance().getApplication(), IGGSDK.sharedInstance().getGameId(),
                type, regId, iggId, adId, listener);
    }

    public void registerDevice(Context context, String gameId, String type, String regId, String iggId,
            String adId, DeviceRegistrationListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_id", gameId);
        params.put("type", type);
        params.put("reg_id", regId);
        params.put("igg_id", iggId);
        params.put("ad_id", adId);
        // Any null argument, such as a missing adId, is sent as an empty field rather than left
        // out.
        post("/public/registerDevice", params, forRegistration(listener));
    }

    /**
     * Sends only the game id and the registration id.
     */
    public void unregisterDevice(String regId, DeviceRegistrationListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_id", IGGSDK.sharedInstance().getGameId());
        params.put("reg_id", regId);
        post("/public/unregisterDevice", params, forRegistration(listener));
    }

    public void markMessage(String messageId, String state, final MessageMarkingListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("m_qid", messageId);
        params.put("m_state", state);
        post("/public/markMessage", params, new IGGCGIRequestRetryService.IGGRequestListener() {
            @Override
            public void onIGGRequestFinished(IGGException exception, JSONObject responseJSON, String response) {
                // Called without a null check, so a listener must be given.
                listener.onMessageMarkingFinished(result(exception, responseJSON));
            }
        });
    }

    private static void post(String path, HashMap<String, String> params,
            IGGCGIRequestRetryService.IGGRequestListener listener) {
        IGGCGIRequestRetryService service = new IGGCGIRequestRetryService();
        // With the flag on, each request gets two tries; with it off, one.
        service.setUseRetry(IGGSDK.sharedInstance().isUMSTransportSecurityEnabled());
        service.postCGIGeneralRequest(IGGURLHelper.getCGIURL(path), params, listener);
    }

    private static IGGCGIRequestRetryService.IGGRequestListener forRegistration(final DeviceRegistrationListener listener) {
        return new IGGCGIRequestRetryService.IGGRequestListener() {
            @Override
            public void onIGGRequestFinished(IGGException exception, JSONObject responseJSON, String response) {
                listener.onDeviceRegistrationFinished(result(exception, responseJSON));
            }
        };
    }

    /**
     * isOccurred is checked first because responseJSON is null whenever an exception is set. For
     * example, a network failure returns NETWORK_ERROR without touching the JSON.
     */
    private static IGGException result(IGGException exception, JSONObject responseJSON) {
        if (exception.isOccurred()) {
            return exception;
        }
        // A missing or non-numeric errCode gives -1, so it fails with code "-1". For example,
        // {"errCode":3} gives code "3", while {"errCode":0} gives the none exception.
        int errCode = responseJSON.optInt("errCode", -1);
        return errCode == 0 ? IGGException.noneException() : IGGException.exception(String.valueOf(errCode));
    }

    public interface DeviceRegistrationListener {
        void onDeviceRegistrationFinished(IGGException exception);
    }

    public interface MessageMarkingListener {
        void onMessageMarkingFinished(IGGException exception);
    }
}
