/*
 * Bundles the thirteen indexes that dependency extraction may read into one object of public final
 * fields. They cover token and binary content, Simulink models and data dictionaries, variable
 * writes, package and path mappings for ABAP, Dart, TypeScript, JavaScript and Python, compile
 * commands, preprocessor expansions and include lookup. The class has no behaviour beyond the
 * constructor, which copies each argument into its field.
 */
package com.melnevo.index.dependencies;

import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.javascript.PackageJsonIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;

import org.jspecify.annotations.Nullable;

/**
 * The indices required to run dependency extraction.
 */
public class DependencyExtractionIndexes {

	/**
	 * Holds the indices dependency extraction may need; the fields are final and set once in the
	 * constructor.
	 */
	public final TokenElementIndex contentIndex;
	public final BinaryElementIndex binaryElementIndex;
	public final SimulinkModelInfoIndex simulinkModelInfoIndex;
	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;
	/**
	 * Its getWritingPaths lets a read of a variable be resolved to the files recorded as writing
	 * it.
	 */
	public final VariableWriteDependencyIndex variableWriteIndex;
	public final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;
	public final DartPackagePathsIndex dartPackagePathsIndex;
	public final TsConfigPathsIndex tsconfigPathsIndex;
	/**
	 * Only the package.json index, include lookup and Python package paths may be null; consumers
	 * must check these three before use.
	 */
	public final @Nullable PackageJsonIndex packageJsonIndex;
	public final CompileCommandIndex compileCommandIndex;
	public final PreprocessorExpansionsIndex preprocessorExpansionsIndex;
	public final @Nullable FileIncludeLookup fileIncludeLookup;
	public final @Nullable PythonPackagePathsIndex pythonPackagePathsIndex;

	/** Primary constructor. */
	public DependencyExtractionIndexes(
			TokenElementIndex contentIndex,
			BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex simulinkModelInfoIndex,
			SimulinkDataDictionaryIndex simulinkDataDictionaryIndex,
			VariableWriteDependencyIndex variableWriteIndex,
			AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			TsConfigPathsIndex tsconfigPathsIndex,
			@Nullable FileIncludeLookup fileIncludeLookup,
			CompileCommandIndex compileCommandIndex,
			PreprocessorExpansionsIndex preprocessorExpansionsIndex,
			DartPackagePathsIndex dartPackagePathsIndex,
			@Nullable PackageJsonIndex packageJsonIndex,
			@Nullable PythonPackagePathsIndex pythonPackagePathsIndex) {
		// The constructor's parameters are not in field order. The TypeScript paths index comes
		// before the include lookup, and the Dart index comes after the preprocessor expansions
		// index. Callers must follow the parameter list, not the field list.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.tsconfigPathsIndex = tsconfigPathsIndex;
		// Arguments are stored without null checks, including those for parameters not marked
		// nullable.
		this.fileIncludeLookup = fileIncludeLookup;
		this.compileCommandIndex = compileCommandIndex;
		this.preprocessorExpansionsIndex = preprocessorExpansionsIndex;
		this.dartPackagePathsIndex = dartPackagePathsIndex;
		this.packageJsonIndex = packageJsonIndex;
		this.pythonPackagePathsIndex = pythonPackagePathsIndex;
	}

}
