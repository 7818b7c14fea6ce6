package com.melnevo.ide.intellij;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Set;

/**
 * The plug-in's UI settings of a project, as JavaBean properties; listeners are told about every change.
 */
public class UiPreferences {

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private boolean followSelectedResource = true;
	private boolean automaticPreCommitAnalysisEnabled;
	private boolean findingsWindowAutoExpanded = true;
	private Set<String> findingsWindowColumns = new HashSet<>();

	/** Registers a listener for changes of all properties. */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/** Unregisters the listener. */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/** Returns whether the findings window shows the findings of the file selected in the editor. */
	public boolean isFollowSelectedResource() {
		return followSelectedResource;
	}

	/** Sets whether the findings window shows the findings of the file selected in the editor. */
	public void setFollowSelectedResource(boolean followSelectedResource) {
		boolean old = this.followSelectedResource;
		this.followSelectedResource = followSelectedResource;
		changeSupport.firePropertyChange("followSelectedResource", old, followSelectedResource);
	}

	/** Returns whether findings are fetched through pre-commit analyses of the local changes. */
	public boolean isAutomaticPreCommitAnalysisEnabled() {
		return automaticPreCommitAnalysisEnabled;
	}

	/** Sets whether findings are fetched through pre-commit analyses of the local changes. */
	public void setAutomaticPreCommitAnalysisEnabled(boolean automaticPreCommitAnalysisEnabled) {
		boolean old = this.automaticPreCommitAnalysisEnabled;
		this.automaticPreCommitAnalysisEnabled = automaticPreCommitAnalysisEnabled;
		changeSupport.firePropertyChange("automaticPreCommitAnalysisEnabled", old,
				automaticPreCommitAnalysisEnabled);
	}

	/** Returns whether the findings window expands all nodes when it shows new findings. */
	public boolean isFindingsWindowAutoExpanded() {
		return findingsWindowAutoExpanded;
	}

	/** Sets whether the findings window expands all nodes when it shows new findings. */
	public void setFindingsWindowAutoExpanded(boolean findingsWindowAutoExpanded) {
		boolean old = this.findingsWindowAutoExpanded;
		this.findingsWindowAutoExpanded = findingsWindowAutoExpanded;
		changeSupport.firePropertyChange("findingsWindowAutoExpanded", old, findingsWindowAutoExpanded);
	}

	/** Returns (a copy of) the names of the optional columns shown in the findings window. */
	public Set<String> getFindingsWindowColumns() {
		return new HashSet<>(findingsWindowColumns);
	}

	/** Sets the names of the optional columns shown in the findings window. */
	public void setFindingsWindowColumns(Set<String> findingsWindowColumns) {
		Set<String> old = this.findingsWindowColumns;
		this.findingsWindowColumns = new HashSet<>(findingsWindowColumns);
		changeSupport.firePropertyChange("findingsWindowColumns", old, getFindingsWindowColumns());
	}
}
