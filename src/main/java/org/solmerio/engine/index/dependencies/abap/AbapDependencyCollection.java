package org.solmerio.engine.index.dependencies.abap;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Collects the outgoing dependencies of one ABAP element. A referenced object is resolved against the known types of
 * the project; objects that are not part of the project are recorded by their third-party path if third-party
 * dependencies are included, and registered as unresolved otherwise.
 */
public class AbapDependencyCollection {

	/** Prefix of the dependency names of objects that neither the project nor the third-party index knows. */
	private static final String UNKNOWN_OBJECT_PREFIX = "unknown:";

	private final String uniformPath;

	private final DependencyExtractionSettings settings;

	private final ITypeLookupEnvironment typeLookupEnvironment;

	private final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** Upper-case names of the types the element itself declares; references to them are no dependencies. */
	private final Set<String> ownInnerTypeNames;

	/** The dependencies found so far (resolved type or third-party path to the locations of the references). */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex) {
		this(uniformPath, settings, typeLookupEnvironment, abapThirdPartyPathsIndex, Collections.emptySet());
	}

	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			Set<String> ownInnerTypeNames) {
		this.uniformPath = uniformPath;
		this.settings = settings;
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.ownInnerTypeNames = ownInnerTypeNames;
	}

	/** Returns the collected dependencies. */
	public ListMap<String, ElementLocation> getDependencies() {
		return dependencies;
	}

	/** Adds a dependency to the given known type, referenced by the token. */
	public void addTypeDependency(String typeName, IToken token) {
		dependencies.add(typeName, DependencyExtractorBase.createLocation(uniformPath, token));
	}

	/** Adds dependencies to the objects named by the tokens at the given indices. */
	public void addDependenciesForTokenTexts(List<Integer> nameIndices, List<IToken> tokens,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		for (int index : nameIndices) {
			addDependency(tokens.get(index), possibleObjectTypes);
		}
	}

	/** Adds a dependency to the object named by the token (an identifier or a string literal). */
	public void addDependency(IToken token, EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		addDependency(AbapGlobalTypeResolutionUtils.getReferencedAbapName(token), token, possibleObjectTypes);
	}

	/** Adds a dependency to the object with the given name, referenced by the token. */
	public void addDependency(String objectName, IToken token, EnumSet<EAbapObjectType> possibleObjectTypes)
			throws StorageException {
		addDependency(objectName, DependencyExtractorBase.createLocation(uniformPath, token), possibleObjectTypes);
	}

	/** Adds a dependency to the object with the given name, which is of one of the given types. */
	public void addDependency(String objectName, ElementLocation location,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(objectName, typeLookupEnvironment,
				possibleObjectTypes);
		if (type.isPresent()) {
			dependencies.add(type.get().getName(), location);
			return;
		}
		addUnresolvedDependency(objectName, location, possibleObjectTypes);
	}

	/**
	 * Adds a dependency to the type referenced by the text (e.g. {@code ZCL_A}, {@code ZIF_A=>TY_B}), unless it is
	 * declared by the element itself.
	 */
	public void processTypeReference(String typeText, IToken... tokens) throws StorageException {
		String typeName = AbapGlobalTypeResolutionUtils.stripRefTo(typeText.trim());
		if (ownInnerTypeNames.contains(typeName.toUpperCase())) {
			return;
		}
		ElementLocation location = DependencyExtractorBase.createLocation(uniformPath, tokens);
		Optional<Type> type;
		try {
			type = AbapGlobalTypeResolutionUtils.findType(typeName, new ParsedAbapElementPath(uniformPath, false),
					typeLookupEnvironment);
		} catch (SolmeRioException e) {
			throw new StorageException("Unable to parse " + uniformPath + " as ABAP element path", e);
		}
		if (type.isPresent()) {
			dependencies.add(type.get().getName(), location);
			return;
		}
		// for a member like ZIF_A=>TY_B, the containing class or interface is the dependency
		String outerName = typeName.split("=>|->|~")[0];
		addUnresolvedDependency(outerName, location, EAbapObjectType.ALL_ABAP_DATA_TYPES);
	}

	/** Records an object that is not part of the project: by its third-party path or as unresolved type. */
	private void addUnresolvedDependency(String objectName, ElementLocation location,
			EnumSet<EAbapObjectType> possibleObjectTypes) throws StorageException {
		typeLookupEnvironment.registerUnresolvedType(objectName);
		if (!settings.includeThirdPartyDependencies) {
			return;
		}
		List<String> keys = new ArrayList<>();
		for (EAbapObjectType objectType : possibleObjectTypes) {
			keys.add(AbapThirdPartyPathsIndex.buildKey(objectType, objectName.toUpperCase()));
		}
		for (String path : abapThirdPartyPathsIndex.getObjectPathsForKeys(keys)) {
			if (path != null) {
				dependencies.add(path, location);
				return;
			}
		}
		if (possibleObjectTypes.size() == 1) {
			dependencies.add(getDependencyNameForUnknownObjectOfType(objectName, possibleObjectTypes.iterator().next()),
					location);
		} else {
			dependencies.add(getDependencyNameForUnknownObjectAndType(objectName), location);
		}
	}

	/** Returns the dependency name of an object of the given type that neither the project nor the index knows. */
	public static String getDependencyNameForUnknownObjectOfType(String objectName, EAbapObjectType objectType) {
		return UNKNOWN_OBJECT_PREFIX + new UniqueAbapElementName(objectName, objectType).getUniqueName();
	}

	/** Returns the dependency name of an unknown object whose type is not known either. */
	public static String getDependencyNameForUnknownObjectAndType(String objectName) {
		return UNKNOWN_OBJECT_PREFIX + objectName.toUpperCase();
	}
}
