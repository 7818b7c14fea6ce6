/*
 * Picks the concrete tree map node class for each JSON object by checking which marker field it
 * contains, then binds the object to that class; the object is buffered as a tree first so fields
 * can be inspected before binding.
 */
package com.melnevo.index.testgap.treemap;

import com.melnevo.index.dashboard.widgets.CodeCityNode;

import org.solmerio.lib.commons.treemap.ITreeMapNode;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

/** Deserializes a {@link ITreeMapNode} using HEURISTICS on the content of the JSON node. */
public class TreeMapNodeDeserializer extends ValueDeserializer<ITreeMapNode<?>> {

	/** {@inheritDoc} */
	@Override
	public ITreeMapNode<?> deserialize(JsonParser p, DeserializationContext context) {
		// Reading the whole object up front lets the class choice look at any field, whatever its
		// position in the stream.
		JsonNode node = p.readValueAsTree();
		return context.readTreeAsValue(node, determineTargetClass(node));
	}

	/**
	 * Checks run in order, so an object with both methodName and buildingHeight becomes a
	 * TgaMethodTreeMapNode; an object with none of the three fields falls back to TreeMapNode.
	 */
	private Class<? extends ITreeMapNode<?>> determineTargetClass(JsonNode node) {
		if (node.get("methodName") != null) {
			return TgaMethodTreeMapNode.class;
		} else if (node.get("buildingHeight") != null) {
			return CodeCityNode.class;
		} else if (node.get("relatedIssueIds") != null) {
			return RelatedIssuesTreeMapNode.class;
		} else {
			return TreeMapNode.class;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> handledType() {
		return ITreeMapNode.class;
	}
}
