package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.OptionFieldDescription;

/** Custom texts added to all mails the instance sends (option "custom.mail.option"). */
public class CustomMailOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "custom.mail.option";

	/** Text put before the content of every mail. */
	@JsonProperty("header")
	@MultilineOption
	@OptionFieldDescription(name = "Mail header", description = "Text (HTML in HTML mails) put before the content of every mail")
	public String header = "";

	/** Text put after the content of every mail. */
	@JsonProperty("footer")
	@MultilineOption
	@OptionFieldDescription(name = "Mail footer", description = "Text (HTML in HTML mails) put after the content of every mail, e.g. a legal notice")
	public String footer = "";
}
