package org.solmerio.engine.index.dependencies.abap;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Extracts the dependencies of an ABAP element to the function modules and classes whose functions and methods it
 * calls.
 */
public class AbapCallDependencyExtractor {

	private final ParsedAbapElementPath parsedUniformPath;

	private final DependencyExtractionSettings settings;

	private final AbapDependencyCollection dependencyCollection;

	private final ITypeLookupEnvironment typeLookupEnvironment;

	public AbapCallDependencyExtractor(ParsedAbapElementPath parsedUniformPath, DependencyExtractionSettings settings,
			AbapDependencyCollection dependencyCollection, ITypeLookupEnvironment typeLookupEnvironment) {
		this.parsedUniformPath = parsedUniformPath;
		this.settings = settings;
		this.dependencyCollection = dependencyCollection;
		this.typeLookupEnvironment = typeLookupEnvironment;
	}

	/** Adds dependencies for calls of the form {@code CALL FUNCTION 'NAME'}. */
	public void processFunctionCalls(List<IToken> tokens) throws StorageException {
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.CALL, ETokenType.FUNCTION,
				ETokenType.CHARACTER_LITERAL)) {
			IToken nameToken = tokens.get(index + 2);
			String functionName = AbapGlobalTypeResolutionUtils.getReferencedAbapName(nameToken);
			String functionType = AbapTypeExtractor.createUniqueFunctionIdentifier(functionName);
			if (typeLookupEnvironment.isKnownType(functionType)) {
				dependencyCollection.addTypeDependency(functionType, nameToken);
			} else if (settings.includeThirdPartyDependencies) {
				dependencyCollection.addDependency(nameToken, EnumSet.of(EAbapObjectType.FMOD));
			} else {
				typeLookupEnvironment.registerUnresolvedType(functionType);
			}
		}
	}

	/**
	 * Adds dependencies to the classes and interfaces of static method calls ({@code ZCL_A=>METHOD( )}, also in inline
	 * declarations and of methods named like keywords, e.g. {@code DATA(a) = ZCL_A=>GET( )}).
	 */
	public void processClassMethodCalls(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment)
			throws StorageException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE))) {
			List<IToken> tokens = statement.ownStartTokens();
			for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
					ETokenType.EQGT)) {
				IToken classToken = tokens.get(index);
				// calls of the element's own static methods are no dependency
				if (!classToken.getText().equalsIgnoreCase(parsedUniformPath.getClassName())) {
					dependencyCollection.processTypeReference(classToken.getText(), classToken);
				}
			}
		}
	}

	/**
	 * Adds dependencies to the classes and interfaces of the objects whose methods are called
	 * ({@code lo_object->method( )}), by the types of the variables that the type resolution knows.
	 */
	public void processInstanceMethodCall(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment,
			ITypeResolution typeResolution) throws StorageException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			List<IToken> tokens = statement.ownStartTokens();
			ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(statement);
			if (typeLookup == null) {
				continue;
			}
			for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
					ETokenType.ARROW, ETokenType.IDENTIFIER)) {
				IToken variableToken = tokens.get(index);
				TypedVariable variable = typeLookup.getTypeInfo(variableToken.getText());
				if (variable == null) {
					continue;
				}
				String typeName = AbapGlobalTypeResolutionUtils.stripRefTo(variable.getTypeName());
				Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName, typeLookupEnvironment,
						EAbapObjectType.ALL_OO_TYPES);
				if (type.isPresent()) {
					dependencyCollection.addTypeDependency(type.get().getName(), variableToken);
				}
			}
		}
	}
}
