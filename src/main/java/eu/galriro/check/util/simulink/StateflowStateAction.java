package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Represents a single identified state action. */
public class StateflowStateAction {

	/** Shorthand for entry. */
	public static final String EN = "en";
	/** Full keyword for entry. */
	public static final String ENTRY = "entry";
	/** Shorthand for during. */
	public static final String DU = "du";
	/** Full keyword for during. */
	public static final String DURING = "during";
	/** Shorthand for exit. */
	public static final String EX = "ex";
	/** Full keyword for exit. */
	public static final String EXIT = "exit";
	/** Keyword for bindings. */
	public static final String BIND = "bind";

	/** All basic state action types. */
	public static final Set<String> BASIC_STATEFLOW_STATE_ACTION_TYPES = CollectionUtils.asHashSet(
			ENTRY, EN, DURING, DU, EXIT, EX
	);

	/** The sequence of tokens that identify the state actions. */
	public final List<IToken> actionDeclaration;
	/** The following code. */
	public final List<IToken> actionCode;

	/**
	 * 
	 * Constructor of StateflowStateAction
	 * 
	 * 
	 * @param actionDeclaration
	 *            {@link #actionDeclaration}
	 * @param actionCode
	 *            {@link #actionCode}
	 */
	StateflowStateAction(List<IToken> actionDeclaration, List<IToken> actionCode) {
		// Lists are stored as given. From splitStateActionsFromStateflowStateLabelTokens they are
		// sublist views of the scanned tokens. The declaration includes its closing colon and is
		// empty for code before the first declaration.
		this.actionDeclaration = actionDeclaration;
		this.actionCode = actionCode;

	}

}
