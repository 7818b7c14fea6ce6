package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/** Structure to represent the parts of a transition's label. */
public class StateflowTransitionParts {

	/** Used as return value for transitions without a label. */
	public static final StateflowTransitionParts EMPTY_STATEFLOW_TRANSITION_PARTS = new StateflowTransitionParts(
			Collections.emptyList(), Collections.emptyList(),
			Collections.emptyList(), Collections.emptyList());

	/** The event or message part of this transition. */
	public final List<IToken> eventOrMessage;
	/** The condition part of this transition. */
	public final List<IToken> condition;
	/** The condition action part of this transition. */
	public final List<IToken> conditionAction;
	/** The transition action part of this transition. */
	public final List<IToken> transitionAction;

	/** Default Constructor. */
	StateflowTransitionParts(List<IToken> eventOrMessage, List<IToken> condition,
			List<IToken> conditionAction, List<IToken> transitionAction) {
		// Lists are stored as given. Each part holds tokens from rescanning only that part's
		// substring, and a missing part is an empty list.
		this.eventOrMessage = eventOrMessage;
		this.condition = condition;
		this.conditionAction = conditionAction;
		this.transitionAction = transitionAction;
	}

}
