package com.melnevo.service.testgap.trend;

/** SKELETON */
public interface IArchitectureTgaTrendAdjuster {
}
