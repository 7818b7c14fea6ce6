package com.melnevo.core.rest.client.cookie;

import java.net.URI;
import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Handles the processing of cookies */
public class CookiesHandler {

    /**
     * Creates a {@link BasicCookieStore} with provided cookies added to it.
     * @param uri              uri.
     * @param cookieStringList list containing cookie strings.
     * @return a {@link BasicCookieStore} populated with the provided cookies.
     */
    public static BasicCookieStore getCookieStore(URI uri, List<String> cookieStringList) {
        List<Cookie> cookies = CookieUtils.parseCookies(uri, cookieStringList);
        // The fully qualified name keeps the Apache cookie type apart from this package's own
        // Cookie.
        List<org.apache.http.cookie.Cookie> apacheCookies =
                CollectionUtils.map(cookies, CookiesHandler::createApacheCookie);
        BasicCookieStore cookieStore = new BasicCookieStore();
        // BasicCookieStore replaces an earlier cookie with the same name, domain and path, so for
        // duplicates in the input the last one wins.
        apacheCookies.forEach(cookieStore::addCookie);
        return cookieStore;
    }

    /**
     * Creates an Apache cookie from a {@link Cookie}.
     */
    private static org.apache.http.cookie.Cookie createApacheCookie(Cookie cookie) {
        // Only name, value, domain and path are carried over; any other attribute of the parsed
        // cookie, such as expiry or the secure flag, is left at the Apache default.
        BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
        clientCookie.setDomain(cookie.getDomain());
        clientCookie.setPath(cookie.getPath());
        return clientCookie;
    }
}
