package com.melnevo.index.repository;

import org.jspecify.annotations.Nullable;

/**
 * Author and message of a commit in a repository.
 *
 * @param author  the name of the author
 * @param email   the email address of the author, if known
 * @param message the commit message
 */
public record CommitInformation(String author, @Nullable String email, String message) {
}
