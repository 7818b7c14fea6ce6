package com.melnevo.service.findings.refactoring;

/** SKELETON */
public class Method {
}
