package com.melnevo.core.migration.migrators;

/** SKELETON core2 */
public class MigrateVersion114EventAnnouncementFieldsRename {
}
