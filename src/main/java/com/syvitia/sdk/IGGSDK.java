/*
 * Keeps the game's settings in one lazily created shared instance: application, game id, secret
 * key, language, GCM sender id and a transport-security flag. In IGGMobileDeviceService that flag
 * turns on a second try for each CGI post. Setters store values as given, with no checks, and
 * getters return null, or false for the flag, until set. Observers added with addValueObservor
 * hear of a login only when notifySessionLoggedIn is called.
 */
package com.syvitia.sdk;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's settings, which the game sets once at start, and the observers of its values.
 */
public class IGGSDK {
    public static final String SESSION_STATE = "IGGSessionState";
    public static final String LOGGED_IN = "logged_in";

    private static IGGSDK instance;

    private Application application;
    private String gameId;
    private String secretKey;
    private String language;
    private String GCMSenderId;
    private boolean UMSTransportSecurityEnabled;
    /**
     * A copy-on-write list lets an observer be added while notifySessionLoggedIn is looping. The
     * loop walks the snapshot taken when it began. An observer added twice is told twice.
     */
    private final List<IGGSDKObservior> observors = new CopyOnWriteArrayList<IGGSDKObservior>();

    /**
     * Synchronized, so two threads asking first at the same moment still get one shared instance
     * rather than two.
     */
    public static synchronized IGGSDK sharedInstance() {
        if (instance == null) {
            instance = new IGGSDK();
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getGCMSenderId() {
        return GCMSenderId;
    }

    public void setGCMSenderId(String GCMSenderId) {
        this.GCMSenderId = GCMSenderId;
    }

    public boolean isUMSTransportSecurityEnabled() {
        return UMSTransportSecurityEnabled;
    }

    public void setUMSTransportSecurityEnabled(boolean enabled) {
        this.UMSTransportSecurityEnabled = enabled;
    }

    public void addValueObservor(IGGSDKObservior observor) {
        observors.add(observor);
    }

    /**
     * Tells every observer that a login has set IGGAccountSession.currentSession.
     */
    public void notifySessionLoggedIn() {
        // Each observer receives the same pair, SESSION_STATE and LOGGED_IN, in the order it was
        // added.
        for (IGGSDKObservior observor : observors) {
            observor.SDKValueChanged(SESSION_STATE, LOGGED_IN);
        }
    }
}
