package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.xpath.CheckXPathUtils;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

/**
 * Interface to mark classes as being a check implementation and provide the needed API. This API is relevant to the
 * call sequence of the checks implementations. The api is as follows:
 * 
 * <ol>
 * <li>{@link #setContext(ICheckContext)} -- Should only be used to set a context required for the check
 * implementation. It is not expected that a check implementation works within the execution of this method.</li>
 * <li>{@link #initialize()} -- called before the execution of the check implementation. Should be used to initialize as
 * much as possible of the check instance.</li>
 * <li>{@link #execute()} -- called after the corresponding initialize() call. During execution of this method the
 * actual checking operation should be executed.</li>
 * </ol>
 * 
 * IMPORTANT: For any check implementation class to even be instantiatable by the framework, its class must have a
 * constructor without parameters.
 *
 */
public abstract class CheckImplementationBase {

	/** The context of the check. */
	protected ICheckContext context = null;

	/**
	 * Sets the context of this check.
	 */
	public void setContext(ICheckContext context) {
		// The context can be set only once while it is non-null; setting null on a fresh instance
		// passes this assert.
		CCSMAssert.isTrue(this.context == null, "The context has already been set.");
		this.context = context;
	}

	/**
	 * Method that is called before the execution of the checks implementation. Only if this method is successful the
	 * subsequent {@link #execute()} call of this implementation is done.
	 *
	 *
	 * @throws CheckException
	 *             When an unrecoverable error occurs.
	 * @throws UnsupportedOperationException
	 *             If there is an unsupported operation (by the implementation or framework). Typically results in a
	 *             warning for the user.
	 */
	public void initialize() throws CheckException {
		// Nothing
	}

	/**
	 * This method is executed during the actual analysis of a project run. The method is called after the corresponding
	 * {@link #initialize()} call.
	 *
	 * @throws CheckException
	 *             Thrown when an unrecoverable error occurs.
	 * @throws UnsupportedOperationException
	 *             If there is an unsupported operation. Typically results in a warning for the user.
	 */
	public abstract void execute() throws CheckException;

	/**
	 * Returns the list of additional options for the given readable check name that are available.
	 *
	 * @return The default value for this method returns an empty list.
	 */
	public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
		return Collections.emptyList();
	}

	/**
	 * Return the view option used in this checks implementation. The default value is {@link ECodeViewOption#FILTERED}.
	 * This view option is used for the creation of findings.
	 */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/**
	 * Finds shallow parser entities matching the given xPathExpression for the current execution element. The call
	 * executes the xPath expression on the root entity of the code view option specified in this check implementation.
	 *
	 * @throws CheckException
	 *             The xPath expression was erroneous or does not evaluate to a list.
	 */
	@Deprecated
	protected List<ShallowEntity> select(String xPathExpression) throws CheckException {
		return select(context.getRootEntity(getCodeViewOption()), xPathExpression);
	}

	/**
	 * Finds shallow parser entities matching the given xPathExpression on the entity relative to the given element.
	 *
	 * @throws CheckException
	 *             The xPath expression was erroneous or does not evaluate to a list.
	 */
	@Deprecated
	public static List<ShallowEntity> select(ShallowEntity entity, String xPathExpression)
			throws CheckException {
		BaseXPath xPath = CheckXPathUtils.getXPath(xPathExpression);
		try {
			Object result = xPath.evaluate(entity);
			// Any non-list result, such as a number or boolean from the expression, is reported as
			// a CheckException.
			if (result instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<ShallowEntity> castedResult = (List<ShallowEntity>) result;
				return castedResult;
			}
			throw new CheckException("Evaluating the xPath expression '" + xPathExpression
					+ "' returned unexpected result: " + result);
		} catch (JaxenException e) {
			throw new CheckException(e);
		}
	}

	/**
	 * Creates a finding for each PairList entry, linking all entries as sibling locations.
	 */
	protected void createFindingForSiblings(String message, PairList<IToken, IToken> startAndEndTokens,
			List<FindingPropertyList> properties) throws CheckException {

		List<TextRegionLocation> validLocations = new ArrayList<TextRegionLocation>();
		List<FindingPropertyList> propertiesForValidLocations = new ArrayList<FindingPropertyList>();

		for (int i = 0; i < startAndEndTokens.size(); i++) {
			Optional<TextRegionLocation> location = buildLocation().betweenTokens(startAndEndTokens.getFirst(i),
					startAndEndTokens.getSecond(i), ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
			// Token pairs without a location are skipped. Their properties are skipped too, so
			// properties stay aligned with the remaining locations.
			if (!location.isEmpty()) {
				validLocations.add(location.get());
				if (properties != null && properties.size() > i) {
					propertiesForValidLocations.add(properties.get(i));
				}
			}
		}
		createFindingsAndLinkAsSiblings(message, validLocations, propertiesForValidLocations);

	}

	/**
	 * Creates a finding for each entity in associatedEntities, linking all entities as sibling locations.
	 * Entities that return no location will be ignored
	 */
	protected void createFindingForSiblingEntities(String message, List<ShallowEntity> associatedEntities) {
		List<TextRegionLocation> locations = new ArrayList<TextRegionLocation>();
		for (ShallowEntity entity : associatedEntities) {
			Optional<TextRegionLocation> location = buildLocation().forEntity(entity);
			location.ifPresent(locations::add);
		}

		createFindingsAndLinkAsSiblings(message, locations, null);
	}

	/***
	 * Creates finding from message and locations. Each location will create a single finding and link all
	 * locations as sibling locations.
	 */
	protected void createFindingsAndLinkAsSiblings(String message, List<TextRegionLocation> locations,
			List<FindingPropertyList> propertiesForLocations) {
		for (int i = 0; i < locations.size(); i++) {
			TextRegionLocation location = locations.get(i);
			// All siblings must lie in the analyzed file; a location from another file aborts via
			// assertion.
			CCSMAssert.isTrue(location.getUniformPath().equals(context.getUniformPath()),
					"Can't create findings for files other than the currently analyzed file.");

			// Without properties for this index, a fresh list is used so the counts below can
			// still be added.
			FindingPropertyList currentProperties = new FindingPropertyList();
			if (propertiesForLocations != null && propertiesForLocations.size() > i) {
				currentProperties = propertiesForLocations.get(i);
			}
			// Every finding carries the total count, e.g. 3 locations give each of the 3 findings
			// Instances = 3. The length is the raw offset span, e.g. 120 - 100 = 20.
			currentProperties.addProperty(FindingPropertyNames.INSTANCES_PROPERTY, locations.size());
			currentProperties.addProperty(FindingPropertyNames.LENGTH_PROPERTY,
					location.getRawEndOffset() - location.getRawStartOffset());

			// Each finding lists all locations as siblings, including its own.
			buildFinding(message, location).addSiblingLocations(locations).addFindingProperties(currentProperties)
					.createAndStore();
		}
	}


	/**
	 * Create an instance of the given check class. The instantiated class should be a valid {@link CheckImplementationBase} subclass with a valid constructor (i.e.  empty constructor).
	 *
	 * @param checkImplClass the check implementation class to instantiate.
	 *
	 * @throws CheckException if the check class could not be instantiated.
	 */
	public static CheckImplementationBase createInstance(Class<?> checkImplClass) throws CheckException {
		try {
			// Requires a no-argument constructor; the cast fails for classes outside
			// CheckImplementationBase.
			CheckImplementationBase checkImpl = (CheckImplementationBase) checkImplClass.getDeclaredConstructor().newInstance();
			return checkImpl;			
		} catch (InstantiationException | NoSuchMethodException | IllegalArgumentException e) {
			throw new CheckException(
					"Check class " + checkImplClass.getName() + " does not provide a default constructor.", e);
		} catch (IllegalAccessException e) {
			throw new CheckException(
					"Check class " + checkImplClass.getName() + "'s default constructor is not visible.", e);
		} catch (ClassCastException e) {
			throw new CheckException("Check class " + checkImplClass.getName()
					+ " does not implement CheckImplementationBase.", e);
		} catch (Exception e) {
			throw new CheckException("Check class" + checkImplClass.getName() + " could not be instantiated.", e);
		}
	}

	/**
	 * Checks if the file the check is currently analyzing is an ABAP file.
	 *
	 * @return true if the analyzed file has the extension .abap, false otherwise
	 */
	public boolean isAbap() {
		return context.getUniformPath().endsWith(".abap");
	}

	protected LocationBuilder buildLocation() {
		return new LocationBuilder(context.buildLocation(), getCodeViewOption().textView);
	}

	protected CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		return context.buildFinding(message, location);
	}

	protected CheckFindingBuilderBase buildFinding(String message, Optional<? extends ElementLocation> location) {
		// An empty location yields a builder whose createAndStore stores nothing.
		return context.buildFinding(message, location.orElse(null));
	}

}
