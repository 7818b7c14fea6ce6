package com.melnevo.index.repository.svn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The svn:externals definitions that are active in the analyzed working copy at one point in time, stored as
 * snapshots in the {@link SvnLogCacheIndex}.
 */
@IndexValueClass
public class SvnExternalsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The active externals. */
	private final List<SvnExternalTarget> targets;

	/** Creates an info without externals. */
	public SvnExternalsInfo() {
		this(Collections.emptyList());
	}

	/** Creates an info with the given externals. */
	public SvnExternalsInfo(Collection<SvnExternalTarget> targets) {
		this.targets = new ArrayList<>(targets);
	}

	/** Returns the active externals. */
	public List<SvnExternalTarget> getTargets() {
		return Collections.unmodifiableList(targets);
	}

	/**
	 * Returns the external containing the given working copy path, if any. For nested local paths, the innermost
	 * external wins.
	 */
	public Optional<SvnExternalTarget> findTargetContaining(String workingCopyPath) {
		String path = SVNUtils.trimSlashes(workingCopyPath);
		SvnExternalTarget result = null;
		for (SvnExternalTarget target : targets) {
			String localPath = target.getLocalPath();
			boolean contains = localPath.isEmpty() || path.equals(localPath) || path.startsWith(localPath + "/");
			if (contains && (result == null || localPath.length() > result.getLocalPath().length())) {
				result = target;
			}
		}
		return Optional.ofNullable(result);
	}

	/** Returns the externals whose local path equals or lies below the given working copy path. */
	public List<SvnExternalTarget> getTargetsBelow(String workingCopyPath) {
		String path = SVNUtils.trimSlashes(workingCopyPath);
		List<SvnExternalTarget> result = new ArrayList<>();
		for (SvnExternalTarget target : targets) {
			String localPath = target.getLocalPath();
			if (path.isEmpty() || localPath.equals(path) || localPath.startsWith(path + "/")) {
				result.add(target);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "SvnExternalsInfo " + targets;
	}
}
