package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.List;

/**
 * A {@link PairList} whose adding and reading methods synchronize on the list, so several threads may add
 * pairs at the same time.
 *
 * @param <S>
 *            type of the first values
 * @param <T>
 *            type of the second values
 */
public class SynchronizedPairList<S, T> extends PairList<S, T> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public synchronized void add(S first, T second) {
		super.add(first, second);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int size() {
		return super.size();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized S getFirst(int index) {
		return super.getFirst(index);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized T getSecond(int index) {
		return super.getSecond(index);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<S> extractFirstList() {
		return super.extractFirstList();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<T> extractSecondList() {
		return super.extractSecondList();
	}
}
