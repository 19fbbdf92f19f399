/*
 * Keeps items in a ConcurrentSkipListSet ordered by score descending, then by an increasing stamp.
 * A ConcurrentHashMap maps each item to its current entry so that the entry can be found and
 * removed. Places are not stored: they are counted by iterating the set, or as the size of the
 * head set before an entry. Writers take a StampedLock write lock so the set and the map change
 * together, and every read goes through consistentRead.
 */
package fo.nya.leaderboard.implementation;

import fo.nya.leaderboard.Leaderboard;
import fo.nya.leaderboard.LeaderboardRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

/**
 * Primary order by score desc, tie-breaking - insertion order asc.
 * Thread-safe.
 *
 * @param <I> Type of the individual items in the leaderboard.
 */
public class SkipListLeaderboard<I> implements Leaderboard<I> {
	private static record Entry<I> (I target, long score, long order) {}

	/**
	 * Each entry gets a distinct order, so no two entries compare equal and data.remove(old) finds
	 * the exact entry by its score and order.
	 */
	private static final Comparator<Entry<?>> COMPARATOR = Comparator.<Entry<?>>comparingLong(Entry::score).reversed()
			.thenComparing(Entry::order);

	private final AtomicLong order = new AtomicLong();
	private final ConcurrentHashMap<I, Entry<I>> lookup = new ConcurrentHashMap<>();
	private final ConcurrentSkipListSet<Entry<I>> data = new ConcurrentSkipListSet<>(COMPARATOR);
	private final StampedLock lock = new StampedLock();

	/**
	 * Runs reader under an optimistic stamp and keeps the result only if no write happened
	 * meanwhile. If a writer held the lock (stamp 0) or validation fails, it reruns the reader
	 * under the read lock and discards the optimistic result.
	 */
	private <T> T consistentRead(Supplier<T> reader) {
		long stamp = lock.tryOptimisticRead();
		if (stamp != 0) {
			T result = reader.get();
			if (lock.validate(stamp)) return result;
		}

		stamp = lock.readLock();

		try {
			return reader.get();
		} finally {
			lock.unlockRead(stamp);
		}
	}

	@Override
	public int size() {
		return consistentRead(data::size);
	}

	@Override
	public List<LeaderboardRow<I>> slice(int from, int limit, boolean desc) {
		if (limit <= 0) return List.of();
		// Converts the 1-based from to a 0-based index, treating places below 1 as the first row.
		return consistentRead(() -> doSlice(Math.max(from - 1, 0), limit, desc));
	}

	private List<LeaderboardRow<I>> doSlice(int from, int limit, boolean desc) {
		int size = data.size();
		if (from >= size || size == 0) {
			return List.of();
		}

		ArrayList<LeaderboardRow<I>> results = new ArrayList<>(Math.min(limit, size));

		Entry<I> target = null;
		int f = from;
		// Reaches the entry at index from by plain iteration, so this costs time linear in from.
		for (Entry<I> next : data) {
			if (f-- <= 0) {
				target = next;
				break;
			}
		}

		if (target == null) {
			return List.of();
		}

		int p = from + 1;
		int dir = desc ? -1 : +1;
		int l = limit;
		// With desc it walks the head set from the target toward the best entry, counting places
		// down; otherwise it walks the tail set upward. Example: from = 5, limit = 3, desc gives
		// places 5, 4, 3.
		for (var next : desc ? data.headSet(target, true).descendingSet() : data.tailSet(target, true)) {
			if (l-- <= 0) break;
			results.add(new LeaderboardRow<I>(p, next.target, next.score));
			p += dir;
		}

		return List.copyOf(results);
	}

	@Override
	public List<LeaderboardRow<I>> around(I target, int up, int down, boolean desc) {
		return consistentRead(() -> doAround(target, up, down, desc));
	}

	private List<LeaderboardRow<I>> doAround(I target, int up, int down, boolean desc) {
		var entry = lookup.get(target);
		if (entry == null) return List.of();

		up = Math.max(up, 0);
		down = Math.max(down, 0);

		// Place is one more than the number of entries ordered before this one.
		var row = new LeaderboardRow<I>(data.headSet(entry).size() + 1, entry.target, entry.score);
		var result = new ArrayList<LeaderboardRow<I>>();

		NavigableSet<Entry<I>> upper, lower;
		// upper supplies the rows listed before the target, nearest first, and lower the rows
		// listed after it. With desc these are the worse and the better neighbours, and dir turns
		// a step count into a place offset. Example: place 4, desc, up = down = 1 gives 5, 4, 3.
		if (desc) {
			upper = data.tailSet(entry, false);
			lower = data.headSet(entry, false).descendingSet();
		} else {
			upper = data.headSet(entry, false).descendingSet();
			lower = data.tailSet(entry, false);
		}

		int dir = desc ? +1 : -1;

		var above = new ArrayList<LeaderboardRow<I>>();
		int u = 0;
		for (var e : upper) {
			if (u >= up) break;
			u++;
			above.add(new LeaderboardRow<I>(row.place() + u * dir, e.target, e.score));
		}
		// above was filled nearest-first, so it is reversed to keep the whole list running in one
		// direction.
		Collections.reverse(above);
		result.addAll(above);

		result.add(row);

		int d = 0;
		for (var e : lower) {
			if (d >= down) break;
			d++;
			result.add(new LeaderboardRow<I>(row.place() - d * dir, e.target, e.score));
		}

		return List.copyOf(result);
	}

	@Override
	public Optional<LeaderboardRow<I>> find(I target) {
		return consistentRead(() -> {
			var entry = lookup.get(target);
			if (entry == null) {
				return Optional.empty();
			}

			return Optional.of(new LeaderboardRow<I>(
					data.headSet(entry).size() + 1,
					entry.target,
					entry.score));
		});
	}

	@Override
	public void update(I target, long score) {
		long stamp = lock.writeLock();
		try {
			Entry<I> old = lookup.get(target);
			// The new stamp places the item after existing ties, even when its score is unchanged.
			if (old != null) data.remove(old);

			Entry<I> entry = new Entry<I>(target, score, order.incrementAndGet());
			data.add(entry);
			lookup.put(target, entry);
		} finally {
			lock.unlockWrite(stamp);
		}
	}

	@Override
	public void remove(I target) {
		long stamp = lock.writeLock();
		try {
			Entry<I> old = lookup.remove(target);
			if (old != null) data.remove(old);
		} finally {
			lock.unlockWrite(stamp);
		}
	}

	@Override
	public void clear() {
		long stamp = lock.writeLock();
		try {
			data.clear();
			lookup.clear();
		} finally {
			lock.unlockWrite(stamp);
		}
	}
}
