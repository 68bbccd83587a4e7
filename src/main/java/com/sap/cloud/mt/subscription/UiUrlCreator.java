/*
 * Builds a tenant's UI URL by joining the subdomain, separator and base host under https;
 * Tools.getApplicationUrl uses it when no exit supplies a URL.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class UiUrlCreator {

    // private constructor
    private UiUrlCreator() {}

    public static String createUrl(String subdomain, String baseUiUrl, String urlSeparator)
            throws InternalError {

        if (subdomain == null || subdomain.trim().isEmpty()) {
            throw new InternalError("No subdomain specified");
        }

        boolean isBaseUiUrl = false;
        boolean isUrlSeparator = false;

        if (!StringUtils.isBlank(baseUiUrl)) {
            isBaseUiUrl = true;
        }
        if (!StringUtils.isBlank(urlSeparator)) {
            isUrlSeparator = true;
        }
        // Base URL and separator must be both set or both blank; both blank yields an empty
        // string, which the caller replaces with its no-URL message.
        if (!((isBaseUiUrl && isUrlSeparator) || (!isBaseUiUrl && !isUrlSeparator))) {
            throw new InternalError("You have specified one of the URL parameters baseUiUrl and urlSeparator, "
                    + "but not all of them.");
        } else if (!isBaseUiUrl && !isUrlSeparator) {
            return "";
        }
        try {
            return new URL("https://" + subdomain + urlSeparator + strippedBaseUiUrl(baseUiUrl)).toExternalForm();
        } catch (MalformedURLException e) {
            throw new InternalError(e);
        }
    }

    /*
     * return the host of the url, or the string itself if it is no valid url.
     */
    private static String strippedBaseUiUrl(String urlStr) {

        URL url = null;

        try {
            // A base that does not parse as a URL, such as a bare host name, is used unchanged.
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            return urlStr;
        }

        return url.getHost();
    }
}
