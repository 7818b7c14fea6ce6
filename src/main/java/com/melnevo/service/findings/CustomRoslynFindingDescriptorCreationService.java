package com.melnevo.service.findings;

/** SKELETON */
public class CustomRoslynFindingDescriptorCreationService {
}
