package com.melnevo.index.testgap.abap;

/** SKELETON */
public class AbapMethodMovementSynchronizer {
}
