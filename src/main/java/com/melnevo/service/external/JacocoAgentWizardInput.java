package com.melnevo.service.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * JavaScript Object representation of the responses that the Jacoco Agent Installation Wizard requires.
 *
 * @param includedPackages a list of Java packages that uniquely identify your code (e.g., com.myCompany.myProjectName)
 * @param users            a list of all users that can upload coverage to Melnevo
 * @param isBaseUrlConfigured      true if the base url is configured, else false
 */
@ExportToTypeScript
public record JacocoAgentWizardInput(@JsonProperty("includedPackages") List<String> includedPackages,
									 @JsonProperty("users") List<String> users,
									 @JsonProperty(
											 "isBaseUrlConfigured") boolean isBaseUrlConfigured) {
	/**
	 * The explicit JSON creator lets Jackson build the record from the named properties.
	 * isBaseUrlConfigured is a primitive boolean, so a missing property becomes false.
	 */
	@JsonCreator
	public JacocoAgentWizardInput {
	}
}
