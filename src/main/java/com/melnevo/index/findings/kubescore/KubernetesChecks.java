package com.melnevo.index.findings.kubescore;

/** SKELETON */
public class KubernetesChecks {
}
