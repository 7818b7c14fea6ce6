package com.melnevo.service.audit;

/** SKELETON */
public class RedundantLiteralTreeMapBuilder {
}
