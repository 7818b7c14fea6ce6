package com.melnevo.core.authenticate.bitbucket.util;

/** SKELETON core2 */
public class BitbucketServerPullRequest {
}
