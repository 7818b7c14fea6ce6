package com.melnevo.index.repository.git;

import java.io.File;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.jspecify.annotations.Nullable;

/**
 * Makes JGit ignore the Git configuration of the machine (system and user configuration), so that the behavior of
 * Melnevo's Git connectors does not depend on it. Instead, the user configuration can be given as Melnevo's own Git
 * configuration file.
 */
public class GitConfigSystemReader extends SystemReader.Delegate {

	/** Melnevo's Git configuration file, or null to use an empty user configuration. */
	private final @Nullable File userConfigFile;

	/** Constructor for empty system and user configurations. */
	public GitConfigSystemReader() {
		this(null);
	}

	/** Constructor using the given file as user configuration (the system configuration is empty). */
	public GitConfigSystemReader(@Nullable File userConfigFile) {
		super(SystemReader.getInstance());
		this.userConfigFile = userConfigFile;
	}

	@Override
	public FileBasedConfig openSystemConfig(Config parent, FS fs) {
		return new EmptyConfig(parent, fs);
	}

	@Override
	public FileBasedConfig openUserConfig(Config parent, FS fs) {
		if (userConfigFile == null) {
			return new EmptyConfig(parent, fs);
		}
		return new FileBasedConfig(parent, userConfigFile, fs);
	}

	/** A configuration without file, which is always empty. */
	private static class EmptyConfig extends FileBasedConfig {

		private EmptyConfig(Config parent, FS fs) {
			super(parent, null, fs);
		}

		@Override
		public void load() {
			// nothing to load
		}

		@Override
		public boolean isOutdated() {
			return false;
		}
	}
}
