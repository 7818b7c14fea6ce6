/*
 * Holds one account from Gerrit JSON: Jackson builds it through the annotated constructor from the
 * "_account_id" and "username" keys, and only the username is read back.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountInfo {

    /**
     * Both the field annotation and the constructor parameter use this constant, so they always
     * bind the same JSON key.
     */
    private static final String ACCOUNT_ID_PROPERTY = "_account_id";

    @JsonProperty(ACCOUNT_ID_PROPERTY)
    private final int accountId;
    @JsonProperty
    private final String username;

    /**
     * Creates an AccountInfo object from Gerrit
     */
    @JsonCreator
    public AccountInfo(@JsonProperty(ACCOUNT_ID_PROPERTY) int accountId,
                       @JsonProperty String username) {
        this.accountId = accountId;
        this.username = username;
    }


    /**
     * @return Get the username assigned to this account
     */
    public String getUsername() {
        return username;
    }
}
