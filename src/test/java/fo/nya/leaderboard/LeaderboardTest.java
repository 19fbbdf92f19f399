/*
 * Runs the same behaviour checks against two Leaderboard implementations. Every parameterized test
 * gets a fresh board from boards(), fills it through update, updateAll or five(), and reads it
 * back through slice, around, find and size, usually compared as the compact text built by text().
 * The expected ranking puts higher scores first, breaks equal scores by the time of the last
 * update, and numbers places from 1. Two tests go beyond fixed examples: one checks invariants
 * while four threads write at once, and one replays random changes against a sorted-list model.
 */
package fo.nya.leaderboard;

import fo.nya.leaderboard.implementation.SkipListLeaderboard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeaderboardTest {

	/**
	 * Each factory yields a new board per call, so every test case runs once per implementation
	 * and no state carries between cases.
	 */
	static Stream<Supplier<Leaderboard<String>>> boards() {
		return Stream.of(Leaderboard::create, SkipListLeaderboard::new);
	}

	/** Board with a=50, b=40, c=30, d=20, e=10. */
	private static Leaderboard<String> five(Supplier<Leaderboard<String>> factory) {
		var board = factory.get();
		board.update("a", 50);
		board.update("b", 40);
		board.update("c", 30);
		board.update("d", 20);
		board.update("e", 10);
		return board;
	}

	/** Rows as "place:item=score", joined by spaces. */
	private static String text(List<LeaderboardRow<String>> rows) {
		return rows.stream().map(r -> r.place() + ":" + r.target() + "=" + r.score())
				.collect(Collectors.joining(" "));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void updateAddsAndRescores(Supplier<Leaderboard<String>> factory) {
		var board = factory.get();
		board.update("a", 10);
		board.update("b", 20);
		board.update("a", 30);
		assertEquals(2, board.size());
		// Re-scoring "a" replaces its entry instead of adding a second one, so the size stays 2
		// and "a" moves above "b".
		assertEquals("1:a=30 2:b=20", text(board.slice(1, 10)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void updateAllAppliesMap(Supplier<Leaderboard<String>> factory) {
		var board = factory.get();
		board.update("a", 1);
		var entries = new LinkedHashMap<String, Long>();
		entries.put("b", 5L);
		entries.put("a", 7L);
		entries.put("c", 5L);
		board.updateAll(entries);
		// "b" and "c" tie at 5, and "b" comes first in the LinkedHashMap, so the expected order
		// relies on updateAll applying entries in map iteration order.
		assertEquals("1:a=7 2:b=5 3:c=5", text(board.slice(1, 10)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void slicePagesBothWays(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		assertEquals("2:b=40 3:c=30", text(board.slice(2, 2)));
		// With the reverse flag the slice starts at place 4 and walks toward place 1, taking 3
		// rows: 4, 3, 2.
		assertEquals("4:d=20 3:c=30 2:b=40", text(board.slice(4, 3, true)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void findGivesPlaceAndScore(Supplier<Leaderboard<String>> factory) {
		assertEquals(new LeaderboardRow<>(3, "c", 30), five(factory).find("c").orElseThrow());
	}

	@ParameterizedTest
	@MethodSource("boards")
	void aroundGivesNeighboursBothWays(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		// The first count is rows before the item in output order and the second is rows after it.
		// Reversed, c with 2 before and 1 after gives e, d, c, b.
		assertEquals("2:b=40 3:c=30 4:d=20 5:e=10", text(board.around("c", 1, 2, false)));
		assertEquals("5:e=10 4:d=20 3:c=30 2:b=40", text(board.around("c", 2, 1, true)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void removeMovesLowerPlacesUp(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		board.remove("b");
		assertEquals(4, board.size());
		assertEquals("1:a=50 2:c=30 3:d=20 4:e=10", text(board.slice(1, 10)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void clearEmptiesBoard(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		board.clear();
		assertEquals(0, board.size());
		assertEquals(List.of(), board.slice(1, 10));
		board.update("x", 1);
		assertEquals("1:x=1", text(board.slice(1, 10)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void concurrentUpdatesLeaveConsistentRanking(Supplier<Leaderboard<String>> factory) throws Exception {
		var board = factory.get();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			var futures = new ArrayList<Future<?>>();
			for (int t = 0; t < 4; t++) {
				int thread = t;
				futures.add(pool.submit(() -> {
					for (int i = 0; i < 2000; i++) {
						// Each thread owns 50 keys with scores 0 to 6, and all threads contend on
						// shared0 to shared9. That gives 4*50+10 = 210 distinct items, the size
						// checked after the pool finishes.
						board.update("t" + thread + "-" + (i % 50), i % 7);
						board.update("shared" + (i % 10), i);
						List<LeaderboardRow<String>> page = board.slice(1, 20);
						for (int r = 1; r < page.size(); r++) {
							// A page read while other threads write must still have consecutive
							// places and non-increasing scores. A failed assertion inside a worker
							// only surfaces as the exception thrown by future.get below.
							assertEquals(page.get(r - 1).place() + 1, page.get(r).place());
							assertTrue(page.get(r - 1).score() >= page.get(r).score());
						}
					}
				}));
			}
			for (var future : futures) future.get();
		} finally {
			pool.shutdown();
		}

		assertEquals(210, board.size());
		var rows = board.slice(1, 1000);
		assertEquals(210, rows.size());
		for (int r = 0; r < rows.size(); r++) {
			assertEquals(r + 1, rows.get(r).place());
			// For every item, find must report the same place and score that slice produced.
			assertEquals(rows.get(r), board.find(rows.get(r).target()).orElseThrow());
			if (r > 0) assertTrue(rows.get(r - 1).score() >= rows.get(r).score());
		}
	}

	@ParameterizedTest
	@MethodSource("boards")
	void equalScoresRankByInsertionOrder(Supplier<Leaderboard<String>> factory) {
		var board = factory.get();
		board.update("a", 5);
		board.update("b", 5);
		board.update("c", 5);
		assertEquals("1:a=5 2:b=5 3:c=5", text(board.slice(1, 10)));
		board.update("a", 5);
		// Updating "a" with its unchanged score still moves it behind "b" and "c", so ties follow
		// the latest update, not the first insertion.
		assertEquals("1:b=5 2:c=5 3:a=5", text(board.slice(1, 10)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void sliceBounds(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		// A start below 1 clamps to place 1. A count of zero or less, or a start beyond the last
		// place, gives an empty list. A count of Integer.MAX_VALUE is clipped to the rows that
		// remain instead of overflowing.
		assertEquals("1:a=50 2:b=40", text(board.slice(0, 2)));
		// Start -3 clamps to place 1, and walking upward from there leaves only "a".
		assertEquals("1:a=50", text(board.slice(-3, 2, true)));
		assertEquals(List.of(), board.slice(1, 0));
		assertEquals(List.of(), board.slice(1, -1, true));
		assertEquals(List.of(), board.slice(6, 3));
		assertEquals(List.of(), board.slice(6, 3, true));
		assertEquals("4:d=20 5:e=10", text(board.slice(4, 10)));
		assertEquals("2:b=40 1:a=50", text(board.slice(2, 10, true)));
		assertEquals("4:d=20 5:e=10", text(board.slice(4, Integer.MAX_VALUE)));
		assertEquals("2:b=40 1:a=50", text(board.slice(2, Integer.MAX_VALUE, true)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void aroundClipsCounts(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		// Negative counts act as zero, leaving only the item itself. Counts larger than the rows
		// available are clipped at either end.
		assertEquals("3:c=30", text(board.around("c", -1, -2, false)));
		assertEquals("1:a=50 2:b=40 3:c=30", text(board.around("b", 5, 1, false)));
		assertEquals("5:e=10 4:d=20", text(board.around("d", 3, 0, true)));
		assertEquals("4:d=20 5:e=10", text(board.around("e", 1, 4, false)));
		assertEquals("2:b=40 1:a=50", text(board.around("a", 1, 9, true)));
		int all = Integer.MAX_VALUE;
		assertEquals("1:a=50 2:b=40 3:c=30 4:d=20 5:e=10", text(board.around("c", all, all, false)));
		assertEquals("5:e=10 4:d=20 3:c=30 2:b=40 1:a=50", text(board.around("c", all, all, true)));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void absentItem(Supplier<Leaderboard<String>> factory) {
		var board = five(factory);
		assertTrue(board.find("z").isEmpty());
		// An absent item gives an empty result, and removing it changes nothing.
		assertEquals(List.of(), board.around("z", 1, 1, false));
		board.remove("z");
		assertEquals(5, board.size());
		assertEquals("1:a=50 2:b=40 3:c=30 4:d=20 5:e=10", text(board.slice(1, 10)));
	}

	@Test
	void rowRejectsPlaceBelowOne() {
		// A place of 0 is refused at construction, because places start at 1.
		assertThrows(IllegalArgumentException.class, () -> new LeaderboardRow<>(0, "a", 1));
	}

	@ParameterizedTest
	@MethodSource("boards")
	void matchesSortedListOverRandomChanges(Supplier<Leaderboard<String>> factory) {
		var board = factory.get();
		// Each model entry is {item, score, insertion order}, kept sorted best first.
		var model = new ArrayList<long[]>();
		// The fixed seed makes the 400-step sequence repeatable.
		var random = new Random(42);
		long order = 0;
		for (int step = 0; step < 400; step++) {
			long item = random.nextInt(40);
			// The old entry is dropped first, so the model mirrors both remove and the replacing
			// behaviour of update.
			model.removeIf(e -> e[0] == item);
			if (random.nextInt(4) == 0) {
				board.remove("i" + item);
			} else {
				long score = random.nextInt(10);
				board.update("i" + item, score);
				model.add(new long[] {item, score, ++order});
				// The sort puts higher score first, then lower order. Because ++order grows with
				// each update, the most recent update sits last among equal scores.
				model.sort((x, y) -> x[1] != y[1] ? Long.compare(y[1], x[1]) : Long.compare(x[2], y[2]));
			}

			var expected = new ArrayList<LeaderboardRow<String>>();
			for (int r = 0; r < model.size(); r++) {
				expected.add(new LeaderboardRow<>(r + 1, "i" + model.get(r)[0], model.get(r)[1]));
			}
			// At most 40 distinct items exist, so a count of 100 always covers the whole board.
			assertEquals(expected, board.slice(1, 100));
			assertEquals(model.size(), board.size());
			for (var row : expected) assertEquals(row, board.find(row.target()).orElseThrow());
		}
	}
}
