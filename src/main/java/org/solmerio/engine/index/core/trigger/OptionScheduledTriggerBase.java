package org.solmerio.engine.index.core.trigger;

import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.option.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for triggers that are automatically scheduled by options. */
public abstract class OptionScheduledTriggerBase extends MaintenanceTriggerBase {

	/**
	 * Returns the option which triggered this analysis step. The caller must
	 * ensure that this is actually a trigger invoked by an option.
	 */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass)
			throws StorageException {
		ServerOptionIndex optionIndex = indexLayer
				.openGlobalIndex(ServerOptionIndex.class);

		// This check fails fast for triggers not scheduled by an option, before the parameter is
		// parsed.
		CCSMAssert.isTrue(jobDescriptor.getParameter() != null,
				"Trigger was not scheduled by an option!");

		// The job parameter encodes both the option name and a selector, which are split here.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(jobDescriptor.getParameter());
		T option = ServerOptionRegistry.getInstance().getOption("server",
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), optionClass, optionIndex);
		// A missing option is an assertion failure instead of a null return, so callers never
		// receive null.
		CCSMAssert.isTrue(option != null, "Triggering option not found!");
		return option;
	}

}
