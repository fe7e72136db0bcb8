package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * SDK settings set by the game. The game code is read from the manifest (see ConfigurationImpl).
 */
public class Configuration {

    public enum Language {
        NONE, ENGLISH, ARABIC, TRADITIONAL_CHINESE, SIMPLIFIED_CHINESE, FRENCH, GERMAN, INDONESIAN,
        ITALIAN, JAPANESE, KOREAN, PORTUGUESE, RUSSIAN, SPANISH, THAI, TURKISH
    }

    /** Theme of the SDK's web-view dialogs. */
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

    private static final String SDK_VERSION = "1.0.0";

    public static void setLanguage(Language language) {
        ConfigurationImpl.getInstance().setLanguage(language);
    }

    public static void setZone(String zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    public static void setUseLog(boolean useLog) {
        Log.setUseLog(useLog);
    }

    /** Push is used when its plug-in is part of the build. */
    public static boolean getUsePush() {
        return ConfigurationImpl.getInstance().getUsePush();
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
