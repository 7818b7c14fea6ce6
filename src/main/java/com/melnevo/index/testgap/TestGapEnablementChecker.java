package com.melnevo.index.testgap;

/** SKELETON */
public class TestGapEnablementChecker {
}
