package com.melnevo.core.authenticate.github;

/** SKELETON core2 */
public class GitHubUtils {
}
