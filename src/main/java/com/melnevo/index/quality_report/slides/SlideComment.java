/*
 * Record holding Markdown comment text and an optional icon; calculateRenderData ignores the index
 * layer, branch path and commit range.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.IndexLayer;

import java.io.Serial;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A comment in a slide (supports Markdown).
 */
@IndexValueClass(containedInBackup = true)
public record SlideComment(@JsonProperty String text, @JsonProperty @Nullable ECommentIcon icon) implements ISlideComment {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public SlideCommentRenderData calculateRenderData(IndexLayer indexLayer, ProjectBranchPath projectBranchPath, CommitDescriptor startCommit, CommitDescriptor endCommit) {
		// Always wraps this comment with a null second argument, whatever the inputs.
		return new SlideCommentRenderData(this, null);
	}
}
