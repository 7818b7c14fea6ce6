package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * The kinds of critical statements (sinks) that tainted data (user input) must not reach unchecked. Each kind has a
 * finding type of its own.
 */
public enum ETaintSinkType {

	/** File names of files on the client (frontend services). */
	USER_FILE("Potential Directory Traversal on Client", EFindingEnablement.YELLOW,
			"User input is used as name of a file on the client (e.g. in a download or upload) without validation."),

	/** File names of files on the application server (datasets). */
	SERVER_FILE("Potential Directory Traversal on Server", EFindingEnablement.RED,
			"User input is used as name of a file on the application server (dataset) without validation."),

	/** Operating system commands. */
	OS_COMMAND("Potential OS Command Injection", EFindingEnablement.RED,
			"User input is passed to an operating system command."),

	/** Dynamic clauses of SQL statements. */
	SQL_INJECTION("Potential Open SQL/ABAP SQL Injection", EFindingEnablement.RED,
			"User input is used in a dynamic SQL clause or native SQL statement."),

	/** Values and dynamic names in database queries. */
	USER_DEPENDENT_DB_ACCESS("User Input in Database Query", EFindingEnablement.YELLOW,
			"User input determines the table or the rows a database statement accesses."),

	/** Other critical statements (dynamic assignments, object creation, transformations). */
	OTHER("User Input in critical Statement", EFindingEnablement.YELLOW,
			"User input is used in a dynamic statement such as a dynamic assignment or object creation."),

	/** Names of dynamically called programs, transactions, function modules, forms or methods. */
	GENERIC_MODULE_EXECUTION("User Input in Dynamic Call", EFindingEnablement.YELLOW,
			"User input determines the program, transaction, function module, form or method that is called."),

	/** Generated ABAP code. */
	ABAP_COMMAND_INJECTION("Potential ABAP Command Injection", EFindingEnablement.RED,
			"User input is part of ABAP code that is generated and run.");

	private final String findingGroupName;

	private final EFindingEnablement findingEnablement;

	private final String findingDescription;

	ETaintSinkType(String findingGroupName, EFindingEnablement findingEnablement, String findingDescription) {
		this.findingGroupName = findingGroupName;
		this.findingEnablement = findingEnablement;
		this.findingDescription = findingDescription;
	}

	/** Returns the name of the finding group (type) of the sink. */
	public String getFindingGroupName() {
		return findingGroupName;
	}

	/** Returns the default enablement of the findings. */
	public EFindingEnablement getFindingEnablement() {
		return findingEnablement;
	}

	/** Returns the description of the findings. */
	public String getFindingDescription() {
		return findingDescription;
	}
}
