package com.melnevo.service.testimpact.information_retrieval.scoring;

/** SKELETON */
public enum EScoringOperator {
}
