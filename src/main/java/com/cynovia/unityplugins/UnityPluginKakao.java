/*
 * Declares static create, link-message and post entry points that take text, image and link
 * parameters; sendLinkMessage reports false to its caller.
 */
package com.cynovia.unityplugins;

public class UnityPluginKakao {
    public static void create() {

    }

    public static boolean sendLinkMessage(String title, String desc, float imgWidth, float imgHeight,
                                          String appLink, String appActionTitle, String appExecuteParam, String appMarketParam,
                                          String webLink, String webActionTitle, String webActionUrl) {
        return false;
    }

    public static void postPhoto(String postText, String base64File) {
    }

    public static void postNote(String postText) {
    }
}
