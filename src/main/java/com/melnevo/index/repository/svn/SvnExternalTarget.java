package com.melnevo.index.repository.svn;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Entry that represents an SvnExternal that is referenced from the current temporary Working Copy (WC).
 */
@IndexValueClass
public class SvnExternalTarget implements Serializable {

    /** The version to identify this class here and in derived classes. */
    private static final long serialVersionUID = 1L;

    /**
     * The path to this entry in the WC. This is expected to be a folder within the
     * WC that is currently filled with the contents of this external referenced by
     * this entry. Is must be a path without leading or trailing slashes.
     */
    private final String localPath;

    /**
     * The repository root URL of this entry's host, e.g.
     * {@code https://host:443/svn/repro}. The repository root URL always has a
     * trailing slash.
     */
    private final String repositoryRoot;

    /**
     * The suffix of the repository URL, i.e. the rest. It must be a path without
     * leading or trailing slashes.
     */
    private final String repositorySuffix;

    /**
     * An optional fixed revision for this external. This is only supported for
     * children within the same repository. A value of 0 means that no fixed
     * revision is defined for this external.
     */
    private final long fixedRevision;

    /**
     * Ctor.
     *
     * @param localPath        The path to this entry in the WC. This is expected to
     *                         be a folder within the WC that is currently filled
     *                         with the contents of this external referenced by this
     *                         entry.
     * @param repositoryRoot   The repository root URL of this entry's host, e.g.
     *                         {@code https://host:443/svn/repro}. It must not be
     *                         enclosed in "<" or ">". The protocol-relative parent
     *                         folder syntax "^/ is also not allowed here. This is
     *                         also the key URL that is used to identify the correct
     *                         repository configuration during login.<br>
     *                         <br>
     *                         You can pass a trailing slash in this URL.
     * @param repositorySuffix This value is added to {@code repositoryRoot} to
     *                         assemble the final URL.
     * @param fixedRevision    An optional fixed revision for this external. This is
     *                         only supported for children within the same
     *                         repository (host). 0 means that there is no fixed
     *                         revision.
     */
    public SvnExternalTarget(String localPath, String repositoryRoot, String repositorySuffix, long fixedRevision) {
        // Local path and suffix lose edge slashes while the root gains a trailing one, so joining
        // them gives exactly one slash between parts.
        this.localPath = SVNUtils.trimSlashes(localPath);
        this.repositoryRoot = ensureTrailingSlash(repositoryRoot);
        this.repositorySuffix = SVNUtils.trimSlashes(repositorySuffix);
        this.fixedRevision = fixedRevision;
    }

    /** Ensures, that the given path contains a trailing slash. */
    private static String ensureTrailingSlash(String path) {
        return StringUtils.ensureEndsWith(path, "/");
    }

    /**
     * Returns the path to this entry in the WC. This is expected to be a folder
     * within the WC that is currently filled with the contents of this external
     * referenced by this entry. Is must be a path without leading or trailing
     * slashes.
     */
    public String getLocalPath() {
        return localPath;
    }

    /** Returns the repository root URL of this entry's host. */
    public String getRepositoryRoot() {
        return repositoryRoot;
    }

    /**
     * Returns the suffix of the repository URL, i.e. the rest. It must be a path
     * without leading or trailing slashes.
     */
    public String getRepositorySuffix() {
        return repositorySuffix;
    }

    /**
     * Returns the fixed revision for this external. This is only support for
     * children within the same repository (host). An return value of 0 means that
     * no fixed revision is used.
     */
    public long getFixedRevision() {
        return fixedRevision;
    }

    /**
     * Resolves the server path of this entry, when given a WC based path. Leading
     * and trailing slashes are removed after resolving.
     *
     * @param workingCopyPath A valid path while being within the localPath of this
     *                        external.
     *                        <p>
     *                        If {@code workingCopyPath} is the same as
     *                        {@code localPath}, then the repository suffix should
     *                        be the result. If {@code workingCopyPath} is a sub
     *                        path of {@code localPath}, then the result should be
     *                        {@code repositorySuffix} + the sub path.
     * @return The server path resolved according to the localPath and the
     * repositorySuffix.
     */
    public String resolveWcToServerPath(String workingCopyPath) {
        // Example: localPath "ext", suffix "lib/src", WC path "/ext/a/B.java" gives
        // "lib/src/a/B.java". The prefix is stripped as a string, so "extra/x" also loses "ext".
        return SVNUtils.trimSlashes(UniformPathUtils.concatenate(repositorySuffix, SVNUtils.trimSlashes( //
                StringUtils.stripPrefix(SVNUtils.trimSlashes(workingCopyPath), localPath))));
    }

    /**
     * Returns true if this external contains the given {@code serverPath}, false
     * otherwise.
     */
    public boolean containsServerPath(String serverPath) {
        String trimmedServerPath = SVNUtils.trimSlashes(serverPath);
        // An empty suffix means the whole repository is contained. The "/" check keeps "lib2" from
        // matching suffix "lib".
        return repositorySuffix.isEmpty() || repositorySuffix.equals(trimmedServerPath)
                || trimmedServerPath.startsWith(repositorySuffix + "/");
    }

    /**
     * Resolves the working copy path within this external, when given a server
     * based path. Leading and trailing slashes are removed after resolving.
     *
     * @param serverPath A server path. It is assumed that the path contains the
     *                   {@code repositorySuffix} of the external given during
     *                   construction. If not, then the result will be wrong.
     * @return The working copy path resolved according to the localPath and the
     * repositorySuffix.
     */
    public String resolveServerToWcPath(String serverPath) {
        // The inverse of the WC mapping: suffix "lib/src" and server path "lib/src/a" give
        // "ext/a".
        return SVNUtils.trimSlashes(UniformPathUtils.concatenate(localPath, SVNUtils.trimSlashes(//
                StringUtils.stripPrefix(SVNUtils.trimSlashes(serverPath), repositorySuffix))));
    }

    /** Returns true, if a fixed revision is defined, false otherwise. */
    public boolean hasFixedRevision() {
        // Zero is reserved for "no fixed revision", so revision 0 itself cannot be pinned.
        return fixedRevision != 0;
    }

    /**
     * Create a copy of this external and prepend the given prefix to the local path.
     *
     * @param prefix The prefix to prepend. Should be a valid uniform path.
     * @return a copy of this external with the localPath prefixed
     */
    public SvnExternalTarget copyWithPrefixedLocalPath(String prefix) {
        // Slashes in the prefix are trimmed before joining, and the constructor normalizes the
        // result again.
        String newLocalPath = UniformPathUtils.concatenate(SVNUtils.trimSlashes(prefix), localPath);
        return new SvnExternalTarget(newLocalPath, repositoryRoot, repositorySuffix, fixedRevision);
    }

    @Override
    public String toString() {
        return "ExternalTarget [localPath=" + localPath + ", repositoryRoot=" + repositoryRoot + ", repositorySuffix="
                + repositorySuffix + ", fixedRevision=" + fixedRevision + "]";
    }

    @Override
    public int hashCode() {
        // All four fields take part, so the same local path pinned to another revision counts as a
        // different target.
        return Objects.hash(localPath, repositoryRoot, repositorySuffix, fixedRevision);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SvnExternalTarget) {
            SvnExternalTarget otherTarget = (SvnExternalTarget) other;
            return localPath.equals(otherTarget.localPath) && repositoryRoot.equals(otherTarget.repositoryRoot)
                    && repositorySuffix.equals(otherTarget.repositorySuffix)
                    && fixedRevision == otherTarget.fixedRevision;
        }

        return false;
    }
    
}
