package com.melnevo.ui.base;

import com.melnevo.ui.EMelnevoPerspective;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Defines a service that provides the base web page for a Melnevo perspective.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "This service returns the basic HTML for displaying a Melnevo perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns the basic HTML for the perspective.")
public abstract class MelnevoPerspectiveBase extends MelnevoPageWithJavascriptBase {

	/**
	 * Returns the perspective handled by this web service.
	 * @return the perspective handled by this implementation.
	 */
	protected abstract EMelnevoPerspective getPerspectiveType();

	@Override
	protected String getJavaScriptEntryPoint() {
		// Both the entry point and the resource name come from the perspective enum, so each
		// perspective defines its own bundle.
		return getPerspectiveType().getJavaScriptEntryPoint();
	}

	@Override
	protected String getResourceName() {
		return getPerspectiveType().getJavaScriptName();
	}

}
