package com.melnevo.service.tests;

/** SKELETON */
public class TestQueriesLastUpdatedContributor {
}
