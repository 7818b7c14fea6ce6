package org.solmerio.engine.index.option;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.PasswordOption;

import java.lang.reflect.Field;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Handles the fields of options that hold passwords ({@link PasswordOption}). */
public final class PasswordOptionUtils {

	/** The value clients send for a password they did not change (the stored password is never sent to them). */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/** Not instantiated. */
	private PasswordOptionUtils() {
		throw new AssertionError();
	}

	/**
	 * Replaces the masked passwords of the given (new) option by the passwords of the existing option of the same
	 * class. Masked passwords without existing option become empty.
	 */
	public static void unmaskPasswords(IOption option, @Nullable IOption existingOption) {
		for (Class<?> type = option.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!field.isAnnotationPresent(PasswordOption.class) || field.getType() != String.class) {
					continue;
				}
				field.setAccessible(true);
				try {
					if (!Objects.equals(MASKED_PASSWORD, field.get(option))) {
						continue;
					}
					String existingPassword = "";
					if (existingOption != null && existingOption.getClass() == option.getClass()) {
						existingPassword = (String) field.get(existingOption);
					}
					field.set(option, existingPassword);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot access password field " + field, e);
				}
			}
		}
	}
}
