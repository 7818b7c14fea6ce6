package com.melnevo.index.testgap.trend;

/** SKELETON */
public class TgaTrendComputer {
}
