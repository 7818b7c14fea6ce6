package com.melnevo.index.testimpact.suggestion;

/** SKELETON */
public class TestSuggestionJobOptionsIndex {
}
