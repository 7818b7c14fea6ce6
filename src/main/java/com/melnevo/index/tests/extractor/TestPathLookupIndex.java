package com.melnevo.index.tests.extractor;

/** SKELETON */
public class TestPathLookupIndex {
}
