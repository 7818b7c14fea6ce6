package eu.galriro.check.framework.shallowparser.framework;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.UnmodifiableList;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.IToken;

/**
 * An entity found by a shallow parser: a type, method, statement, ... with the range of tokens it spans and its
 * child entities.
 */
public class ShallowEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EShallowEntityType type;

	private final String subtype;

	private final @Nullable String name;

	/** All tokens of the parsed stream; the entity spans a range of them. */
	private final List<IToken> tokens;

	private int startTokenIndex;

	/** Exclusive end of the token range; -1 while the entity is open. */
	private int endTokenIndex = -1;

	private boolean completed = false;

	private @Nullable ShallowEntity parent;

	private final List<ShallowEntity> children = new ArrayList<>();

	/** Constructor. */
	public ShallowEntity(EShallowEntityType type, String subtype, @Nullable String name, List<IToken> tokens,
			int startTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
	}

	/** Returns the type of this entity. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the language-specific subtype, e.g. "class" or "if". */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name of this entity, or null if it has none. */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the parent entity, or null for a top-level entity. */
	public @Nullable ShallowEntity getParent() {
		return parent;
	}

	/** Sets the parent entity. */
	void setParent(@Nullable ShallowEntity parent) {
		this.parent = parent;
	}

	/** Returns the children of this entity. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return UnmodifiableList.of(children);
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		return children.stream().filter(child -> child.type == childType).toList();
	}

	/** Returns whether this entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Adds a child entity. */
	public void addChild(ShallowEntity child) {
		child.setParent(this);
		children.add(child);
	}

	/** Removes the children beyond the given count (used when the parser backtracks). */
	void truncateChildren(int count) {
		while (children.size() > count) {
			children.removeLast().setParent(null);
		}
	}

	/** Returns the number of children. */
	int getChildCount() {
		return children.size();
	}

	/** Returns the index of the first token of this entity in the token stream. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token of this entity in the token stream. */
	public int getEndTokenIndex() {
		return endTokenIndex < 0 ? tokens.size() : endTokenIndex;
	}

	/** Sets the index of the first token of this entity. */
	public void setStartTokenIndex(int startTokenIndex) {
		this.startTokenIndex = startTokenIndex;
	}

	/** Ends this entity before the given token index. */
	public void setEndTokenIndex(int endTokenIndex) {
		this.endTokenIndex = endTokenIndex;
	}

	/** Returns whether the parser found the complete entity (not cut off by the end of the tokens). */
	public boolean isCompleted() {
		return completed;
	}

	/** Sets whether the entity is complete. */
	protected void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/** Returns the tokens of this entity, its children's included. */
	public UnmodifiableList<IToken> includedTokens() {
		return range(startTokenIndex, getEndTokenIndex());
	}

	private UnmodifiableList<IToken> range(int start, int end) {
		int from = Math.min(Math.max(0, start), tokens.size());
		return UnmodifiableList.of(tokens.subList(from, Math.max(from, Math.min(end, tokens.size()))));
	}

	/** Returns the tokens before the first child (all tokens if there are no children). */
	public UnmodifiableList<IToken> ownStartTokens() {
		return range(startTokenIndex, children.isEmpty() ? getEndTokenIndex() : children.getFirst().startTokenIndex);
	}

	/** Returns the tokens after the last child (empty if there are no children). */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return UnmodifiableList.of(Collections.emptyList());
		}
		return range(children.getLast().getEndTokenIndex(), getEndTokenIndex());
	}

	/**
	 * Returns the runs of tokens of this entity that belong to none of its children: the tokens before the first
	 * child, between the children and after the last one (empty runs left out).
	 */
	public List<UnmodifiableList<IToken>> ownTokens() {
		List<UnmodifiableList<IToken>> result = new ArrayList<>();
		int position = startTokenIndex;
		for (ShallowEntity child : children) {
			addIfNotEmpty(result, range(position, child.startTokenIndex));
			position = Math.max(position, child.getEndTokenIndex());
		}
		addIfNotEmpty(result, range(position, getEndTokenIndex()));
		return result;
	}

	private static void addIfNotEmpty(List<UnmodifiableList<IToken>> runs, UnmodifiableList<IToken> run) {
		if (!run.isEmpty()) {
			runs.add(run);
		}
	}

	/** Returns the full token stream of the file this entity was parsed from (shared by all its entities). */
	public List<IToken> getAllTokensOfFile() {
		return tokens;
	}

	/** Returns the full token stream of the file this entity was parsed from. */
	public List<IToken> getAllTokens() {
		return getAllTokensOfFile();
	}

	/** Returns whether this entity has no children. */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** Returns a copy of this entity and its children that uses the given token list. */
	public ShallowEntity deepCloneWithoutCloningTokens(List<IToken> fileTokens) {
		ShallowEntity clone = new ShallowEntity(type, subtype, name, fileTokens, startTokenIndex);
		clone.endTokenIndex = endTokenIndex;
		clone.completed = completed;
		for (ShallowEntity child : children) {
			clone.addChild(child.deepCloneWithoutCloningTokens(fileTokens));
		}
		return clone;
	}

	/**
	 * Removes the tokens matching the predicate from the token list the entities share and moves the token
	 * ranges of all entities accordingly.
	 */
	public static void filterTokens(List<ShallowEntity> entities, Predicate<IToken> removePredicate) {
		if (entities.isEmpty()) {
			return;
		}
		List<IToken> fileTokens = entities.getFirst().tokens;
		int[] newIndex = new int[fileTokens.size() + 1];
		List<IToken> kept = new ArrayList<>();
		for (int i = 0; i < fileTokens.size(); i++) {
			newIndex[i] = kept.size();
			if (!removePredicate.test(fileTokens.get(i))) {
				kept.add(fileTokens.get(i));
			}
		}
		newIndex[fileTokens.size()] = kept.size();
		fileTokens.clear();
		fileTokens.addAll(kept);
		traverse(entities, entity -> {
			entity.startTokenIndex = newIndex[Math.min(entity.startTokenIndex, newIndex.length - 1)];
			if (entity.endTokenIndex >= 0) {
				entity.endTokenIndex = newIndex[Math.min(entity.endTokenIndex, newIndex.length - 1)];
			}
			return true;
		});
	}

	/** Removes entities that span no tokens (with their children) from the (modifiable) list and the trees. */
	public static void collapseEmptyEntities(List<ShallowEntity> entities) {
		entities.removeIf(entity -> entity.getStartTokenIndex() >= entity.getEndTokenIndex());
		for (ShallowEntity entity : entities) {
			collapseEmptyEntities(entity.children);
		}
	}

	/** Returns the first token of this entity, or null if it spans none. */
	private @Nullable IToken firstToken() {
		return startTokenIndex < getEndTokenIndex() ? tokens.get(startTokenIndex) : null;
	}

	/** Returns the last token of this entity, or null if it spans none. */
	private @Nullable IToken lastToken() {
		return startTokenIndex < getEndTokenIndex() ? tokens.get(getEndTokenIndex() - 1) : null;
	}

	/** Returns the 1-based line the entity starts on. */
	public int getStartLine() {
		IToken first = firstToken();
		return first == null ? -1 : first.getLineNumber() + 1;
	}

	/**
	 * Returns the 1-based line the entity ends on: that of the end of its last token, where a line break ending that
	 * token (e.g. a line end token) ends no further line.
	 */
	public int getEndLine() {
		IToken last = lastToken();
		if (last == null) {
			return -1;
		}
		return last.getLineNumber() + 1 + (int) last.getText().stripTrailing().chars().filter(c -> c == '\n').count();
	}

	/** Returns the offset of the first character of the entity. */
	public int getStartOffset() {
		IToken first = firstToken();
		return first == null ? -1 : first.getOffset();
	}

	/** Returns the offset of the last character of the entity (inclusive). */
	public int getEndOffset() {
		IToken last = lastToken();
		return last == null ? -1 : last.getEndOffset();
	}

	/** Visits this entity and, as the visitor decides, its children. */
	public void acceptVisitor(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			for (ShallowEntity child : new ArrayList<>(children)) {
				child.acceptVisitor(visitor);
			}
		}
		visitor.endVisit(this);
	}

	/** Lets the visitor visit the entities and, as it decides, their children. */
	public static void traverse(Collection<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : entities) {
			entity.acceptVisitor(visitor);
		}
	}

	/** Returns a one-line description of the entity, without its children. */
	public String toLocalString() {
		return type + ": " + subtype + ": " + name + " (lines " + getStartLine() + "-" + getEndLine() + ")";
	}

	/** Returns a short description of the entity. */
	public String toShortString() {
		return type + ": " + subtype + ": " + name;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTree(builder, "");
		return builder.toString();
	}

	private void appendTree(StringBuilder builder, String indent) {
		builder.append(indent).append(toLocalString()).append(completed ? "" : " [incomplete]").append('\n');
		for (ShallowEntity child : children) {
			child.appendTree(builder, indent + "  ");
		}
	}
}
