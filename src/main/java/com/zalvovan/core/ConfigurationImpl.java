/*
 * Singleton that holds the language and zone set through Configuration, which default to NONE and
 * null. The game code is not stored. It is read from manifest meta-data on each call, through the
 * application context in ActivityManager, so it depends on a session having been created.
 */
package com.zalvovan.core;

import com.zalvovan.Configuration.Language;
import com.zalvovan.util.Utils;

/**
 * Holds the settings behind Configuration. The game code is the manifest meta-data
 * "com.zalvovan.gameCode".
 */
public class ConfigurationImpl {
    public static final String KEY_GAME_CODE = "com.zalvovan.gameCode";

    private static final ConfigurationImpl instance = new ConfigurationImpl();

    private Language language = Language.NONE;
    /**
     * null until setZone is called. It is sent as is with the URL-table and sign-in requests.
     */
    private String zone = null;

    private ConfigurationImpl() {
    }

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getGameCode() {
        return Utils.getMetaDataString(ActivityManager.getInstance().getApplicationContext(), KEY_GAME_CODE);
    }

    public boolean getUsePush() {
        // Decided by Utils.containsClass on the PushImpl class name, the same class SessionImpl
        // tries to load as a plug-in.
        return Utils.containsClass("com.zalvovan.push.impl.PushImpl");
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
