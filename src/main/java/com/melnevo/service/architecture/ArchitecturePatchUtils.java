package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorComponentInfo;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.commons.architecture.EStereotype;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.ComponentNode;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Static utility methods that support partially updating components in an existing architecture
 * definition. Captures all component info merging, tree patching, and ancestor creation logic.
 */
public final class ArchitecturePatchUtils {

	private static final int DEFAULT_COMPONENT_WIDTH = 140;

	private static final int DEFAULT_COMPONENT_HEIGHT = 40;

	private static final int DEFAULT_COMPONENT_PADDING = 40;

	/**
	 * Builds a {@link ComponentNode} from parsed editor info, merging positions and dimensions from {@code
	 * existing} when absent.
	 */
	private static ComponentNode buildComponentNode(ArchitectureEditorComponentInfo componentInfo, @Nullable ComponentNode existing,
													@Nullable ComponentNode parent) {
		Map<String, ComponentNode> existingSubComponentsByName = buildExistingSubComponentsLookup(existing);

		ComponentNode root = buildShallowComponentNode(componentInfo, existing, parent);

		// Traverse sub-components iteratively
		Deque<Map.Entry<ArchitectureEditorComponentInfo, ComponentNode>> worklist = new ArrayDeque<>();
		List<ArchitectureEditorComponentInfo> subComponents = componentInfo.getSubComponents();
		if (subComponents != null) {
			for (ArchitectureEditorComponentInfo subComponentInfo : subComponents) {
				worklist.addLast(Map.entry(subComponentInfo, root));
			}
		}

		while (!worklist.isEmpty()) {
			Map.Entry<ArchitectureEditorComponentInfo, ComponentNode> entry = worklist.removeFirst();
			ArchitectureEditorComponentInfo subInfo = entry.getKey();

			// Existing nodes are looked up by bare name across all descendants of the replaced
			// node, so two descendants with the same name share one fallback, and the last one
			// seen wins.
			ComponentNode existingSubComponent = existingSubComponentsByName.get(subInfo.getName());

			ComponentNode node = buildShallowComponentNode(subInfo, existingSubComponent, entry.getValue());
			// The parent gains its children in breadth-first order, so calculateDefaultPosition
			// for a later sibling sees the earlier ones already attached and places it below them.
			entry.getValue().addSubComponent(node);

			List<ArchitectureEditorComponentInfo> entrySubComponents = subInfo.getSubComponents();
			if (entrySubComponents != null) {
				for (ArchitectureEditorComponentInfo subComponentInfo : entrySubComponents) {
					worklist.addLast(Map.entry(subComponentInfo, node));
				}
			}
		}

		// Expand all new sub-components bottom-up without moving any positions.
		expandNewTreeBottomUp(root);

		return root;
	}

	/**
	 * Builds a lookup map from sub-component names to existing {@link ComponentNode}s, used to fall back to the
	 * existing position and dimension of sub-components whose info does not provide them.
	 */
	private static Map<String, ComponentNode> buildExistingSubComponentsLookup(@Nullable ComponentNode existing) {
		if (existing == null) {
			return Map.of();
		}
		Map<String, ComponentNode> lookup = new HashMap<>();
		for (ComponentNode subComponent : existing.getAllSubComponents()) {
			lookup.put(subComponent.getName(), subComponent);
		}
		return lookup;
	}

	private static ComponentNode buildShallowComponentNode(ArchitectureEditorComponentInfo componentInfo, @Nullable ComponentNode existing, @Nullable ComponentNode parent) {
		// Use defaults for position and dimension, if none are set in the provided info.
		Point position = componentInfo.getPosition();
		if (position == null) {
			if (existing != null) {
				// Copied so that later reflows or shifts of the new node do not change the
				// replaced node's geometry.
				position = new Point(existing.getPosition());
			} else {
				position = calculateDefaultPosition(parent);
			}
		}
		Dimension dimension = componentInfo.getDimension();
		if (dimension == null) {
			if (existing != null) {
				// Copied for the same reason as the position: reflowToFitChildren resizes this
				// object in place.
				dimension = new Dimension(existing.getDimension());
			} else {
				dimension = new Dimension(DEFAULT_COMPONENT_WIDTH, DEFAULT_COMPONENT_HEIGHT);
			}
		}
		// A missing stereotype falls back to NONE and a missing comment to an empty description.
		EStereotype stereotype = Objects.requireNonNullElse(componentInfo.getStereotype(), EStereotype.NONE);

		ComponentNode node = new ComponentNode(componentInfo.getName(), position, dimension, stereotype);

		node.setDescription(Objects.requireNonNullElse(componentInfo.getComment(), ""));
		node.setSpecItemMapping(componentInfo.getSpecItemMapping());

		for (CodeMapping mapping : componentInfo.getCodeMappings()) {
			switch (mapping.getType()) {
				case INCLUDE:
					node.addIncludePattern(mapping.getPattern());
					break;
				case EXCLUDE:
					node.addExcludePattern(mapping.getPattern());
					break;
				case EXCLUDE_COMPONENT:
					node.addExcludedComponent(mapping.getPattern());
					break;
				default:
					// Reaching here means a CodeMapping type was added without a matching case
					// here.
					throw new AssertionError("Unexpected code mapping type: " + mapping.getType());
			}
		}

		return node;
	}

	/**
	 * Returns a default position for a newly created component by placing it below all existing sub-components of the
	 * given parent at the horizontal offset of the leftmost sub-component.
	 *
	 * <p>If the parent is null or has no sub-components yet, a position offset by the default padding is returned.
	 */
	private static Point calculateDefaultPosition(@Nullable ComponentNode parent) {
		// With no parent or no siblings, the first component goes to (40, 40).
		if (parent == null || parent.getSubComponents().isEmpty()) {
			return new Point(DEFAULT_COMPONENT_PADDING, DEFAULT_COMPONENT_PADDING);
		}

		int maxBottom = 0;
		int leftmost = Integer.MAX_VALUE;
		for (ComponentNode sibling : parent.getSubComponents()) {
			// A sibling at y=40 with height 40 gives maxBottom 80, so the new component is placed
			// at y=120 with x taken from the leftmost sibling.
			maxBottom = Math.max(maxBottom, sibling.getPosition().y + sibling.getDimension().height);
			leftmost = Math.min(leftmost, sibling.getPosition().x);
		}

		return new Point(leftmost, maxBottom + DEFAULT_COMPONENT_PADDING);
	}

	/**
	 * Ensures that all ancestor components of {@code componentName} exist in {@code architecture}, creating placeholder
	 * nodes for any missing ones. Each ancestor introduced by this method has an empty dimension (size 0,0) and is
	 * automatically expanded once its real sub-components are added later.
	 *
	 * @param architecture  the root architecture to augment with any missing ancestor components
	 * @param componentName the full component path whose ancestors must exist
	 */
	private static void ensureAncestorChainExists(ArchitectureDefinition architecture, String componentName) {
		// For "a/b/c" the loop visits "a" and then "a/b"; "c" itself is never created here.
		String[] segments = componentName.split("/");
		ComponentNode parent = architecture;
		StringBuilder ancestorName = new StringBuilder();

		// All segments except the last are ancestors; the last segment is the component itself.
		for (int index = 0; index < segments.length - 1; index++) {
			if (index > 0) {
				ancestorName.append('/');
			}
			ancestorName.append(segments[index]);

			ComponentNode existing = architecture.getComponentByName(ancestorName.toString());
			if (existing != null) {
				parent = existing;
			} else {
				// The zero dimension marks the node as a placeholder; toEditorComponentInfo drops
				// the layout of zero-sized nodes so it gets placed again later.
				ComponentNode placeholder = new ComponentNode(ancestorName.toString(), calculateDefaultPosition(parent), new Dimension(0, 0),
						EStereotype.NONE);
				parent.addSubComponent(placeholder);
				// Invalidated after every insertion because the next iteration looks up the longer
				// ancestor path by name and must find this placeholder.
				architecture.invalidateNameLookup();
				parent = placeholder;
			}
		}
	}

	/**
	 * Finds the parent {@link ComponentNode} for the component identified by {@code componentName} within {@code
	 * architecture}.
	 *
	 * <p>For top-level components (no {@code '/'} in the name) the root architecture is returned as parent. For nested
	 * components the parent path is derived by truncating at the last {@code '/'}.
	 *
	 * @return the parent node, or {@code null} if the parent could not be resolved
	 */
	private static @Nullable ComponentNode findParentComponent(ArchitectureDefinition architecture, String componentName) {
		int lastSlash = componentName.lastIndexOf('/');
		// A name without a slash is top level, and its parent is the architecture root itself.
		if (lastSlash == -1) {
			return architecture;
		}
		// Returns null when the parent path is not known to the architecture.
		return architecture.getComponentByName(componentName.substring(0, lastSlash));
	}

	/**
	 * Converts an existing {@link ComponentNode} tree into {@link ArchitectureEditorComponentInfo} objects, preserving
	 * positions, dimensions, stereotypes, descriptions, spec item mappings, code mappings and component names.
	 */
	static ArchitectureEditorComponentInfo toEditorComponentInfo(ComponentNode node) {
		// Use null position/dimension for components without explicit layout (placeholders with zero dimension), so
		// that calculateDefaultPosition places them when they are patched again.
		Dimension dimension = node.getDimension();
		Point position = null;
		Dimension layoutDimension = null;
		// A node sized 0 by 0 is treated as having no explicit layout, and then both position and
		// dimension stay null.
		if (dimension.width != 0 || dimension.height != 0) {
			position = node.getPosition();
			layoutDimension = dimension;
		}

		List<ArchitectureEditorComponentInfo> subComponents = node.getSubComponents().stream()
				.map(ArchitecturePatchUtils::toEditorComponentInfo).toList();

		ArchitectureEditorComponentInfo info = new ArchitectureEditorComponentInfo(node.getName(),
				node.getDescription(), node.getStereotype(), position, layoutDimension,
				subComponents, node.getSpecItemMapping());
		// Added after construction because the constructor takes no code mappings.
		info.getCodeMappings().addAll(node.getCodeMappings());
		return info;
	}

	/**
	 * Applies all patches from the given {@link ArchitectureEditorComponentInfo} list to the existing architecture
	 * defined by {@code uniformPath} and {@code currentArchitecture}, then returns the updated configuration as a {@link
	 * PathWithArchitectureXml}.
	 *
	 * <p>For each patch component: <ol> <li>Any missing ancestor components are created as placeholders via {@link
	 * #ensureAncestorChainExists}.</li> <li>The existing node is replaced by the freshly built sub-tree from {@link
	 * #buildComponentNode}.</li> <li>Ancestor dimensions are expanded bottom-up via {@link #expandAncestorChain} so
	 * that descendants are never clipped.</li> </ol>
	 *
	 * @param uniformPath         the uniform path of the architecture being patched
	 * @param currentArchitecture the current architecture XML
	 * @param patches             the component patches to apply
	 * @param projectId           the project whose id is used during serialization
	 * @return a {@link PathWithArchitectureXml} containing the updated architecture
	 * @throws SolmeRioException if any patch component cannot be merged into the existing architecture
	 */
	static PathWithArchitectureXml applyComponentInfoPatches(String uniformPath, String currentArchitecture, List<ArchitectureEditorComponentInfo> patches,
															 PublicProjectId projectId) throws SolmeRioException {
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read(uniformPath, currentArchitecture);
		for (ArchitectureEditorComponentInfo patch : patches) {
			// Runs first so that the lookup below and the parent lookup both see every ancestor,
			// including placeholders created just now.
			ensureAncestorChainExists(architecture, patch.getName());

			ComponentNode existing = architecture.getComponentByName(patch.getName());
			int oldBottom = 0;
			ComponentNode parent;
			if (existing != null) {
				// Captured before removal, because the new node's bottom is compared against it to
				// work out how far lower siblings must shift.
				oldBottom = existing.getPosition().y + existing.getDimension().height;
				// Remove the existing component from its parent so we can replace it
				parent = existing.getParent();
				// A node without a parent is the root and cannot be removed and replaced, so this
				// patch is rejected.
				if (parent == null) {
					throw new SolmeRioException("Cannot patch the architecture root component: " + patch.getName());
				}
				parent.removeSubComponent(existing);
			} else {
				// Ancestors are guaranteed to exist (ensured above), so parent must be resolvable
				parent = findParentComponent(architecture, patch.getName());
				if (parent == null) {
					throw new SolmeRioException("Could not find parent component for component path: " + patch.getName());
				}
			}

			ComponentNode newNode = buildComponentNode(patch, existing, parent);
			parent.addSubComponent(newNode);

			// Shift siblings that sat below the old component to accommodate the new size, then
			// expand ancestors to contain their (possibly resized) children.
			if (existing != null) {
				int newBottom = newNode.getPosition().y + newNode.getDimension().height;
				// Only siblings whose top edge was at or below the old bottom move, so a
				// replacement that grows from bottom 100 to 160 pushes them down by 60, and one
				// that shrinks moves them up unless that would overlap a sibling above.
				shiftSiblings(newNode, oldBottom, newBottom - oldBottom);
			}
			// Runs after the new node is attached so each ancestor is measured with the
			// replacement in place; each level also shifts its own siblings before moving one
			// level up.
			expandAncestorChain(parent);

			// The tree changed shape through the removal and addition, so cached name lookups must
			// be rebuilt before the next patch resolves names.
			architecture.invalidateNameLookup();
		}

		return new PathWithArchitectureXml(uniformPath,
				ArchitectureEditorUtils.architectureDefinitionToXML(architecture, projectId));
	}

	/**
	 * Traverses the new tree bottom-up and sets every component's dimensions to exactly fit its children (plus
	 * padding), without touching any positions.
	 */
	private static void expandNewTreeBottomUp(ComponentNode root) {
		// Collect the whole tree iteratively
		Deque<ComponentNode> stack = new ArrayDeque<>();
		List<ComponentNode> orderedNodes = new ArrayList<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			ComponentNode node = stack.pop();
			orderedNodes.add(node);
			for (ComponentNode child : node.getSubComponents()) {
				stack.push(child);
			}
		}
		// Reverse so that children appear before their parents
		Collections.reverse(orderedNodes);
		for (ComponentNode node : orderedNodes) {
			reflowToFitChildren(node);
		}
	}

	/**
	 * Walks from {@code startNode} to the root and expands each ancestor such that all its children (and their
	 * children, transitively) fit within its bounds. Sibling components that were positioned below an ancestor before
	 * expansion are shifted down by the height delta so they remain clear.
	 */
	private static void expandAncestorChain(ComponentNode startNode) {
		ComponentNode node = startNode;
		while (node != null) {
			int oldBottom = node.getPosition().y + node.getDimension().height;
			reflowToFitChildren(node);
			int newBottom = node.getPosition().y + node.getDimension().height;
			// The growth of this level is passed to its siblings before the parent level is
			// reflowed, so the parent is measured with siblings already moved.
			shiftSiblings(node, oldBottom, newBottom - oldBottom);
			node = node.getParent();
		}
	}

	/**
	 * Moves every sibling of {@code component} whose top edge is &ge; {@code referenceY} by {@code delta} pixels
	 * downward (or upward if negative). When {@code delta} is negative, siblings that would then overlap a stationary
	 * sibling above {@code referenceY} are left in place.
	 */
	private static void shiftSiblings(ComponentNode component, int referenceY, int delta) {
		ComponentNode parent = component.getParent();
		if (delta == 0 || parent == null) {
			return;
		}
		for (ComponentNode sibling : parent.getSubComponents()) {
			// Siblings whose top edge lies above the reference line never move.
			if (sibling == component || sibling.getPosition().y < referenceY) {
				continue;
			}
			// A sibling is only held back when the shift is upward, because moving down cannot
			// cause overlap with siblings above.
			if (delta < 0 && wouldOverlapStationarySibling(sibling, component, parent, referenceY, delta)) {
				continue;
			}
			sibling.getPosition().translate(0, delta);
		}
	}

	/**
	 * Returns true if shifting {@code sibling} up by {@code delta} would overlap with another sibling that sits above
	 * {@code referenceY} (and is not {@code component}).
	 */
	private static boolean wouldOverlapStationarySibling(ComponentNode sibling, ComponentNode component,
			ComponentNode parent, int referenceY, int delta) {
		int proposedY = sibling.getPosition().y + delta;
		for (ComponentNode other : parent.getSubComponents()) {
			if (other == component || other == sibling) {
				continue;
			}
			if (other.getPosition().y < referenceY
					&& proposedY < other.getPosition().y + other.getDimension().height) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets {@code component}'s dimensions to the minimum rectangle that contains all of its direct children plus a
	 * uniform padding on the right and bottom. Does nothing if the component has no sub-components.
	 */
	private static void reflowToFitChildren(ComponentNode component) {
		// Leaf nodes keep their own or default dimension, which preserves the 0 by 0 size of
		// placeholders that have no children yet.
		if (component.getSubComponents().isEmpty()) {
			return;
		}
		int requiredWidth = 0;
		int requiredHeight = 0;
		for (ComponentNode child : component.getSubComponents()) {
			// Child positions are taken as relative to the parent: a child at x=40 with width 140
			// needs a width of 220 once the 40 padding is added.
			requiredWidth = Math.max(requiredWidth, child.getPosition().x + child.getDimension().width + DEFAULT_COMPONENT_PADDING);
			requiredHeight = Math.max(requiredHeight, child.getPosition().y + child.getDimension().height + DEFAULT_COMPONENT_PADDING);
		}
		// Sets the size outright, so a parent can also shrink to fit its children, not only grow.
		component.getDimension().setSize(requiredWidth, requiredHeight);
	}

	private ArchitecturePatchUtils() {
		// Blocks instantiation of a class that has only static members.
		throw new UtilsInstantiationNotSupportedException();
	}
}
