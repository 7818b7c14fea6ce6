package eu.galriro.check.framework.util;

import java.util.List;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;

/**
 * Finds the calls of specific methods in code.
 */
public interface IMethodCallMatcher {

	/** Finds the matching calls in the file of the context. */
	List<JavaMethodCallMatcher.MethodCall> find(ICheckContext checkContext,
			JavaImportSensitiveTypeResolver typeResolver) throws CheckException;

	/** Finds the matching calls below the root entity, using the type resolution of its file. */
	List<JavaMethodCallMatcher.MethodCall> find(ShallowEntity root, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver);
}
