package com.melnevo.service.findings;

/** SKELETON */
public class IssueFindingChurnService {
}
