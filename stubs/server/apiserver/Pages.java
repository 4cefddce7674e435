// Stand-in for the app's JSON API server: the web pages the app opens in its WebViews (terms of
// service, privacy policy, licences), as plain HTML in the language asked for when there is one.
package apiserver;

/**
 * Returns fixed HTML for three webview paths and null for any other; a language that is not 2 to 8
 * letters or hyphens becomes "en".
 */
final class Pages {

    private Pages() {
    }

    /** The page at this path, or null. */
    static String page(String path, String language) {
        String lang = language == null || !language.matches("[a-zA-Z-]{2,8}") ? "en" : language;
        if (path.equals("/webview/terms_service.php")) {
            return html(lang, "Terms of Service",
                    "<p>By using this service you agree to these terms.</p>"
                    + "<p>You must be at least 18 years old. Treat other members with respect; reported "
                    + "members may be stopped. Photos must show you and nobody else.</p>");
        }
        if (path.equals("/webview/terms_privacy.php")) {
            return html(lang, "Privacy Policy",
                    "<p>We keep your Google account id, your profile, your photos and your approximate "
                    + "location to show you to other members.</p>"
                    + "<p>Withdrawing removes your profile from the service.</p>");
        }
        if (path.equals("/webview/license.php")) {
            return html(lang, "Open Source Licences",
                    "<p>Android Support Library, Volley: Apache License 2.0.</p>");
        }
        return null;
    }

    private static String html(String lang, String title, String body) {
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }
}
