package com.melnevo.index.findings.bandit;

/** SKELETON */
public class BanditConfigurationFileGenerator {
}
