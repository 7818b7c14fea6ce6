package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A value captured by a metavariable during macro matching.
 *
 * <p>
 * For non-repetition metavariables, this is a single capture containing the
 * matched token list. For metavariables inside repetitions, this is a list of
 * captures, one per iteration, represented recursively to handle nesting.
 */
public sealed interface BindingValue {

	/**
	 * A single (non-repeated) capture of the token list matched by a
	 * metavariable.
	 * 
	 * <p>
	 * The token list is an immutable copy.
	 */
	public record SingleCapture(List<IToken> tokens) implements BindingValue {
		public SingleCapture {
			// List.copyOf rejects null elements and a null list with a NullPointerException, so
			// every capture must hold non-null tokens; later changes to the caller's list do not
			// reach the record.
			tokens = List.copyOf(tokens);
		}
	}

	/**
	 * A compound capture arising from a metavariable inside a repetition.
	 * 
	 * <p>
	 * Each element in the list corresponds to one iteration of the immediately
	 * enclosing repetition. For singly-nested repetitions, each element is a
	 * {@link SingleCapture}. For doubly-nested repetitions
	 * ({@code ( $($inner:tok),* );*}), each element is itself a
	 * {@link RepetitionCaptures} representing the inner repetition's iterations,
	 * and so on recursively.
	 */
	public record RepetitionCaptures(List<BindingValue> captures) implements BindingValue {
		public RepetitionCaptures {
			// Copying freezes the iteration list, so size() and get() report the same shape for
			// the whole lifetime of the binding.
			captures = List.copyOf(captures);
		}

		public int size() {
			return captures.size();
		}

		public BindingValue get(int index) {
			return captures.get(index);
		}

		public boolean isEmpty() {
			return captures.isEmpty();
		}
	}

	/**
	 * Resolves a {@link SingleCapture} from this binding by traversing through
	 * repetition levels using the given iteration indices.
	 * 
	 * <p>
	 * For singly-nested repetitions, {@code iterationIndices} has one element. For
	 * doubly-nested, it has two elements (outer index, then inner index).
	 * 
	 * <p>
	 * Returns {@code null} if any index is out of range or the nesting depth does
	 * not match.
	 */
	default SingleCapture resolve(List<Integer> iterationIndices) {
		var current = this;
		for (var index : iterationIndices) {
			if (current instanceof RepetitionCaptures reps) {
				// Only the upper bound is checked; a negative index reaches List.get and throws
				// instead of yielding null.
				if (index >= reps.size())
					return null;
				current = reps.get(index);
			} else
				return null;
		}
		// An empty index list returns this binding itself when it is a single capture, and null
		// when it is a repetition, since the depth then does not match.
		if (current instanceof SingleCapture single)
			return single;
		return null;
	}

	/**
	 * Recursively flattens all {@link SingleCapture}s in this binding value into a
	 * list, regardless of repetition nesting depth.
	 * 
	 * <p>
	 * For a {@link SingleCapture}, returns a list containing its token list.
	 * 
	 * <p>
	 * For a {@link RepetitionCaptures}, recursively collects all
	 * {@link SingleCapture}s from all iterations, preserving depth-first order.
	 */
	default List<List<IToken>> flatten() {
		var result = new ArrayList<List<IToken>>();
		flattenInto(result);
		return result;
	}

	private void flattenInto(List<List<IToken>> result) {
		// The switch needs no default because the interface is sealed to these two records; adding
		// a third variant makes this a compile error.
		switch (this) {
		case SingleCapture single -> result.add(single.tokens());
		case RepetitionCaptures reps -> {
			// An empty repetition adds nothing, so a metavariable that matched zero iterations
			// flattens to an empty list.
			for (var child : reps.captures())
				child.flattenInto(result);
		}
		}
	}
}
