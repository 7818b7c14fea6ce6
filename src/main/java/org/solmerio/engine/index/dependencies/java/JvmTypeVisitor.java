package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.melnevo.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Visitor that extracts all types from JVM languages such as Java and Kotlin. */
public class JvmTypeVisitor implements IShallowEntityVisitor {

	/** Subtypes that are types. */
	private static final Set<String> TYPE_SUBTYPES = Stream.of("class", "enum",
			"interface", "@interface").collect(Collectors.toSet());

	/** Current package name */
	private String packageName;

	/** Stack to track the current scope and get namespaces of inner entities */
	private final Stack<String> currentScope = new Stack<>();

	/** List to store all types, i.e. classes */
	private final List<Type> types = new ArrayList<>();

	@Override
	public boolean visit(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		switch (entity.getType()) {
		case META:
			// The package subtype is compared case-insensitively with the token name "PACKAGE".
			if (subtype.equalsIgnoreCase(ETokenType.PACKAGE.name())) {
				packageName = entity.getName();
			}
			break;
		case TYPE:
			if (TYPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
				visitType(entity);
				// Pushed after visitType so that a type is not part of its own qualifier. endVisit
				// pops it under the same condition, which keeps the stack balanced.
				currentScope.push(entity.getName());
			}
			break;
		default:
			break;
		}
		// Returning true descends into members, so nested types are visited.
		return true;
	}

	/** Create type from entity */
	private void visitType(ShallowEntity typeEntity) {
		Type type = new Type(toQualifiedName(typeEntity.getName()),
				getSuperTypes(typeEntity));
		types.add(type);
	}

	/** Returns the supertypes of type. */
	private static List<String> getSuperTypes(ShallowEntity type) {
		List<String> superTypes = new ArrayList<>();
		UnmodifiableList<IToken> tokens = type.ownStartTokens();
		int index = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EXTENDS);
		if (index != -1) {
			// Only the (possibly dot-qualified) name after "extends" is recorded. Implemented
			// interfaces are not collected.
			StringBuilder superType = new StringBuilder(tokens.get(index + 1).getText());
			for (int i = index + 2; i + 1 < tokens.size()
					&& tokens.get(i).getType() == ETokenType.DOT; i += 2) {
				superType.append(".").append(tokens.get(i + 1).getText());
			}
			superTypes.add(superType.toString());
		}
		return superTypes;
	}

	/** Get current namespace */
	private String getCurrentNamespace() {
		String namespace = "";
		if (!StringUtils.isEmpty(packageName)) {
			namespace = packageName + ".";
		}
		// Nested types are joined with "$", e.g. package "p" and scope [Outer, Inner] turn "X"
		// into "p.Outer$Inner$X".
		if (!currentScope.empty()) {
			namespace = namespace + StringUtils.concat(currentScope, "$") + "$";
		}
		return namespace;
	}

	/** Convert normal type name to qualified name. */
	protected String toQualifiedName(String name) {
		return getCurrentNamespace() + name;
	}

	@Override
	public void endVisit(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.TYPE
				&& TYPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
			currentScope.pop();
		}
	}

	/** Returns the {@link #types}. */
	public List<Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}
}
