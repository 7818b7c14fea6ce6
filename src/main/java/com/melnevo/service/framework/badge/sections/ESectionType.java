/*
 * Kinds of badge section, stored on each section as its type.
 */
package com.melnevo.service.framework.badge.sections;

public enum ESectionType {
	AIR,
	TEXT,
	ICON,
}
