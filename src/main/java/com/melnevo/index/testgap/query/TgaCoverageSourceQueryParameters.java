package com.melnevo.index.testgap.query;

/** SKELETON */
public class TgaCoverageSourceQueryParameters {
}
