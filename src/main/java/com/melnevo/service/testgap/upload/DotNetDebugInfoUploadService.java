package com.melnevo.service.testgap.upload;

/** SKELETON */
public class DotNetDebugInfoUploadService {
}
