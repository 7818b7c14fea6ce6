package com.melnevo.index.findings;

/** SKELETON */
public class UpdaterUtils {
}
