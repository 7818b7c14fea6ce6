package com.melnevo.index.testimpact.suggestion.change_based;

/** SKELETON */
public class ChangeBasedTestSelectionIndex {
}
