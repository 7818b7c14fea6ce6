package org.solmerio.engine.index.option;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionScheduledRunnable;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the fields of server options that hold schedules ({@link ScheduleOption}): each time such a schedule fires,
 * its trigger is scheduled as maintenance job (with the option's id as parameter) or its runnable is run.
 */
public final class ScheduleOptionUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Not instantiated. */
	private ScheduleOptionUtils() {
		throw new AssertionError();
	}

	/** Returns an error message if a schedule of the given option is no valid cron expression, else null. */
	public static @Nullable String validateScheduleOptions(IOption option) {
		for (Field field : getScheduleFields(option)) {
			String schedule = readString(field, option);
			if (!StringUtils.isEmpty(schedule) && !CrontabUtils.isValid(schedule)) {
				return "Invalid schedule '" + schedule + "' in field " + field.getName()
						+ " (expected a cron expression such as '0 3 * * *').";
			}
		}
		return null;
	}

	/**
	 * Returns the maintenance jobs of all server options whose schedules fire at the given time (ms since 1970), and
	 * starts the runnables of the schedules that fire.
	 */
	public static List<JobDescriptor> getOptionScheduledJobs(long timeMillis, IndexLayer indexLayer)
			throws StorageException {
		List<JobDescriptor> jobs = new ArrayList<>();
		Map<String, IOption> options = ServerOptionRegistry.getInstance().getOptions(ServerOptionRegistry.SERVER_CATEGORY,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
		for (Map.Entry<String, IOption> entry : options.entrySet()) {
			IOption option = entry.getValue();
			if (option == null) {
				continue;
			}
			for (Field field : getScheduleFields(option)) {
				if (isDue(field, option, timeMillis)) {
					scheduleOrRun(field.getAnnotation(ScheduleOption.class), entry.getKey(), indexLayer, jobs);
				}
			}
		}
		return jobs;
	}

	/** Whether the schedule in the given field is enabled and fires at the given time. */
	private static boolean isDue(Field field, IOption option, long timeMillis) {
		String schedule = readString(field, option);
		if (StringUtils.isEmpty(schedule) || !CrontabUtils.isValid(schedule)) {
			return false;
		}
		String enablementOption = field.getAnnotation(ScheduleOption.class).enablementOption();
		if (!enablementOption.isEmpty() && !isEnabled(option, enablementOption)) {
			return false;
		}
		return new SchedulingPattern(CrontabUtils.expandMacro(schedule)).match(timeMillis);
	}

	/** Adds the job of the given schedule to the jobs, or starts its runnable. */
	@SuppressWarnings("unchecked")
	private static void scheduleOrRun(ScheduleOption scheduleOption, String optionId, IndexLayer indexLayer,
			List<JobDescriptor> jobs) {
		if (PrivilegedTriggerBase.class.isAssignableFrom(scheduleOption.triggerClass())) {
			jobs.add(new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_NAME,
					(Class<? extends PrivilegedTriggerBase>) scheduleOption.triggerClass(), null, optionId,
					"Scheduled by option " + optionId + "."));
		}
		if (scheduleOption.runnableClass() != OptionScheduledRunnable.class) {
			try {
				CompletableFuture.runAsync(
						OptionScheduledRunnable.createInstance(scheduleOption.runnableClass(), optionId, indexLayer));
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not create the scheduled job of option " + optionId + ": " + e.getMessage(), e);
			}
		}
	}

	/** Whether the boolean field with the given name of the option is true. */
	private static boolean isEnabled(IOption option, String fieldName) {
		for (Class<?> type = option.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(fieldName);
				field.setAccessible(true);
				return Boolean.TRUE.equals(field.get(option));
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot access field " + fieldName + " of " + option.getClass(), e);
			}
		}
		return false;
	}

	/** Returns the fields of the option annotated with {@link ScheduleOption}. */
	private static List<Field> getScheduleFields(IOption option) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> type = option.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(ScheduleOption.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/** Reads the string value of the given field. */
	private static @Nullable String readString(Field field, IOption option) {
		try {
			return (String) field.get(option);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot access field " + field, e);
		}
	}
}
