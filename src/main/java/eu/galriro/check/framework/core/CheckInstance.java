package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Object giving access to an instance of a check. Each instance of this class
 * is mapped to an implementation of a check. Thus this class, along with
 * {@link CheckInfo} contains all relevant information of checks. The
 * initialization sequence for this class is always the following, in order to
 * avoid ambiguity while initializing the check instance:
 * <ol>
 * <li><code>setContext</code></li>
 * <li><code>initialize</code></li>
 * <li><code>execute</code></li>
 * </ol>
 *
 */
public class CheckInstance {

	/**
	 * The check implementation of this check instance.
	 */
	private final CheckImplementationBase checkImplementation;

	/** The info object with corresponding info about this checks instance. */
	private final CheckInfo checkInfo;

	/**
	 * Creates a new default initialized check instance from the given check info.
	 */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		CCSMAssert.isNotNull(checkInfo);
		this.checkInfo = checkInfo;
		// Each CheckInstance gets its own implementation object, created at construction.
		this.checkImplementation = checkInfo.instantiateCheckImplementation();
	}

	/**
	 * Executes the initialize step of the check implementation.
	 *
	 * @see CheckImplementationBase#initialize()
	 */
	public void initialize() throws CheckException {
		this.checkImplementation.initialize();
	}

	/**
	 * Executes the execute step of the check implementation.
	 *
	 * @see CheckImplementationBase#execute()
	 */
	public void execute() throws CheckException {
		this.checkImplementation.execute();

	}

	/**
	 * Returns the corresponding check implementation.
	 */
	public CheckImplementationBase getCheckImplementation() {
		return this.checkImplementation;
	}

	/**
	 * Returns the corresponding check info.
	 */
	public CheckInfo getCheckInfo() {
		return this.checkInfo;
	}

	/**
	 * Initializes the implementation instance and sets the context of the check. This is a convenience method to
	 * initialize a check with certain context in a fixed step.
	 *
	 * @param context
	 *            the context to set while initializing. cannot be null.
	 * @throws CheckException
	 *             If an error occurs during {@link CheckImplementationBase#initialize()}.
	 */
	public void initializeAndSetContext(ICheckContext context) throws CheckException {
		CCSMAssert.isNotNull(context);

		// Initialize runs while the context is still null, so implementations must not use the
		// context in initialize. Calling this a second time fails the assert in setContext,
		// because the context is then already set.
		this.checkImplementation.setContext(null);
		this.initialize();
		this.checkImplementation.setContext(context);
	}

	/**
	 * Sets the given check option to the given value.
	 * @param optionName if the option does not exist, nothing will happen.
	 * @param value the value to set the option to.
	 */
	@SuppressWarnings("unchecked")
	public <T> void setOption(String optionName, T value) {
		ICheckOption<?> option = this.checkInfo.getOptions().get(optionName);
		// Unknown option names are ignored without error.
		if (option != null) {
			// The runtime class of the value must be assignable to the option's declared type; the
			// unchecked cast below relies on this.
			CCSMAssert.isTrue(ReflectionUtils.isAssignable(value.getClass(), option.getType()), "The given value must have the same type as the option to set.");
			ICheckOption<T> castedOption = (ICheckOption<T>) option;
			castedOption.setOption(this.checkImplementation, value);
		}
	}

}
