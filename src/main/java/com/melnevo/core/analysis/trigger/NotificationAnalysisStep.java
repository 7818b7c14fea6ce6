package com.melnevo.core.analysis.trigger;

import org.jspecify.annotations.NullMarked;

/**
 * Base class for post-revision analysis steps that are triggered by notification messages.
 */
@NullMarked
public abstract class NotificationAnalysisStep extends PostRevisionAnalysisStep {
	// Marker class
}
