package fo.nya.leaderboard;

import fo.nya.leaderboard.implementation.IndexedSkipListLeaderboard;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Abstraction for a leaderboard of individual {@link I items}
 * which have a numeric {@code score} associated with them,
 * and primary ordering by that score.
 * <br>
 * Implementations of this interface should be thread-safe.
 *
 * @param <I> Type of the individual items in the leaderboard.
 */
public interface Leaderboard<I> {

	/**
	 * Returns the count of items in this leaderboard.
	 * <br>
	 * Complexity: O(1)
	 *
	 * @return Count of items in this leaderboard.
	 */
	public int size();

	/**
	 * Returns a list of leaderboard rows starting from row {@code from}, with max size {@code limit},
	 * with indices {@code [from; from + limit)}.
	 * <br>
	 * Ordered by best to worst, when {@code desc} is false, and vice-versa.
	 * <br>
	 * Complexity: O(log(size) + limit)
	 *
	 * @param from  Index of the first row.
	 * @param limit Max size of the returned list, {@code from + limit} is the index of the end element.
	 * @param desc  Whether the returned list should be ordered from best-to-worst, or worst-to-best.
	 * @return List of {@link LeaderboardRow}.
	 */
	public List<LeaderboardRow<I>> slice(int from, int limit, boolean desc);

	/**
	 * Returns a list of leaderboard rows starting from row {@code from}, with max size {@code limit},
	 * with indices {@code [from; from + limit)}.
	 * <br>
	 * Ordered from best-to-worst.
	 * <br>
	 * Complexity: O(log(size) + limit)
	 *
	 * @param from  Index of the first row.
	 * @param limit Max size of the returned list, {@code from + limit} is the index of the end element.
	 * @return List of {@link LeaderboardRow}.
	 * @see Leaderboard#slice
	 */
	public default List<LeaderboardRow<I>> slice(int from, int limit) {
		// Implementations treat from as a 1-based place, so slice(1, 10) returns the ten best
		// rows, best first.
		return slice(from, limit, false);
	}

	/**
	 * Returns an {@code Optional} containing the {@link LeaderboardRow} associated with the provided item,
	 * or an empty {@code Optional} if it is not present in this leaderboard.
	 * <br>
	 * Complexity: O(log(size))
	 *
	 * @param target The target item.
	 * @return Leaderboard row as an {@code Optional} if present.
	 */
	public Optional<LeaderboardRow<I>> find(I target);

	/**
	 * Returns a list of leaderboard rows around the target item, up to {@code up} rows above and {@code down} rows below.
	 * <br>
	 * Ordered by best to worst, when {@code desc} is false, and vice-versa.
	 * <br>
	 * Complexity: O(log(size) + up + down)
	 *
	 * @param target The target item.
	 * @param up The upper limit.
	 * @param down The lower limit.
	 * @param desc Whether the returned list should be ordered from best-to-worst, or worst-to-best.
	 * @return List of {@link LeaderboardRow}
	 */
	public List<LeaderboardRow<I>> around(I target, int up, int down, boolean desc);

	/**
	 * Add the provided item to this leaderboard, or update it's score if it is already present.
	 *
	 * @param target The target item.
	 * @param score The score of the item.
	 */
	public void update(I target, long score);

	/**
	 * Add or update many items to this leaderboard.
	 *
	 * @param entries The items and their scores.
	 */
	public default void updateAll(Map<I, Long> entries) {
		// Each entry goes through update separately, so another thread can see the map half
		// applied. Each update draws a new insertion order, so equal scores rank by this map's
		// iteration order.
		for (var entry : entries.entrySet()) {
			// A null score value fails when it is unboxed to long.
			update(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Remove an item from this leaderboard.
	 *
	 * @param target The target item.
	 */
	public void remove(I target);

	/** Clear this leaderboard. */
	public void clear();

	/**
	 * Create a new instance of a {@code Leaderboard<I>} implementation.
	 *
	 * @param <I> Type of the individual items in the leaderboard.
	 * @return New instance of {@code Leaderboard<I>}.
	 */
	public static <I> Leaderboard<I> create() {
		// The indexed skip list keeps per-level rank spans, which the O(log(size)) bounds above
		// depend on.
		return new IndexedSkipListLeaderboard<>();
	}
}
