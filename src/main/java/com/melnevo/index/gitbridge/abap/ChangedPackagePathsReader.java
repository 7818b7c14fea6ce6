package com.melnevo.index.gitbridge.abap;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

/** Reads changed package paths. */
public class ChangedPackagePathsReader extends AbapExportXmlTableReaderBase<EChangedPackages> {

	/** The changed packages in <from,to> pairs. */
	private final List<Pair<String, String>> fromToPathsList = new ArrayList<>();

	/** Constructor . */
	public ChangedPackagePathsReader() {
		// Record children are mapped to the EChangedPackages constants.
		super(EChangedPackages.class);
	}

	@Override
	protected EChangedPackages getRecordElement() {
		return EChangedPackages.item;
	}

	@Override
	protected void processRecord() {
		String fromPath = getChildText(EChangedPackages.FROM_PATH);
		String toPath = getChildText(EChangedPackages.TO_PATH);
		// Either path may be null if its child element is absent from the record.
		this.fromToPathsList.add(new Pair<>(fromPath, toPath));
	}

	/** Returns the list of from, to pairs of changed packages. */
	public List<Pair<String, String>> getFromToPathsList() {
		return fromToPathsList;
	}

	/** Return whether there were changes. */
	public boolean hasChanges() {
		return !this.fromToPathsList.isEmpty();
	}

}
