package eu.galriro.check.framework.core.option;

import eu.galriro.check.framework.core.CheckImplementationBase;

/**
 * Interface for check options.
 * <p>
 * Options provide customization capabilities which allow users to refine default check behavior,
 * e.g. by providing a list of patterns to ignore.
 */
public interface ICheckOption<T> {

    /** Returns the unique, readable and technical name of the option. */
    String getName();

    /** Returns the description text required to understand the impact of the option. */
    String getDescription();

    /** Returns whether this option belongs into a multiline text field. */
    boolean isMultilineText();

    /** Returns the type of the option. */
    Class<T> getType();

    /** Returns the default value of the option. */
    T getDefaultValue();

    /** Sets the value of the option. */
    void setOption(CheckImplementationBase check, T value);
}
