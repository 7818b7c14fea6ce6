package com.melnevo.index.findings.kubescore.entitites;

/** SKELETON */
public class KubernetesEntityDependency {
}
