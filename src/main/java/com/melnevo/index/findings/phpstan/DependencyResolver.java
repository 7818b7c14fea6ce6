package com.melnevo.index.findings.phpstan;

/** SKELETON */
public class DependencyResolver {
}
