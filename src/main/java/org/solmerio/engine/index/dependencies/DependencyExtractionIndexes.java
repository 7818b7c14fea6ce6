package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.VariableWriteDependencyIndex;

import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * A set of all storage indexes to which a dependency extractor may give a handle.
 */
public class DependencyExtractionIndexes {
	/** The index that allows to retrieve the token list of the file. */
	public final TokenElementIndex contentIndex;
	
	/** The index that allows to retrieve the content of a binary file. */
	public final BinaryElementIndex binaryElementIndex;

	/** The index of {@link SimulinkModelInfoIndex}. */
	public final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** The index of {@link SimulinkDataDictionaryIndex}. */
	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Variable write dependency index. */
	public final VariableWriteDependencyIndex variableWriteIndex;

	/** The index of {@link AbapThirdPartyPathsIndex}. */
	public final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** The index of {@link TsConfigPathsIndex}. */
	public final TsConfigPathsIndex tsconfigPathsIndex;

	/** The index of the lib folders of the Dart packages. */
	public final DartPackagePathsIndex dartPackagePathsIndex;

	/** Creates the dependency extraction indexes. */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex,
                                       SimulinkModelInfoIndex simulinkModelInfoIndex,
                                       SimulinkDataDictionaryIndex simulinkDataDictionaryIndex,
                                       VariableWriteDependencyIndex variableWriteIndex, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex, TsConfigPathsIndex tsconfigPathsIndex,
                                       DartPackagePathsIndex dartPackagePathsIndex) {
		// The fields are final and assigned exactly as passed; no argument is checked for null.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.tsconfigPathsIndex = tsconfigPathsIndex;
		this.dartPackagePathsIndex = dartPackagePathsIndex;
	}
}
