package com.melnevo.index.testgap.query;

/** SKELETON */
public class TgaIssueAndMergeRequestOptions {
}
