/*
 * Turns Java or Kotlin shallow entities into type records by walking them with a visitor.
 */
package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;

/**
 * Extractor for types of Java or Kotlin. Not context-sensitive.
 */
public class JvmTypeExtractor extends ShallowEntityTypeExtractorBase {

	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		// A new visitor is made per call because it keeps package, scope and result state.
		JvmTypeVisitor visitor = new JvmTypeVisitor();
		ShallowEntity.traverse(entities, visitor);
		return visitor.getTypes();
	}

}
