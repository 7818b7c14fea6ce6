package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.ProjectUtils;

/**
 * Index of the meta data of a storage system (global or project). Typed entries are stored under their class name;
 * simple values under string keys.
 */
@Index(name = MetaIndex.STORE_NAME, options = EStorageOption.NO_ROLLBACK)
public class MetaIndex extends IndexBase implements IProjectIndex, IGlobalIndex {

	/** The key prefix of the commit link templates of connectors. */
	private static final String COMMIT_LINK_TEMPLATE_PREFIX = "external-commit-link-template:";

	/** The key prefix of the merge request commit link templates of connectors. */
	private static final String MERGE_REQUEST_COMMIT_LINK_TEMPLATE_PREFIX = "external-merge-request-commit-link-template:";

	/** Name of the store. */
	public static final String STORE_NAME = "_meta";

	/** Key of the salt for pseudonymizing user names. */
	private static final String PSEUDONYMIZATION_SALT_KEY = "user-pseudonymization-salt";

	/** Name of the connector option holding the default branch. */
	private static final String DEFAULT_BRANCH_OPTION = "Default branch name";

	/** Default branch of projects without repository connector, as the project creation sets it. */
	private static final String DEFAULT_BRANCH_WITHOUT_REPOSITORY = "default";

	/** Marks classes whose instances are kept in the meta index. */
	public interface IMetaIndexEntry extends Serializable {
		// marker
	}

	/** Constructor. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the entry of the class, or {@code null}. */
	public <T extends Serializable> @Nullable T getValue(Class<T> entryClass) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(entryClass.getName()));
	}

	/** Stores the entry under its class. */
	public <T extends Serializable> void setValue(T value, Class<? extends T> entryClass) throws StorageException {
		store.putWithString(entryClass.getName(), StorageUtils.serialize(value));
	}

	/** Returns the string stored under the key, if any. */
	public Optional<String> getStringValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.bytesToString(value));
	}

	/** Stores the string under the key. */
	public void setStringValue(String key, String value) throws StorageException {
		store.putWithString(key, StringUtils.stringToBytes(value));
	}

	/** Stores the number under the key. */
	public void setLongValue(String key, long value) throws StorageException {
		store.putWithString(key, ByteArrayUtils.longToByteArray(value));
	}

	/** Returns the number stored under the key, if any. */
	public Optional<Long> getLongValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Returns the salt for pseudonymizing user names, which is created randomly on first use and kept from then on.
	 */
	public String getUserPseudonymizationSalt() throws StorageException {
		String[] salt = new String[1];
		store.performWithLock(() -> {
			salt[0] = getStringValue(PSEUDONYMIZATION_SALT_KEY).orElse(null);
			if (salt[0] == null) {
				byte[] random = new byte[16];
				new SecureRandom().nextBytes(random);
				salt[0] = HexFormat.of().formatHex(random);
				setStringValue(PSEUDONYMIZATION_SALT_KEY, salt[0]);
			}
		});
		return salt[0];
	}

	/**
	 * Returns the default branch of the project: the one configured for the first repository connector of the
	 * project configuration that names one, an option left unset counting with the connector's default value;
	 * {@value #DEFAULT_BRANCH_WITHOUT_REPOSITORY} for a project without repository connector.
	 */
	public Optional<String> getDefaultBranchNameIfExists() throws StorageException {
		ProjectConfiguration configuration = getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return Optional.empty();
		}
		ProjectUtils.retrieveProjectConfig(configuration);
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			String branch = connector.getOptionValue(DEFAULT_BRANCH_OPTION);
			if (connector.getRepositoryType().isPresent() && !StringUtils.isEmpty(branch)) {
				return Optional.of(branch);
			}
		}
		return Optional.of(DEFAULT_BRANCH_WITHOUT_REPOSITORY);
	}

	/**
	 * Returns the default branch of the project.
	 *
	 * @throws StorageException
	 *             if the project has no configuration yet.
	 */
	public String getDefaultBranchName() throws StorageException {
		return getDefaultBranchNameIfExists()
				.orElseThrow(() -> new StorageException("The project configures no default branch"));
	}

	/** Returns the template of links to commits of the connector (as set by the connector), if any. */
	public Optional<String> getExternalLinkTemplateForCommit(String connectorIdentifier) throws StorageException {
		return getStringValue(COMMIT_LINK_TEMPLATE_PREFIX + connectorIdentifier);
	}

	/** Sets the template of links to commits of the connector. */
	public void setExternalLinkTemplateForCommit(String connectorIdentifier, String template) throws StorageException {
		setStringValue(COMMIT_LINK_TEMPLATE_PREFIX + connectorIdentifier, template);
	}

	/** Returns the template of links to commits within merge requests of the connector, if any. */
	public Optional<String> getExternalLinkTemplateForCommitInMergeRequest(String connectorIdentifier)
			throws StorageException {
		return getStringValue(MERGE_REQUEST_COMMIT_LINK_TEMPLATE_PREFIX + connectorIdentifier);
	}

	/** Sets the template of links to commits within merge requests of the connector. */
	public void setExternalLinkTemplateForCommitInMergeRequest(String connectorIdentifier, String template)
			throws StorageException {
		setStringValue(MERGE_REQUEST_COMMIT_LINK_TEMPLATE_PREFIX + connectorIdentifier, template);
	}
}
