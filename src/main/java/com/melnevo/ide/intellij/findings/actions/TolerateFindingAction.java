package com.melnevo.ide.intellij.findings.actions;

import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.index.blacklisting.EFindingBlacklistType;

/** Tolerates the selected finding on the server, with the rationale the user gives. */
public class TolerateFindingAction extends BlacklistFindingActionBase {

	/** Constructor. */
	public TolerateFindingAction() {
		super(MessageBundles.getMessage(TolerateFindingAction.class, "TolerateFindingAction.text"),
				EFindingBlacklistType.TOLERATION, TolerateFindingAction.class);
	}
}
