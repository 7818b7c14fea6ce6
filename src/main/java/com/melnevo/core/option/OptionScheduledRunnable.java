package com.melnevo.core.option;

import org.solmerio.engine.index.IndexLayer;

import java.lang.reflect.InvocationTargetException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jetbrains.annotations.TestOnly;

/**
 * Scheduled job that has access to the specified {@link IndexLayer} and is only able to access options with the name
 * specified on initialization.
 */
public abstract class OptionScheduledRunnable implements Runnable {
	private IndexLayer indexLayer;
	private String optionName;

	@TestOnly
	public void initForTests(IndexLayer indexLayer, String optionName) {
		init(indexLayer, optionName);
	}

	// only access options with this name
	void init(IndexLayer indexLayer, String optionName) {
		CCSMAssert.isNotNull(indexLayer, () -> String.format("Expected \"%s\" to be not null", "indexLayer"));
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		this.indexLayer = indexLayer;
		this.optionName = optionName;
	}

	protected final IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the scheduling option that is the reason for running this scheduled job. */
	protected final <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		// Fails via assertion if the named option is absent, rather than returning a default.
		return IOption.getServerOptionForName(optionClass, optionName, indexLayer)
				.orElseGet(() -> (CCSMAssert.fail("Triggering option not found!")));
	}

	public static <T extends OptionScheduledRunnable> T createInstance(Class<T> runnableClass, String optionName,
			IndexLayer indexLayer)
			throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
		CCSMAssert.isNotNull(runnableClass, () -> String.format("Expected \"%s\" to be not null", "runnableClass"));
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		CCSMAssert.isNotNull(indexLayer, () -> String.format("Expected \"%s\" to be not null", "indexLayer"));

		// Subclasses need a public no-argument constructor; otherwise getConstructor throws
		// NoSuchMethodException.
		T instance = runnableClass.getConstructor().newInstance();
		// The job is initialised before being returned, so callers never see an instance with null
		// index layer or option name.
		instance.init(indexLayer, optionName);
		return instance;
	}
}
