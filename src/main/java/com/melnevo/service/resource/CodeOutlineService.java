/*
 * Serves a nested outline of one file's named types, methods and attributes with their start
 * lines. The request loads the file's token element at the requested commit, takes its shallow
 * entities without preprocessor tokens, and walks them with OutlineElementCreator. The visitor
 * keeps a stack of child lists. Each rendered entity opens a new list on entry and, on exit, pops
 * it as its own children and adds itself to the list beneath. Entities that are not rendered add
 * no level, so their rendered descendants attach to the nearest rendered ancestor.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns an outline representation of a file containing all the classes, methods and attributes
 */
@SuppressWarnings("unused")
@Path("api/projects/{project}/code-outline")
public class CodeOutlineService extends ApiBase {

	/** Entities we render into the outline */
	private static final EnumSet<EShallowEntityType> RENDERED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.ATTRIBUTE, EShallowEntityType.METHOD, EShallowEntityType.TYPE);

	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get code outline", description = "Returns a code outline for a file, which summarizes the abstract syntax tree of the code.", tags = {
			"Source Code", "Project"}, responses = {
			@ApiResponse(responseCode = "404", description = "If no corresponding file exists")})
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	public List<OutlineElement> getCodeOutline(
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
		TokenElementInfo tokenElement = tokenElementIndex.getTokenElementByPath(uniformPath);
		// A path with no token element at the chosen commit gives 404.
		if (tokenElement == null) {
			throw new NotFoundException("File " + uniformPath + " does not exist");
		}
		List<ShallowEntity> shallowEntities = tokenElement.getShallowEntitiesWithoutPreprocessorTokens();
		return createOutline(shallowEntities);
	}

	/** Creates an outline representation of the given compilation unit */
	private static List<OutlineElement> createOutline(List<ShallowEntity> shallowEntities) {
		// Null or empty entity lists give an empty outline without creating a visitor.
		if (CollectionUtils.isNullOrEmpty(shallowEntities)) {
			return Collections.emptyList();
		}
		OutlineElementCreator creator = new OutlineElementCreator();
		// The visitor needs visit and endVisit to be called in nested pairs for each entity,
		// because every pop in endVisit must match the push of the same entity.
		ShallowEntity.traverse(shallowEntities, creator);
		return creator.getElements();
	}

	/** Visitor that creates an outline tree for the traversed syntax tree. */
	static class OutlineElementCreator implements IShallowEntityVisitor {

		/** The stack of lists of tracking elements just represents the stack of visitor calls. */
		private final Stack<List<OutlineElement>> children = new Stack<>();

		/**
		 * The bottom list collects top-level elements. It is never popped, because each pop in
		 * endVisit follows a push made for the same entity.
		 */
		public OutlineElementCreator() {
			children.push(new ArrayList<>());
		}

		@Override
		public boolean visit(ShallowEntity entity) {
			// visit and endVisit use the same test, which depends only on the entity's name and
			// type. This keeps pushes and pops paired.
			if (shouldCreateOutlineElement(entity)) {
				children.push(new ArrayList<>());
			}
			return true;
		}

		@Override
		public void endVisit(ShallowEntity entity) {
			if (shouldCreateOutlineElement(entity)) {
				// Example with a class holding one method. Visiting the class pushes list A;
				// visiting the method pushes list B. Ending the method pops the empty list B into
				// a method element, which is added to A. Ending the class pops A into a class
				// element, which is added to the bottom list.
				OutlineElement element = new OutlineElement(entity.getStartLine(), entity.getName(),
						entity.getType().name(), children.pop());
				children.peek().add(element);
			}
		}

		/**
		 * Unnamed entities are never rendered, even when their type is one of the rendered types.
		 */
		private static boolean shouldCreateOutlineElement(ShallowEntity entity) {
			if (StringUtils.isEmpty(entity.getName())) {
				return false;
			}
			return RENDERED_ENTITY_TYPES.contains(entity.getType());
		}

		/** Returns the collected tracking elements. */
		public List<OutlineElement> getElements() {
			// Read after traversal, this is the bottom list holding the top-level elements. Every
			// list pushed during traversal has been popped again by then.
			CCSMAssert.isFalse(children.isEmpty(),
					"Algorithmic error: stack must never be empty at this point. The list we pushed in the constructor should never have been popped off.");
			return children.peek();
		}
	}

	/**
	 * One node of the outline tree, which Jackson serializes recursively through its children
	 * list.
	 */
	static class OutlineElement {

		/** List of children directly below this tracking element in the AST */
		@JsonProperty
		private final List<OutlineElement> children;

		/** The line on which this element starts */
		@JsonProperty
		private final int lineNumber;

		/** The name of the element as reported by the parser */
		@JsonProperty
		private final String name;

		/** Type of the element, corresponding to {@link EShallowEntityType} */
		@JsonProperty
		private final String type;

		public OutlineElement(int lineNumber, String name, String type, List<OutlineElement> children) {
			this.lineNumber = lineNumber;
			this.name = name;
			this.type = type;
			this.children = children;
		}

		@Override
		public String toString() {
			return outlineElementToString(this, 0);
		}

		/** Converts the given outline element and all its children to a string representation for debugging */
		private static String outlineElementToString(OutlineElement trackingElement, int indentation) {
			StringBuilder builder = new StringBuilder();
			builder.append(StringUtils.fillString(indentation, ' '))
					.append(trackingElement.type)
					.append(" ")
					.append(trackingElement.name)
					.append(" on line ")
					.append(trackingElement.lineNumber)
					.append("\n");
			for (OutlineElement child : trackingElement.children) {
				builder.append(outlineElementToString(child, indentation + 2));
			}
			return builder.toString();
		}
	}
}
