package com.melnevo.service.testimpact.test_suggestion;

/** SKELETON */
public class AsyncJobProgressCallback {
}
