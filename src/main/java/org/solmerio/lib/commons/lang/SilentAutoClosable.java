package org.solmerio.lib.commons.lang;

/** An {@link AutoCloseable} whose {@link #close()} throws no checked exception. */
@FunctionalInterface
public interface SilentAutoClosable extends AutoCloseable {

	/** {@inheritDoc} */
	@Override
	void close();

	/** Returns a closable that does nothing on close. */
	static SilentAutoClosable empty() {
		return () -> {
			// nothing to release
		};
	}
}
