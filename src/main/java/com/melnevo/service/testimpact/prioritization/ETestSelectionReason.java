package com.melnevo.service.testimpact.prioritization;

/** SKELETON */
public enum ETestSelectionReason {
}
