package com.melnevo.migration.impl.storage.v196;

/**
 * Copy of IAbapSystemConnectionOption for this storage version.
 * <p>
 * Sets the default value for abapSystemLogonTimeout and validates the timeout to be between 1 and 3600 (inclusive)
 * </p>
 */
final class V196AbapSystemConnectionOption {

  /**
   * The valid range is inclusive at both ends, from 1 to 3600.
   */
  private static final int MIN_TIMEOUT = 1;
  private static final int MAX_TIMEOUT = 3600;

  /**
   * The default of 5 lies inside the valid range.
   */
  static final int DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT = 5;

  static boolean isLogonConnectionTimeoutValid(int value) {
    return value >= MIN_TIMEOUT && value <= MAX_TIMEOUT;
  }

  private V196AbapSystemConnectionOption() {
    // static access only
  }
}
