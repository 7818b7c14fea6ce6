package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Node of the Matlab action Abstract Syntax Tree. Each node contains
 *
 * <li>its type {@link EMatlabActionEntityType}, which represents an (operator) statement, a
 * basic variable/function representative or a literal
 * <li>a reference to all Tokens associated with it
 * <li>a reference to its children in the AST
 */
public class MatlabActionAstNode {

	/** The type of this node */
	private EMatlabActionEntityType type;

	/** All Tokens associated with the given node */
	private final List<IToken> tokens;

	/** Children of the {@link MatlabActionAstNode} in the AST */
	private final List<MatlabActionAstNode> children;

	/** Create a MatlabActionAstNode with the given {@link EMatlabActionEntityType} */
	protected MatlabActionAstNode(EMatlabActionEntityType type) {
		this(type, new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Create a MatlabActionAstNode with the given {@link EMatlabActionEntityType} and a list
	 * of {@link IToken} which the node represents
	 */
	protected MatlabActionAstNode(EMatlabActionEntityType type, List<IToken> tokens) {
		this(type, tokens, new ArrayList<>());
	}

	/**
	 * Create a MatlabActionAstNode with the given {@link EMatlabActionEntityType}, a list of
	 * {@link IToken} which the node represents and a list of {@link MatlabActionAstNode} which are the
	 * children of this {@link MatlabActionAstNode} in the AST
	 */
	protected MatlabActionAstNode(EMatlabActionEntityType type, List<IToken> tokens,
			List<MatlabActionAstNode> children) {
		this.type = type;
		// The given lists are stored as they are, so later additions through this node are visible
		// to whoever passed them in.
		this.tokens = tokens;
		this.children = children;
	}

	/** Returns String representation of {@link MatlabActionAstNode} */
	@Override
	public String toString() {
		String representation = type.getReadableName();
		// A FUNCTION node is labelled with its first token even when it holds several; this
		// requires at least one token.
		if ((tokens.size() == 1) || (type == EMatlabActionEntityType.FUNCTION)) {
			representation += "[" + tokens.get(0).getText() + "]";
		}
		if (type == EMatlabActionEntityType.VARIABLE_WITH_TYPE) {
			// Requires at least two tokens, labelled as the first and second token.
			representation += "[" + tokens.get(0).getText() + ", " + tokens.get(1).getText() + "]";
		}
		if (children.size() == 1) {
			representation += " > " + children.get(0).toString();
		} else if (children.size() > 1) {
			representation += " > (" + children.stream().map(MatlabActionAstNode::toString)
					.collect(Collectors.joining(", ")) + ")";
		}
		return representation;
	}

	/** Adds {@link MatlabActionAstNode} as a child and add it's tokens to this node */
	protected void addChild(MatlabActionAstNode node) {
		// The child's tokens are appended to this node's own list, so repeated calls keep tokens
		// in source order only if children are added in source order.
		children.add(node);
		tokens.addAll(node.getTokens());
	}

	/** Adds a list of {@link MatlabActionAstNode} as children to this node in the given order */
	public void addChildren(List<MatlabActionAstNode> children) {
		for (MatlabActionAstNode node : children) {
			addChild(node);
		}
	}

	/** Adds all tokens and children of the given {@link MatlabActionAstNode} to this node */
	protected void addContentsOf(MatlabActionAstNode node) {
		// Unlike addChild, the given node itself is not added; its tokens and children are merged
		// in directly, flattening one level.
		tokens.addAll(node.getTokens());
		children.addAll(node.getChildren());
	}

	/** Adds an {@link IToken} to this node */
	public void addToken(IToken token) {
		tokens.add(token);
	}

	/** Adds a list of {@link IToken} to this node */
	public void addTokens(List<IToken> tokens) {
		this.tokens.addAll(tokens);
	}

	/** Returns {@link IToken Tokens} of this node */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns type {@link EMatlabActionEntityType} of this node */
	public EMatlabActionEntityType getType() {
		return type;
	}

	/** Returns {@link MatlabActionAstNode children} of this node */
	public List<MatlabActionAstNode> getChildren() {
		return children;
	}

	/** Sets new type for this node */
	public void setType(EMatlabActionEntityType type) {
		this.type = type;
	}
}
