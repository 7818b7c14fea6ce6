package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * If a built-in is being shadowed it can easily lead to unintended consequences.
 * For example, accidentally assigning {@code sum} will result
 * in using the variable instead of the built-in functionality.
 */
@Check(id = "cqse-do-not-shadow-built-ins", languages = { ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotShadowBuiltInsCheck extends CheckImplementationBase {
	
	protected static final String NAME = "Do not shadow built-ins";
	
	private static final String FINDING_MESSAGE = "Built-in name `%s` should not be used";
	
	@Override
	public void execute() throws CheckException {
		
		// analyze types, methods, statements and parameter names
		for (ShallowEntity type : select("//TYPE")) {
			// Type names are always reported, because isMethod is false for a type and the class
			// exemption below does not apply.
			analyzeName(type);
		}
		
		// Each method is checked twice: once by its own name, then for parameters and variables
		// declared in it.
		for (ShallowEntity method : select("//METHOD")) {
			analyzeMethod(method);
		}
		
		// Statements and attributes are checked only for the variable names they declare, not by
		// entity name.
		for (ShallowEntity entity : select("//STATEMENT | //ATTRIBUTE")) {
			analyzeEntity(entity);
		}
	}
	
	/** Report built-in names for a single Python method. */
	private void analyzeMethod(ShallowEntity method) throws CheckException {
		// analyze method name
		analyzeName(method);
		
		// analyze body and parameters
		analyzeEntity(method);
	}
	
	/** Reports the entity if its name is a built-in name, unless it is a method defined on a class. */
	private void analyzeName(ShallowEntity entity) {
		String entityName = entity.getName();
		// Entities without a name are skipped.
		if (entityName == null || !LanguageFeatureParser.PYTHON.isBuiltInName(entityName)) {
			return;
		}

		boolean isMethod = LanguageFeatureParser.PYTHON.isMethod(entity);
		boolean isDefinedOnClass = LanguageFeatureParser.PYTHON.isDefinedOnClass(entity);
		// A method on a class may reuse a built-in name, because it is reached through the
		// instance and hides nothing at module level. Its parameters are still checked by
		// analyzeEntity.
		if (isMethod && isDefinedOnClass) {
			return;
		}
		
		buildFinding(getMessage(entityName), buildLocation().forEntityFirstLine(entity)).createAndStore();
	}
	
	/** Check all identifiers of the passed entity whether they are a builtIn name and if so it reports it. */
	private void analyzeEntity(ShallowEntity entity) throws CheckException {
		// Every declared name that matches a built-in gets its own finding, located at that token.
		for (IToken parameter : LanguageFeatureParser.PYTHON.getDeclaredVariableNames(entity)) {
			String name = parameter.getText();
			if (LanguageFeatureParser.PYTHON.isBuiltInName(name)) {
				buildFinding(getMessage(name), buildLocation().forToken(parameter)).createAndStore();
			}
		}
	}
	
	/** Creates the finding message for the given name. */
	private static String getMessage(String name) {
		return String.format(FINDING_MESSAGE, name);
	}
}
