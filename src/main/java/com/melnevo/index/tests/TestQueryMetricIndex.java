package com.melnevo.index.tests;

/** SKELETON */
public class TestQueryMetricIndex {
}
