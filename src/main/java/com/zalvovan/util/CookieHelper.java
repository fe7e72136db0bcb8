/*
 * Writes name=value cookies into the WebView cookie store, either for one domain or for each
 * distinct host found in the session's URL table.
 */
package com.zalvovan.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.zalvovan.core.SessionImpl;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sets WebView cookies through Android's CookieManager.
 */
public class CookieHelper {

    public static void setCookies(Context context, String domain, Map<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // Example: the entry sid=abc for host h becomes "sid=abc; Domain=h; Path=/", so the
            // cookie applies to every path on that host.
            cookieManager.setCookie(domain, cookie.getKey() + "=" + cookie.getValue() + "; Domain=" + domain + "; Path=/");
        }
        // flush() persists the cookies; it runs even when the map is empty.
        cookieManager.flush();
    }

    /** Sets the cookies for every host of the session's URL table, the publisher's servers. */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        // The LinkedHashSet sets cookies for each host once, even when several URLs share it; URLs
        // without a host are skipped.
        Set<String> hosts = new LinkedHashSet<String>();
        for (String url : SessionImpl.getInstance().getUrls().values()) {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                hosts.add(host);
            }
        }
        for (String host : hosts) {
            setCookies(context, host, cookies);
        }
    }
}
