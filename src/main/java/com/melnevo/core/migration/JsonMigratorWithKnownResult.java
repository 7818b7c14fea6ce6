package com.melnevo.core.migration;

/** A migrator whose result was already computed when it was created; the input is ignored. */
public final class JsonMigratorWithKnownResult implements IJsonMigrator {

	private final String result;

	/** Constructor. */
	public JsonMigratorWithKnownResult(String result) {
		this.result = result;
	}

	@Override
	public String migrate(String json) {
		return result;
	}
}
