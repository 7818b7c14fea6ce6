package com.melnevo.migration.impl.review_agent.v2;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EReviewAgentVersion;

import org.jspecify.annotations.NonNull;

/**
 * Strips the rule-citation instruction from the main prompt and the leading rule identifiers from the rule prompts.
 */
public class ReviewAgentVersion2Migrator implements IJsonFileMigrator<EReviewAgentVersion.Context> {

	@Override
	public IJsonFileVersion<EReviewAgentVersion.Context> getHandledVersion() {
		return EReviewAgentVersion.REVIEW_AGENT_VERSION_2;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EReviewAgentVersion.Context context) {
		// The input json and the context are not read here; all the work happens in the returned
		// migration on the parsed object.
		return new JsonMigrator(new V2RemoveReviewRuleIdentifiers());
	}
}
