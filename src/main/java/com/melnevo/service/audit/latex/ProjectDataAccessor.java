package com.melnevo.service.audit.latex;

/** SKELETON */
public class ProjectDataAccessor {
}
