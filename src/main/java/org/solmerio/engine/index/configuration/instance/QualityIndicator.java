package org.solmerio.engine.index.configuration.instance;

import com.melnevo.core.analysis.configuration.index.model.ConfigurableObjectBase;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Root element holding all analysis groups for a config type.
 */
@ExportToTypeScript
public class QualityIndicator extends ConfigurableObjectBase implements Serializable {

	/** Generated ID */
	private static final long serialVersionUID = 1L;

	/** Property name for name */
	private static final String NAME_PROPERTY = "name";

	/** The name of the quality indicator */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** List of analysis groups. */
	@JsonProperty("groups")
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor */
	@JsonCreator
	public QualityIndicator(@JsonProperty(NAME_PROPERTY) String name) {
		this.name = name;
	}
	
	/** Returns the name of the quality indicator */
	public String getName() {
		return name;
	}

	/** Returns the analysis groups */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		// The returned list cannot be modified; change the groups only through addGroup and
		// removeGroup.
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Add analysis group */
	public void addGroup(AnalysisGroup group) {
		// There is no duplicate check, so the same group can be added more than once.
		groups.add(group);
	}

	/** Remove analysis group */
	public void removeGroup(AnalysisGroup group) {
		// Removes only the first equal group, and does nothing if the group is absent.
		groups.remove(group);
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Returns the name as is, so this is null if the indicator was created with a null name.
		return name;
	}

}
