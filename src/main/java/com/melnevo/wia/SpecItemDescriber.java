/*
 * Registers a single "type" describer that reads the spec item's type name, yielding null when
 * type info is absent, and orders items with missing type info and then missing type names first.
 */
package com.melnevo.wia;

import java.util.Comparator;

/**
 * Describes the properties of spec items.
 */
public class SpecItemDescriber<T extends SpecItem> extends WorkItemDescriberBase<T> {

	/**
	 * Constructor
	 */
	public SpecItemDescriber() {
		addDescriber(new StaticValueDescriber<>("type", specItem -> {
			if (specItem.getTypeInfo() != null) {
				return specItem.getTypeInfo().getType();
			}
			return null;
		}, Comparator.comparing(SpecItem::getTypeInfo,
				Comparator.nullsFirst(Comparator.comparing(MelnevoIssueTypeInfo::getType,
						Comparator.nullsFirst(Comparator.naturalOrder()))))));
	}
}
