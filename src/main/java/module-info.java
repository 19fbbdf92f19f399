/**
 * Exports only the API package; the implementation package is opened for reflection but not
 * exported.
 */
module fo.nya.leaderboard {
    exports fo.nya.leaderboard;
    opens fo.nya.leaderboard.implementation;
}
