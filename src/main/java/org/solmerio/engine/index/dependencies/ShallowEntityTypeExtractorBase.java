/*
 * Turns a file's content into types by tokenizing it for the given language, shallow-parsing only
 * its top-level entities and passing those entities to the subclass's extractTypes hook, so a
 * subclass only has to map parsed entities to types.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/**
 * Abstract {@link ITypeExtractor} for languages, for which a
 * {@link ShallowEntity} parser is available.
 */
public abstract class ShallowEntityTypeExtractorBase extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		// The uniform path is not used here, so the result depends only on the content and the
		// language.
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language));
		return extractTypes(entities);
	}

	/** Extract types from the parsed entities */
	protected abstract List<Type> extractTypes(List<ShallowEntity> entities);
}
