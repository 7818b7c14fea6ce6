package com.melnevo.service.testimpact;

/** SKELETON */
public interface ITestImpactServiceApi {
}
