/*
 * Gives a typed, read-only list of project configurations by handing the given list to the
 * library's generic unmodifiable list, so callers cannot change it.
 */
package com.melnevo.index.backup;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Unmodifiable list of {@link ProjectConfiguration}s.
 */
public class UnmodifiableProjectConfigurationList extends UnmodifiableList<ProjectConfiguration> {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialize generic unmodifiable list
	 */
	public UnmodifiableProjectConfigurationList(List<ProjectConfiguration> l) {
		// The wrapped list is handed to the superclass unchanged.
		super(l);
	}
}
