package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;

/** Whether the instance sends notification mails (option "mail.notification.option"). */
public class MailNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "mail.notification.option";

	/** Whether notification mails are sent. */
	@JsonProperty("isMailsActivated")
	@OptionFieldDescription(name = "Send notification mails", description = "Whether users get notification mails (e.g. about new findings)")
	public boolean isMailsActivated = true;
}
