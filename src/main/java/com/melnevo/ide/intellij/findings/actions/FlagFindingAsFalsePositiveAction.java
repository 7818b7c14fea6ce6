package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.index.blacklisting.EFindingBlacklistType;

/** Flags the selected finding as false positive on the server, with the rationale the user gives. */
public class FlagFindingAsFalsePositiveAction extends BlacklistFindingActionBase {

	/** Constructor. */
	public FlagFindingAsFalsePositiveAction() {
		super(MessageBundles.getMessage(FlagFindingAsFalsePositiveAction.class, "FlagFindingAsFalsePositiveAction.text"),
				EFindingBlacklistType.FALSE_POSITIVE, FlagFindingAsFalsePositiveAction.class);
	}
}
