package com.melnevo.service.testimpact;

/** SKELETON */
public interface ITestMinimizationServiceApi {
}
