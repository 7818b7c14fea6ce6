package com.melnevo.service.testgap.method_history;

/** SKELETON */
public class MethodHistoryServiceBase {
}
