package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Keeps track of the items each user recently interacted with. This index can help to provide a shortcut on the start
 * perspective to generic items, e.g. a list of branches, files, merge requests etc. user showed interest in.
 * <p>
 * The index is comparable to an inverted index in how data is structured internally. As such, any {@link User} entities
 * should be unique by username.
 * <p>
 * It is important to synchronize access to this index from different threads.
 *
 * @param <T>
 * 		any {@code Comparable<? super T>} type, as any {@code T} is serialized into the {@code store}.
 */
final class UserRecentInteractionIndex<T extends Comparable<? super T>> implements IUtilityIndex {

	/**
	 * Used when no explicit limit is given; older entries beyond this are dropped on every
	 * registration.
	 */
	private static final int DEFAULT_MAX_STORED_ITEMS_PER_USER = 15;

	private static final String LOCK_SUFFIX = "update";

	private final int maxStoredItemsPerUser;

	/**
	 * A value index mapping user identifiers to lists of items that have been interacted with recently
	 * <p>
	 * To provide recent items efficiently, the list is ordered by the time of interaction descending. Multiple
	 * identifier equal items with different timestamps should not be stored internally. The important invariant is
	 * that the elements in the list are ordered descending by their timestamp.
	 * <p>
	 * The delegate is thread-safe itself, but not for operations involving multiple steps.
	 */
	private final LastChangeTrackingValueIndex<LinkedList<TimestampedInteraction<T>>> delegate;

	/**
	 * Creates a new index for the given {@link IStore} keeping {@value #DEFAULT_MAX_STORED_ITEMS_PER_USER} items per
	 * user.
	 */
	public UserRecentInteractionIndex(IStore store) {
		this(store, DEFAULT_MAX_STORED_ITEMS_PER_USER);
	}

	/**
	 * Creates a new index for the given {@link IStore} keeping at most {@code numItems} items per user.
	 *
	 * @param numItems
	 * 		the number of recent items that shall be available per user at most.
	 */
	public UserRecentInteractionIndex(IStore store, Integer numItems) {
		delegate = new LastChangeTrackingValueIndex<>(store);
		this.maxStoredItemsPerUser = numItems;
	}

	/**
	 * Registers the given item interaction for the given user in this index.
	 *
	 * @param username
	 * 		the name of the user that interacted with the given item
	 * @param itemTimestampedInteraction
	 * 		the item the user interacted with and the time when the interaction happened
	 */
	public void registerItemInteraction(String username,
			TimestampedInteraction<T> itemTimestampedInteraction) throws StorageException {
		// The read-modify-write below spans several delegate calls, so the whole step runs under
		// one named lock to keep per-user lists ordered and unique.
		delegate.runLocked(LOCK_SUFFIX, () -> doRegisterItemInteraction(username, itemTimestampedInteraction));
	}

	/**
	 * Registers the given item interaction for the given user in this index.
	 * <p>
	 * This method should only be called inside a locked block! Perform those operations atomically to keep a coherent
	 * view on the stored lists for a particular user.
	 */
	private void doRegisterItemInteraction(String username, TimestampedInteraction<T> itemTimestampedInteraction)
			throws StorageException {
		LinkedList<TimestampedInteraction<T>> recentItems = getRecentItemsUnlocked(username);

		int indexToInsert = getIndexToInsert(itemTimestampedInteraction, recentItems);

		// An older event for an item already stored with a newer time is discarded, so
		// out-of-order arrivals cannot move an item back.
		if (indexToInsert == -1) {
			// a newer interaction with this item is already stored; do nothing
			return;
		}

		recentItems.add(indexToInsert, itemTimestampedInteraction);

		// remove all other entries with the same identifier
		recentItems.removeIf(item -> item.identifier().equals(itemTimestampedInteraction.identifier())
				&& itemTimestampedInteraction != item);

		// Trims from the tail, which holds the oldest entries since the list is kept newest first.
		while (recentItems.size() > maxStoredItemsPerUser) {
			recentItems.removeLast();
		}

		delegate.setValue(username, recentItems);
	}

	/**
	 * Registers the given {@code item} interaction for the given {@code username} in this index, using the current time
	 * as interaction time.
	 */
	public void registerItemInteraction(String username, T item) throws StorageException {
		registerItemInteraction(username,
				new TimestampedInteraction<>(System.currentTimeMillis(), item));
	}

	/**
	 * Finds out where in {@code recentItems} the {@code itemTimestampedInteraction} should be inserted.
	 * <p>
	 * In a multi-threaded setting, we need to take care that older interactions are not added on top of newer ones,
	 * because otherwise older events would push out the newest events.
	 *
	 * @return the index of the item in the {@code recentItems} list that has an interaction time that is equal to or
	 * 	before the interaction time {@code timestamp}
	 * 	<br><br>
	 * 	-1 is returned if the item is already contained in {@code recentItems} at a newer point in time than the
	 * 	{@code itemTimestampedInteraction}
	 */
	private static <T extends Comparable<? super T>> int getIndexToInsert(
			TimestampedInteraction<T> itemTimestampedInteraction, LinkedList<TimestampedInteraction<T>> recentItems) {

		long itemToInsertTimestamp = itemTimestampedInteraction.timestamp();
		T itemToInsertIdentifier = itemTimestampedInteraction.identifier();

		for (int i = 0; i < recentItems.size(); i++) {
			TimestampedInteraction<T> currentItem = recentItems.get(i);
			// This check must come before the insert test, else an older event could be placed
			// above a newer one for the same item; an equal timestamp counts as not newer and is
			// replaced.
			if (itemToInsertIdentifier.equals(currentItem.identifier())
					&& currentItem.timestamp() > itemToInsertTimestamp) {
				return -1;
			}
			if (itemToInsertTimestamp >= currentItem.timestamp()) {
				return i;
			}
		}

		// Older than every stored entry, or list empty: append at the end (then possibly trimmed
		// away).
		return recentItems.size();
	}

	/**
	 * Removes the given item from the list of recent items for the given {@code username}.
	 */
	public void removeItemInteraction(String username, T identifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> {
			LinkedList<TimestampedInteraction<T>> recentItems = getRecentItemsUnlocked(username);
			recentItems.removeIf(timestampedInteraction -> identifier.equals(timestampedInteraction.identifier()));
			delegate.setValue(username, recentItems);
		});
	}

	/**
	 * Removes the item from all lists of recently interacted items throughout all users in this index. This is
	 * potentially a performance-relevant operation.
	 */
	public void removeAllItemInteractions(T identifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> {
			PairList<String, LinkedList<TimestampedInteraction<T>>> allEntries = delegate.getAllEntries();
			for (int i = 0; i < allEntries.size(); i++) {
				allEntries.getSecond(i).removeIf(
						timestampedInteraction -> identifier.equals(timestampedInteraction.identifier()));
			}
			// Writes back every user's list, even unchanged ones, in one call while holding the
			// lock.
			delegate.setValues(allEntries);
		});
	}

	/**
	 * Returns a list of the most recently done interactions of the given {@code username}.
	 * <p>
	 * The list is sorted by the date of the interaction, the most recent item is at the beginning of the list
	 *
	 * @param username
	 * 		the name of the user for which the items shall be returned
	 * @return a list of the items with interaction time (ordered in descending order of the interaction time)
	 */
	private List<TimestampedInteraction<T>> getRecentItemsWithTimestamps(String username) throws StorageException {
		// make sure to operate on the same list of items atomically
		return delegate.computeLocked(LOCK_SUFFIX, () -> getRecentItemsUnlocked(username));
	}

	/**
	 * Returns a list of the most recently done interactions of the given {@code username}.
	 * <p>
	 * The list is sorted by the date of the interaction, the most recent item is at the beginning of the list
	 *
	 * @param username
	 * 		the name of the user for which the items shall be returned
	 * @return a list of the items sorted in descending order of the interaction time
	 */
	public List<T> getRecentItems(String username) throws StorageException {
		return getRecentItemsWithTimestamps(username).stream().map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * Returns the most recent interactions of the given {@code username}.
	 * <p>
	 * The list is sorted by the date of the interaction, the most recent item is at the beginning of the list
	 * <p>
	 * Note: This method is not thread-safe and should only be called inside a locked block
	 *
	 * @param username
	 * 		the name of the user for which the items shall be returned
	 * @return the most recent items sorted in descending order of their timestamp
	 */
	private @NonNull LinkedList<TimestampedInteraction<T>> getRecentItemsUnlocked(String username)
			throws StorageException {
		// Users without stored data get a fresh empty list; callers may mutate it and store it
		// back.
		return Optional.ofNullable(delegate.getValue(username)).orElse(new LinkedList<>());
	}

	/**
	 * Returns a combined list of interactions for the given {@code user}, collected from the interactions stored under
	 * her {@code username}, {@code fullName}, {@code emailAddress} and aliases. The result is sorted in descending
	 * order of the interaction time and contains each identifier only once.
	 *
	 * @return the most recent interactions related to the given {@code user}
	 */
	public List<TimestampedInteraction<T>> getRecentRelatedItems(User user) throws StorageException {
		List<TimestampedInteraction<T>> result = new ArrayList<>();

		// Each key is read under its own lock acquisition, so the combined result is not one
		// atomic snapshot across all keys.
		result.addAll(getRecentItemsWithTimestamps(user.getUsername()));
		result.addAll(getRecentItemsWithTimestamps(user.getFullName()));
		if (!StringUtils.isEmpty(user.getEmailAddress())) {
			result.addAll(getRecentItemsWithTimestamps(user.getEmailAddress()));
		}
		for (String alias : user.getAliases()) {
			result.addAll(getRecentItemsWithTimestamps(alias));
		}

		// Sorted newest first before deduplication so the kept copy of each identifier is its most
		// recent interaction.
		result = result.stream()
				.sorted(Collections.reverseOrder(TimestampedInteraction.timestampedInteractionComparator()))
				.toList();

		return removeDuplicatedIdentifierEntries(result.stream());
	}

	/**
	 * Removes duplicated items from the given list of named timestamped interactions.
	 * <p>
	 * This method returns a list in a similar order as the given {@code interactions}. If multiple items with the same
	 * identifier are in the list, only the first one will be added to the returned list and all others will be
	 * ignored.
	 *
	 * @param interactions
	 * 		a merged list of interactions that may contain duplicated interactions
	 * @return a distinct list of interactions; the elements in the list appear in an order similar to {@code
	 *    interactions}
	 */
	private List<TimestampedInteraction<T>> removeDuplicatedIdentifierEntries(
			Stream<TimestampedInteraction<T>> interactions) {

		List<TimestampedInteraction<T>> duplicateFreeResult = new ArrayList<>();
		interactions.forEach(interaction -> {
			// Linear scan per element, so this is quadratic in the merged list size; fine for a
			// few lists of at most the per-user limit.
			if (duplicateFreeResult.stream()
					.noneMatch(entry -> entry.identifier().equals(interaction.identifier()))) {
				duplicateFreeResult.add(interaction);
			}
		});
		return duplicateFreeResult;
	}

	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

	public IStore getWrappedStore() {
		return delegate.getWrappedStore();
	}
}
