/*
 * Documents UnresolvedCommitDescriptor wherever it appears as a string constrained by the service
 * commit pattern from UnresolvedCommitDescriptorUtils, together with a description of the accepted
 * syntax: timestamp or HEAD, optional branch prefix, optional parent suffix.
 */
package com.melnevo.ui.documentation.schema;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Supports {@link UnresolvedCommitDescriptor}
 */
/* package */ class UnresolvedCommitDescriptorSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Unlike the merge-request and baseline providers, no path or query restriction applies,
		// so bodies and responses get this string schema too.
		return Utils.getRawType(type).equals(UnresolvedCommitDescriptor.class);
	}

	@Override
	public Schema<?> schemaFor(AnnotatedType type, Context context) {
		// The pattern is read from the utility class while the description is fixed text, so a
		// change to the accepted syntax has to be reflected in both; the example
		// master:1601637680000p1 combines branch, timestamp and one parent step.
		return new StringSchema()
				.pattern(UnresolvedCommitDescriptorUtils.SERVICE_COMMIT_PATTERN.pattern())
				.description(" This parameter can be used to pass a timestamp giving the time (in milliseconds "
						+ "since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent "
						+ "commit. This can optionally be prefixed by the name of the branch, followed by a colon "
						+ "(by default, we use the default branch). You can append a \"p1\" to resolve to the "
						+ "immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve "
						+ "to the parent of the immediate parent and so on. In merge commits, the parent "
						+ "resolution considers only the first parent. A parameter value that uses all features would "
						+ "be \"master:1601637680000p1\"");
	}
}
