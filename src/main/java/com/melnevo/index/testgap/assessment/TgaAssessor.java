package com.melnevo.index.testgap.assessment;

/** SKELETON */
public class TgaAssessor {
}
