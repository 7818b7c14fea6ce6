package com.melnevo.index.testgap.javascript;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the uploaded JavaScript source maps per application version and generated file. */
@Index(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = JavaScriptSourceMap.class)
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndexBase<JavaScriptSourceMap>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-maps";

	/** Separates version and file name in keys. */
	private static final String SEPARATOR = "#";

	/** Constructor. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the source map of the generated file in the application version, if uploaded. */
	public @Nullable JavaScriptSourceMap getSourceMap(String version, String generatedFileName)
			throws StorageException {
		return getValue(version + SEPARATOR + generatedFileName);
	}

	/** Stores the source map of the generated file in the application version. */
	public void putMapping(String version, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		setValue(version + SEPARATOR + generatedFileName, sourceMap);
	}
}
