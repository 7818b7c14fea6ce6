package com.melnevo.index.testgap.abap.structure;

/** SKELETON */
public enum EBwQueryFields {
}
