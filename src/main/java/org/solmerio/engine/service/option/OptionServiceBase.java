/*
 * Provides shared create, read and delete helpers for option endpoints, working on whichever
 * registry and index the subclass passes in. An option id may carry a selector, and
 * extractOptionNameAndSelector splits it into a name, which chooses the descriptor and option
 * class, and a selector, which is passed along to storage. Editing runs in a fixed order: parse
 * the JSON into the descriptor's class, check schedules, restore passwords and merge in the stored
 * option, validate if asked, store the result, then run the option's post-change actions. An
 * unknown name becomes a NotFoundException, and any parse or validation failure becomes a
 * BadRequestException.
 */
package org.solmerio.engine.service.option;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.OptionDescriptor;
import com.melnevo.core.option.OptionIndexBase;
import com.melnevo.core.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import com.melnevo.core.option.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for option services containing shared functionality.
 */
public abstract class OptionServiceBase extends ApiBase {

	/**
	 * Edits the provided option, given as JSON.<br>
	 * 
	 * @param optionCategory
	 *            The category of the option.
	 * @param optionId
	 *            The name of the option to edit.
	 * @param saveIfValidationFails
	 *            Whether the option should be saved (if parsable) even if validation fails.
	 * @param index
	 *            the index
	 * @param optionJson
	 *            The JSON representation of the option.
	 */
	protected void editOption(OptionRegistryBase registry, byte[] optionJson, String optionCategory, String optionId,
			boolean saveIfValidationFails, OptionIndexBase index) throws StorageException {
		// The first element is the bare option name, used for the descriptor lookup, and the
		// second is the selector, used only when addressing storage.
		Pair<String, String> optionIdAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionId);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionIdAndSelector.getFirst());
		// An unknown name fails with a 404 before the index is read or written.
		if (descriptor == null) {
			throw new NotFoundException("No descriptor for option " + optionIdAndSelector.getFirst() + " found!");
		}

		// This stays null when nothing is stored yet, so parseOption and the option's merge step
		// must accept a missing existing option.
		IOption existingOption = null;
		if (OptionRegistryBase.containsOptionValue(optionCategory, optionIdAndSelector.getFirst(),
				optionIdAndSelector.getSecond(), index)) {
			existingOption = registry.getOption(optionCategory, optionIdAndSelector.getFirst(),
					optionIdAndSelector.getSecond(), descriptor.getOptionClass(), index);
		}

		try {
			IOption newOption = parseOption(saveIfValidationFails, optionJson, descriptor, existingOption);
			registry.putOption(optionCategory, optionIdAndSelector.getFirst(), optionIdAndSelector.getSecond(),
					newOption, index);
			// This runs only after putOption succeeds, so the actions see the stored value; it
			// receives the full id, selector included.
			newOption.executedActionsAfterModification(getIndexLayer(), optionId);
		} catch (OptionParsingException e) {
			// Only parse and validation errors are turned into a 400. A StorageException from
			// reading or writing propagates unchanged.
			throw new BadRequestException("Could not parse the given option: " + e.getMessage(), e);
		}
	}

	private IOption parseOption(boolean saveIfValidationFails, byte[] optionJson, OptionDescriptor descriptor,
			IOption existingOption) throws OptionParsingException, StorageException {
		IOption option;
		try {
			// The request bytes are turned into a string and then deserialized directly into the
			// option class registered for this name.
			option = JsonUtils.deserializeFromJson(StringUtils.bytesToString(optionJson),
					descriptor.getOptionClass());
		} catch (JsonSerializationException e) {
			throw new OptionParsingException("Could not process option: " + e.getMessage(), e);
		}

		// Schedule checks always run, whatever saveIfValidationFails says, so a malformed schedule
		// can never be saved.
		String scheduleParsingError = ScheduleOptionUtils.validateScheduleOptions(option);
		if (scheduleParsingError != null) {
			throw new OptionParsingException(scheduleParsingError);
		}

		// Both the password step and the merge happen before validation, so validate sees the
		// option in the form that will be stored.
		PasswordOptionUtils.unmaskPasswords(option, existingOption);
		option.integrateExistingOption(existingOption);
		// The flag skips only this validate call; JSON errors and schedule errors still reject the
		// request.
		if (!saveIfValidationFails) {
			String validationError = option.validate(serviceInfo,
					serviceInfo.getServerConfiguration().toInstanceConfiguration());
			if (validationError != null) {
				throw new OptionParsingException("Invalid option value: " + validationError);
			}
		}
		return option;
	}

	/**
	 * Returns the option for the given id.
	 */
	public static IOption getSingleOption(String optionCategory, String optionName, OptionIndexBase index,
			OptionRegistryBase registry) throws StorageException {
		// Unlike editOption, this does not check whether a value is stored; the registry's
		// getOption is called directly.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			throw new NotFoundException("Unknown option name: " + optionNameAndSelector.getFirst());
		}

		return registry.getOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
				descriptor.getOptionClass(), index);
	}

	/**
	 * Deletes the specified option.
	 */
	protected static void deleteOption(String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException {
		// No descriptor lookup happens here, so an unknown name does not produce a 404 on delete.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);

		removeOptionFromRegistry(optionCategory, optionNameAndSelector, index);
	}

	private static void removeOptionFromRegistry(String optionCategory,
			ImmutablePair<String, String> optionNameAndSelector, OptionIndexBase index) throws StorageException {
		// Removal goes through the static OptionRegistryBase method, so no registry instance is
		// needed for it.
		OptionRegistryBase.removeOption(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index);
	}

	/**
	 * Exception indicating that an option could not be recognized or parsed.
	 */
	private static class OptionParsingException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new exception for the given message.
		 */
		private OptionParsingException(String message) {
			super(message);
		}

		/**
		 * Creates a new exception for the given message and cause.
		 */
		private OptionParsingException(String message, Throwable cause) {
			super(message, cause);
		}

	}
}
