package org.solmerio.engine.index.option;

import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.MultilineOption;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The type of {@link OptionParameterDescriptor}
 */
@ExportToTypeScript
public enum EOptionParameterType {
	/** integer **/
	INTEGER,

	/** double **/
	DOUBLE,

	/** string **/
	STRING,

	/** boolean **/
	BOOLEAN,

	/**
	 * password (String)
	 * 
	 * @see PasswordOption
	 */
	PASSWORD,

	/**
	 * multiline (String for multiline text field)
	 * 
	 * @see MultilineOption
	 */
	MULTILINE,

	/**
	 * date (long for date)
	 * 
	 * @see DateOption
	 */
	DATE,

	/**
	 * schedule (String)
	 * 
	 * @see ScheduleOption
	 */
	SCHEDULE,

	/**
	 * custom component in the frontend, is distinguished in frontend with the
	 * parameterDescription name or option name
	 * 
	 */
	CUSTOM
}
