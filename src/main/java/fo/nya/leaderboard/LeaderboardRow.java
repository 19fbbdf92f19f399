package fo.nya.leaderboard;

/**
 * A row in the leaderboard, with a {@code score}, position - {@code place}, and a target item.
 *
 * @param place  The row number on the leaderboard.[1, inf)
 * @param target The target item.
 * @param score  The score of the item.
 * @param <I>    Type of the individual items in the leaderboard.
 */
public record LeaderboardRow<I>(int place, I target, long score) {

	/**
	 * Places are 1-based, with the best row at place 1, so zero and negative places are rejected.
	 */
	public LeaderboardRow {
		if (place <= 0) {
			throw new IllegalArgumentException("Minimal value for place is 1. Actual: " + place);
		}
	}
}
