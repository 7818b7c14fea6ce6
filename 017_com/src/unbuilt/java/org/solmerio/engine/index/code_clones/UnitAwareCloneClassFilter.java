package org.solmerio.engine.index.code_clones;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.constraint.ConstraintList;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementPreprocessingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Filters detected {@link CloneClass} objects. Only clone classes with at least
 * two clones of at least minimum length that satisfy all constraints are kept.
 * Clone classes with the same clone positions as an earlier one and C# clones
 * that only implement interface properties are dropped.
 */
public class UnitAwareCloneClassFilter {

	/** Logger is static so it won't be serialized. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maps uniform path to (loaded) elements. */
	private final Map<String, TokenElementInfo> elementsByUniformPath = new HashMap<>();

	/** Maps uniform path to (loaded) units. */
	private final Map<String, List<Unit>> unitsByUniformPath = new HashMap<>();

	/** The minimum length of a clone in units. */
	private final int minLength;

	/**
	 * The constraints a clone class must satisfy to be considered a clone. The
	 * constraints are checked after checking the {@link #minLength}.
	 */
	private final ConstraintList constraints;

	/** The content index to load elements from. */
	private final TokenElementIndex contentIndex;

	/** Needed for storing the unit count per element. */
	private final CloneDetectionResult detectionResult;

	/**
	 * Initializes a {@link UnitAwareCloneClassFilter}. We only keep detected
	 * {@link CloneClass}s whose associated {@link Clone} instances are of at least
	 * minimum length and match all given constraints.
	 */
	public UnitAwareCloneClassFilter(int minLength, ConstraintList constraints,
			TokenElementIndex contentIndex, CloneDetectionResult detectionResult) {

		this.minLength = minLength;
		this.constraints = constraints;
		this.contentIndex = contentIndex;
		this.detectionResult = detectionResult;
	}

	/**
	 * Returns the loaded elements keyed by their uniform path as collection.
	 */
	public Collection<TokenElementInfo> getLoadedElements() {
		return elementsByUniformPath.values();
	}

	/**
	 * Loads the elements/units of the given clone classes and of the
	 * <tt>requiredUniformPaths</tt>, then returns the clone classes that pass the
	 * filter.
	 */
	public List<CloneClass> filterCloneClasses(List<CloneClass> cloneClasses,
			Collection<String> requiredUniformPaths) throws StorageException {

		loadElementsAndUnits(cloneClasses, requiredUniformPaths);

		Set<String> cloneClassDescriptors = new HashSet<>();
		List<CloneClass> result = new ArrayList<>();
		for (CloneClass cloneClass : cloneClasses) {
			// we check that we do not have clone classes with the same positions
			// as an already seen clone class
			if (cloneClass.getClones().size() < 2
					|| cloneClass.getNormalizedLength() < minLength
					|| !cloneClassDescriptors.add(createCloneClassDescriptor(cloneClass))) {
				continue;
			}

			// Units must be attached before constraints run, since constraints may inspect clone
			// units.
			for (Clone clone : cloneClass.getClones()) {
				appendUnits(clone);
			}

			try {
				if (constraints.allSatisfied(cloneClass) && !isCsInterfaceImplementation(cloneClass)) {
					result.add(cloneClass);
				}
			} catch (SolmeRioException e) {
				LOGGER.warn("Had an error during clone filtering. Ignoring affected clone! "
						+ e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Returns whether the given clone class is a C# clone class that only
	 * consists of properties and empty getters/setters, at least one of which is
	 * declared in an interface.
	 */
	private boolean isCsInterfaceImplementation(CloneClass cloneClass) {
		// The language of one arbitrary clone decides for the whole class, assuming all clones
		// share a language.
		if (ELanguage.fromPath(CollectionUtils.getAny(cloneClass.getClones()).getUniformPath()) != ELanguage.CS) {
			return false;
		}

		boolean foundInterface = false;

		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			TokenElementInfo element = elementsByUniformPath.get(clone.getUniformPath());

			List<ShallowEntity> entities = getEntitiesInLocation(
					TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element), location);

			for (ShallowEntity entity : entities) {
				// Any entity that is neither a property nor an empty accessor makes the whole
				// class a regular clone.
				if (!isCsProperty(entity) && !isCsEmptyGetterOrSetter(entity)) {
					return false;
				}

				if (entity.getParent().getType() == EShallowEntityType.TYPE
						&& entity.getParent().getSubtype().equals("interface")) {
					foundInterface = true;
				}
			}
		}
		// Returns false when no entity at all was found in any clone location.
		return foundInterface;
	}

	/** See {@link #isCsInterfaceImplementation(CloneClass)} */
	private static boolean isCsProperty(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE
				&& entity.getSubtype().equals("property");
	}

	/** See {@link #isCsInterfaceImplementation(CloneClass)} */
	private static boolean isCsEmptyGetterOrSetter(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD
				&& (entity.getSubtype().equals("empty get") || entity.getSubtype()
						.equals("empty set"));
	}

	/** See {@link #isCsInterfaceImplementation(CloneClass)} */
	private static List<ShallowEntity> getEntitiesInLocation(List<ShallowEntity> entities,
			TextRegionLocation location) {

		List<ShallowEntity> result = new ArrayList<>();

		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			// Only entities lying fully inside the clone's raw line range count; partially
			// overlapping ones are ignored.
			if (entity.getStartLine() >= location.getRawStartLine()
					&& entity.getEndLine() <= location.getRawEndLine()) {
				result.add(entity);
			}
			if (entity.isEmpty() && entity.getStartLine() > location.getRawEndLine()) {
				// as the entities are returned ordered by start line, we can
				// break after we arrived behind the location
				break;
			}
		}

		return result;
	}

	/**
	 * Loads the elements of the clone classes and the required paths into
	 * {@link #elementsByUniformPath} and the units of the clone classes into
	 * {@link #unitsByUniformPath}.
	 */
	private void loadElementsAndUnits(List<CloneClass> cloneClasses,
			Collection<String> requiredUniformPaths) throws StorageException {

		Set<String> cloneUniformPaths = cloneClasses.stream()
				.flatMap(cloneClass -> cloneClass.getClones().stream())
				.map(Clone::getUniformPath).collect(Collectors.toSet());

		// Required paths are loaded as elements, but units are computed only for files that
		// contain clones.
		loadElementsFromIndex(CollectionUtils.unionSet(cloneUniformPaths, requiredUniformPaths));
		loadUnits(cloneUniformPaths);
	}

	/**
	 * Creates a descriptor for the given clone class. This is a normalized String
	 * representation we use to eliminate clone classes with same clones.
	 */
	private static String createCloneClassDescriptor(CloneClass cloneClass) {
		List<String> clonePositions = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			// Raw offsets plus path identify a position; sorting makes the descriptor independent
			// of clone order.
			clonePositions.add(location.getUniformPath() + ":" + location.getRawStartOffset()
					+ ":" + location.getRawEndOffset());
		}
		Collections.sort(clonePositions);
		return StringUtils.concat(clonePositions, ";");
	}

	/**
	 * Loads all elements from the index (excluding already loaded elements) and
	 * puts them into the {@link #elementsByUniformPath} map.
	 */
	private void loadElementsFromIndex(Set<String> uniformPaths) throws StorageException {
		Set<String> elementsToLoad = new HashSet<>(uniformPaths);
		// Already loaded elements are skipped, so repeated calls on one instance do not re-read
		// the index.
		elementsToLoad.removeAll(elementsByUniformPath.keySet());

		List<TokenElementInfo> elementInfos = contentIndex.getValues(new ArrayList<>(
				elementsToLoad), true);
		for (TokenElementInfo element : elementInfos) {
			elementsByUniformPath.put(element.getUniformPath(), element);
		}
	}

	/**
	 * Loads the units for all elements in the given set and stores them in
	 * {@link #unitsByUniformPath}.
	 *
	 * The unit count per element is also stored in {@link #detectionResult}.
	 */
	private void loadUnits(Set<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			TokenElementInfo element = elementsByUniformPath.get(uniformPath);
			List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(element);
			// The unit count is stored as a side effect for later use by the detection result.
			detectionResult.setUnitCount(uniformPath, units.size());
			unitsByUniformPath.put(uniformPath, units);
		}
	}

	/** Appends all units for the given clone object. */
	private void appendUnits(Clone clone) {
		List<Unit> units = unitsByUniformPath.get(clone.getUniformPath());
		CCSMAssert.isNotNull(units);

		int startUnitIndex = clone.getStartUnitIndexInElement();
		// Units may skip indices, so binary search is used; a miss yields the insertion point,
		// i.e. the first unit at or after the start index.
		int start = Collections.binarySearch(units, new SearchUnit(startUnitIndex),
				UnitByIndexComparator.INSTANCE);
		if (start < 0) {
			start = -start - 1;
		}

		// Inclusive end index, e.g. start 10 with length 5 gives 14.
		int endUnitIndex = startUnitIndex + clone.getLengthInUnits() - 1;
		int end = Collections.binarySearch(units, new SearchUnit(endUnitIndex),
				UnitByIndexComparator.INSTANCE);
		if (end < 0) {
			end = -end - 1;
		} else {
			// A hit is made exclusive for subList; a miss's insertion point is already exclusive,
			// e.g. units 10,12,15 with end 14 give insertion point 2.
			end++;
		}

		clone.setUnits(units.subList(start, end));
	}

	/** Search unit that has no content but the correct index. */
	private static final class SearchUnit extends Unit {
		/** Constructor. */
		public SearchUnit(int index) {
			// Only the index matters, because the comparator looks at nothing else.
			super(0, 0, "", "", index);
		}
	}

	/** Comparator for comparing units by their indices. */
	private static final class UnitByIndexComparator implements Comparator<Unit> {

		/** The singleton instance of this comparator. */
		private static final UnitByIndexComparator INSTANCE = new UnitByIndexComparator();

		/** {@inheritDoc} */
		@Override
		public int compare(Unit u1, Unit u2) {
			// Subtraction is fine while indices are non-negative ints; their difference cannot
			// overflow then.
			return u1.getIndexInElement() - u2.getIndexInElement();
		}

	}
}
