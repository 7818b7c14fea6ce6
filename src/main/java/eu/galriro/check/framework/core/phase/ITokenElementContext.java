package eu.galriro.check.framework.core.phase;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.wia.MelnevoIssue;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SimulinkElementContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangAst;

/**
 * The file a check or phase currently works on: its text, tokens, entities and further analysis results in the
 * views of {@link ECodeViewOption}.
 */
public interface ITokenElementContext {

	/** Returns the language of the file. */
	ELanguage getLanguage();

	/** Returns the uniform path of the file. */
	String getUniformPath();

	/** Returns the Simulink-specific context. */
	SimulinkElementContext getSimulinkContext();

	/** Returns the tokens in the view. */
	UnmodifiableList<IToken> getTokens(ECodeViewOption view);

	/** Returns the text in the view. */
	String getTextContent(ETextViewOption view);

	/** Returns the root entity of the shallow entities in the view. */
	DocumentRootShallowEntity getRootEntity(ECodeViewOption view);

	/** Returns the top-level shallow entities in the view. */
	UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view);

	/** Returns the type resolution in the view. */
	ITypeResolution getTypeResolution(ECodeViewOption view);

	/** Returns the clang AST of the file. */
	ClangAst getClangAst();

	/** Returns all metadata of the file. */
	List<IFileMetadata> getAllMetadataForCurrentFile();

	/** Returns the metadata of the given type, if present. */
	<T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataClass);

	/** Returns the work item stored under the uniform path, if any. */
	Optional<MelnevoIssue> getWorkItemForUniformPath(UniformPath uniformPath) throws CheckException;

	/** Returns the replacements the preprocessor made in the file. */
	List<PreprocessorTokenReplacement> getPreprocessorExpansions();
}
