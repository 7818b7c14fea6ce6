package com.melnevo.service.audit.csv;

/** SKELETON */
public class AuditOptionAndMetricDataRow {
}
