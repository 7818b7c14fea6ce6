package com.melnevo.service.findings.clangtidy;

/** SKELETON */
public class ToolSetupDebugServiceUtils {
}
