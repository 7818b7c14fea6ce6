package com.melnevo.index.testgap.plsql;

/** SKELETON */
public class HProfMethodMappingIndex {
}
