package com.melnevo.index.sap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.option.EOptionCategory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

/** The SAP system a project's ABAP code comes from; external links to the code open it in that system. */
@Option(id = SAPSystemOption.OPTION_ID, name = "SAP System", type = EOptionType.PROJECT, category = EOptionCategory.SAP)
public class SAPSystemOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "sap.system";

	/** The SAP system id (SID), e.g. "E11"; empty if not set. */
	@JsonProperty
	@OptionFieldDescription(name = "SAP System ID", description = "The ID (SID) of the SAP system the project's ABAP "
			+ "code comes from, used to open the code in the ABAP Development Tools.")
	public @Nullable String sapSystemId = "";
}
