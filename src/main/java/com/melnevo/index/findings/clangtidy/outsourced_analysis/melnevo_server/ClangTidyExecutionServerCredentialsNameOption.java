/*
 * Declares a server-wide option that holds the name of the external account ClangTidy outsourced
 * analysis uses to reach its execution server. The option appears only when the outsourced
 * ClangTidy feature toggle is on, is exported to TypeScript and is included in backups. Jackson
 * binds its single public field, and the field description supplies its label and help text.
 * getAccountName exposes the value through the shared IExecutionServerAccountOption interface.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

import java.io.Serial;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.index.findings.outsourced_analysis.IExecutionServerAccountOption;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Option to select the credentials account of the execution server for ClangTidy outsourced analysis. */
@ExportToTypeScript
@Option(
		id = ClangTidyExecutionServerCredentialsNameOption.OPTION_ID,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		name = ClangTidyExecutionServerCredentialsNameOption.OPTION_NAME,
		orderingHint = Integer.MAX_VALUE,
		visibilityFeatureToggle = EFeatureToggle.ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS)
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ClangTidyExecutionServerCredentialsNameOption implements IExecutionServerAccountOption {

	/**
	 * A fixed serial version keeps stored values of this option readable while the field layout
	 * stays the same.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Option ID. */
	public static final String OPTION_ID = "clang-tidy-execution-server-account-name";

	/** Option name. */
	public static final String OPTION_NAME = "External-account name for the ClangTidy analysis execution server";

	/**
	 * Public and mutable so Jackson can write it directly; it starts with the default account name
	 * shown, but it may be set to null.
	 */
	@JsonProperty
	@OptionFieldDescription(name = OPTION_NAME, description = """
			The name of the external account to use for the outsourced ClangTidy analysis service.
			Must be the name of an External Account configured in the Admin/External Accounts view.
			The account must point to a server that implements the Clang-Tidy outsourced analysis interface (e.g., this server or another Melnevo server).
			""")
	@Nullable
	public String credentialsName = "Outsourced Analysis Execution Server";

	@Override
	public @Nullable String getAccountName() {
		// Returns the stored name as is, without trimming or checking that such an account exists;
		// a null value passes straight to the caller.
		return credentialsName;
	}
}
