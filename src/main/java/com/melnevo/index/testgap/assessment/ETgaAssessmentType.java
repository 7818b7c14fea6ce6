package com.melnevo.index.testgap.assessment;

/** SKELETON */
public enum ETgaAssessmentType {
}
