package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A project id or alias as users see and enter it. Not to be confused with the {@link InternalProjectId}, which never
 * changes for a project.
 */
@IndexValueClass(containedInBackup = true)
public class PublicProjectId extends ProjectIdBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Characters allowed in project ids. */
	private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

	/** Valid project ids; "aliases" is reserved. */
	public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^(?!aliases$)[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

	/** Characters (or words) forbidden in project ids. */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+|aliases");

	/** Constructor. */
	@JsonCreator
	public PublicProjectId(String projectId) {
		super(projectId);
	}

	/** Returns the public id for the given string. */
	public static PublicProjectId of(String projectId) {
		return new PublicProjectId(projectId);
	}

	/** Returns the public ids for the given strings, in the same order. */
	public static List<PublicProjectId> of(List<String> projectIds) {
		return projectIds.stream().map(PublicProjectId::new).toList();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return false;
	}
}
