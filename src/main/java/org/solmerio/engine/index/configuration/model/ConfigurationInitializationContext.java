package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Context object for initializing configurations.
 */
public class ConfigurationInitializationContext {

  /**
   * This is empty when there is no logged-in user; a null value is not expected.
   */
  private final Optional<String> username;
  private final IndexLayer indexLayer;
  private final IExternalCredentialsProvider externalCredentialsProvider;
  private final EInitializationReason reason;

  /**
   * Constructor for cases without a user name.
   */
  public ConfigurationInitializationContext(IndexLayer indexLayer,
      IExternalCredentialsProvider externalCredentialsProvider) {
    // Without a user name, the reason is always OTHER.
    this(null, indexLayer, externalCredentialsProvider, EInitializationReason.OTHER);
  }

  /**
   * Constructor; the user name is null when there is no logged-in user.
   */
  public ConfigurationInitializationContext(String username, IndexLayer indexLayer,
      IExternalCredentialsProvider externalCredentialsProvider, EInitializationReason reason) {
    this.username = Optional.ofNullable(username);
    this.indexLayer = indexLayer;
    this.externalCredentialsProvider = externalCredentialsProvider;
    this.reason = reason;
  }

  /**
   * Returns the name of the logged in user, if applicable.
   */
  public Optional<String> getUsername() {
    return username;
  }

  /** Returns the global storage system */
  public GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
    // Every call opens the global storage system again through the index layer, and a storage
    // failure propagates to the caller.
    return indexLayer.openGlobalStorageSystem();
  }

  /** Returns the external credentials provider */
  public IExternalCredentialsProvider getExternalCredentialsProvider() {
    return externalCredentialsProvider;
  }

  /** Returns the provider of the external accounts (the credentials provider, which also provides the accounts). */
  public IExternalAccountProvider getExternalAccountProvider() {
    if (externalCredentialsProvider instanceof IExternalAccountProvider externalAccountProvider) {
      return externalAccountProvider;
    }
    throw new IllegalStateException("The credentials provider " + externalCredentialsProvider
        + " provides no external accounts");
  }
  
  /** Returns the initialization reason */
  public EInitializationReason getReason() {
    return reason;
  }

  /** Returns the index layer */
  public IndexLayer getIndexLayer() {
    return indexLayer;
  }

  /** Enum to describe initialization reasons */
  public static enum EInitializationReason {

    /**
     * The configuration is being initialized as a part of a project creation.
     */
    PROJECT_CREATION,

    /**
     * The configuration is being initialized as a part of a re-analysis.
     */
    PROJECT_REANALYSIS,

    /**
     * The configuration is being initialized as a part of a backup.
     */
    BACKUP,

    /**
     * Catch-all for cases where the reason should not be relevant.
     */
    OTHER;
  }

}
