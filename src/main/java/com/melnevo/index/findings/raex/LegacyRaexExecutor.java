package com.melnevo.index.findings.raex;

/** SKELETON */
public class LegacyRaexExecutor {
}
