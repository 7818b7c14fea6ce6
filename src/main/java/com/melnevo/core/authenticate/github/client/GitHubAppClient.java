package com.melnevo.core.authenticate.github.client;

/** SKELETON core2 */
public class GitHubAppClient {
}
