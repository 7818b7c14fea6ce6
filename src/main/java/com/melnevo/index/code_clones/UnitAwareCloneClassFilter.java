package com.melnevo.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementPreprocessingUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.code_clones.constraint.ICloneClassConstraint;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Filters detected {@link CloneClass}es: only classes with at least two clones of at least the minimum length that
 * satisfy all constraints are kept. Classes with the same clone positions as an earlier one and C# clones that only
 * implement interface properties are dropped. Sets the units of the clones of kept classes.
 */
public class UnitAwareCloneClassFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The minimum length of a clone class in units. */
	private final int minLength;

	/** The constraints a clone class must satisfy (checked after the length). */
	private final List<ICloneClassConstraint> constraints;

	/** Caches the units of the elements. */
	private final Map<String, List<Unit>> unitsByUniformPath = new HashMap<>();

	public UnitAwareCloneClassFilter(int minLength, List<ICloneClassConstraint> constraints) {
		this.minLength = minLength;
		this.constraints = constraints;
	}

	/** Returns the clone classes that pass the filter (with the units of their clones set). */
	public List<CloneClass> filterCloneClasses(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> elementsByUniformPath) {
		Set<String> cloneClassDescriptors = new HashSet<>();
		List<CloneClass> result = new ArrayList<>();
		for (CloneClass cloneClass : cloneClasses) {
			if (cloneClass.getClones().size() < 2 || cloneClass.getNormalizedLength() < minLength
					|| !cloneClassDescriptors.add(createCloneClassDescriptor(cloneClass))) {
				continue;
			}
			boolean unitsAvailable = true;
			for (Clone clone : cloneClass.getClones()) {
				unitsAvailable &= appendUnits(clone, elementsByUniformPath);
			}
			if (!unitsAvailable) {
				continue;
			}
			try {
				if (allConstraintsSatisfied(cloneClass)
						&& !isCsInterfaceImplementation(cloneClass, elementsByUniformPath)) {
					result.add(cloneClass);
				}
			} catch (SolmeRioException e) {
				LOGGER.warn("Had an error during clone filtering. Ignoring affected clone! " + e.getMessage(), e);
			}
		}
		return result;
	}

	private boolean allConstraintsSatisfied(CloneClass cloneClass) throws SolmeRioException {
		for (ICloneClassConstraint constraint : constraints) {
			if (!constraint.isSatisfied(cloneClass)) {
				return false;
			}
		}
		return true;
	}

	/** Creates a descriptor of the positions of the clones, to eliminate classes with the same clones. */
	private static String createCloneClassDescriptor(CloneClass cloneClass) {
		List<String> positions = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			positions.add(location.getUniformPath() + ":" + location.getRawStartOffset() + ":"
					+ location.getRawEndOffset());
		}
		Collections.sort(positions);
		return String.join(";", positions);
	}

	/** Sets the units of the clone; returns false if its element is not available. */
	private boolean appendUnits(Clone clone, Map<String, TokenElementInfo> elementsByUniformPath) {
		List<Unit> units = getUnits(clone.getUniformPath(), elementsByUniformPath);
		if (units == null) {
			return false;
		}
		Comparator<Unit> byIndex = Comparator.comparingInt(Unit::getIndexInElement);
		int start = Collections.binarySearch(units, Unit.createSynthetic(0, clone.getStartUnitIndexInElement()),
				byIndex);
		if (start < 0) {
			start = -start - 1;
		}
		int end = Collections.binarySearch(units, Unit.createSynthetic(0, clone.getEndUnitIndexInElement()), byIndex);
		if (end < 0) {
			end = -end - 1;
		} else {
			end++;
		}
		clone.setUnits(units.subList(Math.min(start, end), end));
		return true;
	}

	/** Returns the (cached) units of the element, or {@code null} if it is not available. */
	List<Unit> getUnits(String uniformPath, Map<String, TokenElementInfo> elementsByUniformPath) {
		TokenElementInfo element = elementsByUniformPath.get(uniformPath);
		if (element == null) {
			return null;
		}
		synchronized (unitsByUniformPath) {
			return unitsByUniformPath.computeIfAbsent(uniformPath,
					path -> FastUnifiedNormalization.getNormalizedUnits(element));
		}
	}

	/**
	 * Returns whether the clone class is a C# class that only consists of properties and empty getters/setters, at
	 * least one of which is declared in an interface.
	 */
	private static boolean isCsInterfaceImplementation(CloneClass cloneClass,
			Map<String, TokenElementInfo> elementsByUniformPath) {
		if (ELanguage.fromPath(CollectionUtils.getAny(cloneClass.getClones()).getUniformPath()) != ELanguage.CS) {
			return false;
		}
		boolean foundInterface = false;
		for (Clone clone : cloneClass.getClones()) {
			TokenElementInfo element = elementsByUniformPath.get(clone.getUniformPath());
			if (element == null) {
				return false;
			}
			for (ShallowEntity entity : getEntitiesInLocation(
					TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element), clone.getLocation())) {
				if (!isCsProperty(entity) && !isCsEmptyGetterOrSetter(entity)) {
					return false;
				}
				ShallowEntity parent = entity.getParent();
				if (parent != null && parent.getType() == EShallowEntityType.TYPE
						&& "interface".equals(parent.getSubtype())) {
					foundInterface = true;
				}
			}
		}
		return foundInterface;
	}

	private static boolean isCsProperty(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE && "property".equals(entity.getSubtype());
	}

	private static boolean isCsEmptyGetterOrSetter(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD
				&& ("empty get".equals(entity.getSubtype()) || "empty set".equals(entity.getSubtype()));
	}

	private static List<ShallowEntity> getEntitiesInLocation(List<ShallowEntity> entities,
			TextRegionLocation location) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			if (entity.getStartLine() >= location.getRawStartLine()
					&& entity.getEndLine() <= location.getRawEndLine()) {
				result.add(entity);
			}
		}
		return result;
	}
}
