package com.melnevo.index.findings.kubescore;

/** SKELETON */
public class KubernetesKubeScoreChecksRunner {
}
