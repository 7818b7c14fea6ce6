package com.melnevo.core.option;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.Serializable;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * An option: a serializable settings object stored in an option index. Its fields annotated with
 * {@link OptionFieldDescription} are editable by users.
 */
public interface IOption extends Serializable {

	/** Returns an error message if the option's values are invalid, or {@code null} if they are valid. */
	default @Nullable String validate() {
		return null;
	}

	/**
	 * Returns an error message if the option's values are invalid in the context of the given server, or
	 * {@code null} if they are valid. By default this is {@link #validate()}.
	 */
	default @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		return validate();
	}

	/**
	 * Takes over values from the option stored before, e.g. secrets that clients never receive. Called before a
	 * changed option is stored; by default nothing is taken over.
	 */
	default void integrateExistingOption(@Nullable IOption existingOption) {
		// Options without hidden state have nothing to take over.
	}

	/** Performs the actions needed after the option with the given id has been changed; by default none. */
	default void executedActionsAfterModification(IndexLayer indexLayer, String optionId) throws StorageException {
		// Most options need no follow-up actions.
	}

	/** Performs the actions needed before the option with the given id is deleted; by default none. */
	default void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) throws StorageException {
		// Most options need no clean-up.
	}

	/**
	 * Returns the server option stored under the given option id, which may carry a selector ("name/selector"), if it
	 * is stored.
	 */
	static <T extends IOption> Optional<T> getServerOptionForName(Class<T> optionClass, String optionId,
			IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex index = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		Pair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionId);
		String category = ServerOptionRegistry.SERVER_CATEGORY;
		if (!OptionRegistryBase.containsOptionValue(category, nameAndSelector.getFirst(), nameAndSelector.getSecond(),
				index)) {
			return Optional.empty();
		}
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getOption(category, nameAndSelector.getFirst(),
				nameAndSelector.getSecond(), optionClass, index));
	}
}
