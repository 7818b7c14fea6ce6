package org.solmerio.engine.commons.util;

/** The Jackson views ({@code @JsonView}) used to select the serialized properties. */
public final class SerializationViews {

	private SerializationViews() {
		// holder of the view types
	}

	/** The view of the JSON written by the REST services. */
	public interface DefaultView {
	}

	/** The view of the JSON compared between two instances; it includes the default view. */
	public interface InstanceComparisonView extends DefaultView {
	}
}
