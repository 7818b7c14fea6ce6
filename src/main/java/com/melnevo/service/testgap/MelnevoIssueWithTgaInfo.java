package com.melnevo.service.testgap;

/** SKELETON */
public class MelnevoIssueWithTgaInfo {
}
