package com.melnevo.service.testimpact;

/** SKELETON */
public class TestDataRetriever {
}
