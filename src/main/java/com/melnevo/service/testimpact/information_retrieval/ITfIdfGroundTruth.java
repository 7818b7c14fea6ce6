package com.melnevo.service.testimpact.information_retrieval;

/** SKELETON */
public interface ITfIdfGroundTruth {
}
