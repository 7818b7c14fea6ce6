/*
 * Service for the reports perspective that grants access only when the permissions in info allow
 * the reports perspective, and otherwise returns the given message.
 */
package com.melnevo.ui.reports;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.admin.PerspectiveWithPermissionBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Root service displaying the reports perspective. */
@ASolmeRioServiceDoc(description = "Displays the reports perspective.")
public class ReportsPerspective extends PerspectiveWithPermissionBase {
	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.QUALITY_CONTROL;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasPermissions() {
		// Access depends only on this single permission, not on any other permission checks.
		return info.getPermissions().mayAccessReportsPerspective();
	}

	/** {@inheritDoc} */
	@Override
	protected String getPermissionMissingMessage() {
		return "User is not allowed to access any projects.";
	}

}
