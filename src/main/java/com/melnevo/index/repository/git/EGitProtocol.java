package com.melnevo.index.repository.git;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Defines all supported Git URL protocols. These can be auto-detected from each git repository URL via
 * {@link #fromUri(String)}. For example, file :// URLs point to a local on-disk repository, while https:// URLs point
 * to a hosted repository on a remote host.
 */
public enum EGitProtocol {

    /** Protocol used for on-disk file repositories. */
    FILE("file", "//"),

    /** The HTTP URL protocol. */
    HTTP("http", "//"),

    /** The HTTPS URL protocol. */
    HTTPS("https", "//"),

    /** URL protocol for connecting to remote Git repos over SSH. */
    SSH("ssh", "//git@"),

    /** URL protocol for accessing remote Git repositories, using the <code>git://</code> scheme. */
    GIT("git", "//");

    private final String protocol;

    private final String prefix;

    /**
     * EGitProtocol constructor.
     *
     * @param protocol         the protocol scheme name as a string (e.g. "git")
     * @param protocolSuffix   the protocol suffix (e.g. "//", "//git@")
     */
    EGitProtocol(String protocol, String protocolSuffix) {
        this.protocol = protocol;
        this.prefix = protocol + ":" + protocolSuffix;
    }

    /**
     * Determines the Git protocol from the scheme of the given uri, or an empty optional if the uri can't be parsed or
     * has no known scheme.
     */
    public static Optional<EGitProtocol> fromUri(String uri) {
        try {
            // An unparsable string gives an empty result rather than an exception.
            return fromUri(UrlUtils.parseUri(uri));
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    /**
     * Converts the given URI to the corresponding Git protocol, based on the URI scheme (e.g. {@code "file"} or
     * {@code "git"}).
     */
    public static Optional<EGitProtocol> fromUri(URI uri) {
        // The scheme is matched ignoring case, so "HTTPS" maps to HTTPS; an unknown scheme gives
        // an empty result.
        return Optional.ofNullable(EnumUtils.valueOfIgnoreCase(EGitProtocol.class, uri.getScheme()));
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns "{protocol}:" followed by the protocol suffix, e.g. "ssh://git@".
     */
    public String getUrlPrefix() {
        return prefix;
    }

    /** @return the given URL without its protocol prefix. */
    public String stripUrlPrefix(String url) {
        // A URL that does not start with this exact prefix, including the "git@" user for SSH,
        // passes through unchanged.
        return StringUtils.stripPrefix(url, getUrlPrefix());
    }

}
