package org.solmerio.engine.index.core.annotations;

/**
 * Collection of {@link StepParameter} names that have special meaning to an
 * engine or have a certain format and associated meaning.
 */
public class CommonStepParameterNames {

	/**
	 * The name of the parameter used for the identifier of a user/organization
	 * (e.g. account in Github) that owns a repository.
	 */
	public static final String ACCOUNT_IDENTIFIER = "account-identifier";

	/**
	 * The name of the parameter used to identify the name of a repository.
	 */
	public static final String REPOSITORY_NAME = "repository-name";

	/**
	 * The name of the parameter used to identify the path of a repository
	 */
	public static final String REPOSITORY_PATH = "repository-path";

}
