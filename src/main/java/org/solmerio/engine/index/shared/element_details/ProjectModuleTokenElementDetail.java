package org.solmerio.engine.index.shared.element_details;

/** Marks an element that describes a module of the project (e.g. a build file), which is analyzed as such. */
public class ProjectModuleTokenElementDetail extends TokenElementDetailBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;
}
