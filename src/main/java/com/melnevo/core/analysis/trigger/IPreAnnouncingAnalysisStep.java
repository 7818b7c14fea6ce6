package com.melnevo.core.analysis.trigger;

/**
 * Marks analysis steps that announce the commits they will write before they are scheduled for them, so that the
 * scheduler holds back readers of their stores until the announced commits have been written.
 */
public interface IPreAnnouncingAnalysisStep {
	// marker
}
