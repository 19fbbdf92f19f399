/*
 * Keeps items in a skip list ordered by score from highest to lowest, with ties broken by an
 * increasing stamp, so that each row's 1-based place can be found by adding up per-link spans. A
 * HashMap from item to node lets find, around, update and remove reach a node directly. insert,
 * delete, rank and select then walk the levels from the highest in use down to level 0. All public
 * methods share one read-write lock: readers take the read lock, and update holds the write lock
 * while it calls remove, which takes the same reentrant write lock again.
 */
package fo.nya.leaderboard.implementation;

import fo.nya.leaderboard.Leaderboard;
import fo.nya.leaderboard.LeaderboardRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Indexed skip-list.
 * Primary order by score desc, tie-breaking - insertion order asc.
 * Thread-safe.
 *
 * @param <I> Type of the individual items in the leaderboard.
 */
public class IndexedSkipListLeaderboard<I> implements Leaderboard<I> {
    private static final class Node {
        private final Object target;
        private final long score;
        private final long order;
        private final Node[] next;
        private final int[] span;
        private final int level;

        Node(Object target, long score, long order, int level) {
            this.target = target;
            this.score = score;
            this.order = order;

            this.next = new Node[level];
            this.span = new int[level];

            this.level = level;
        }
    }

    private final double p;
    private final int maxLevel;
    /**
     * Sentinel at place 0 with every level allocated. It is never put in lookup and is never
     * passed to compare, since walks only compare its successors.
     */
    private final Node head;

    private final HashMap<I, Node> lookup = new HashMap<>();
    /**
     * currentLevel is how many of head's levels are linked. Every walk starts at currentLevel - 1,
     * and delete lowers it when top levels empty.
     */
    private int size = 0, currentLevel = 1;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Tie-break stamp, incremented on each update and not reset by clear, so a later update always
     * sorts after an earlier one with the same score.
     */
    private long order = 0;

    public IndexedSkipListLeaderboard() {
        // With p = 1/4, a node reaches level k with probability (1/4)^(k-1), capped at 32 levels.
        this(32, 1 / 4.0);
    }

    public IndexedSkipListLeaderboard(int maxLevel, double p) {
        this.maxLevel = maxLevel;
        this.p = p;

        head = new Node(null, 0, 0, maxLevel);
    }

    private int compare(Node a, Node b) {
        // The score arguments are swapped so that a higher score counts as smaller and comes
        // first: scores 90 vs 70 give -1. Equal scores fall back to the smaller order first.
        int cmp = Long.compare(b.score, a.score);
        return (cmp != 0) ? cmp : Long.compare(a.order, b.order);
    }

    private int randomLevel() {
        int lvl = 1;
        while (lvl < maxLevel && ThreadLocalRandom.current().nextDouble() < p) {
            ++lvl;
        }
        return lvl;
    }

    private void insert(Node node) {
        // update[i] collects the last node before the insertion point on level i, and rank[i] is
        // that node's place, with head at place 0.
        Node[] update = new Node[maxLevel];
        int[] rank = new int[maxLevel];
        Node x = head;
        for (int i = currentLevel - 1; i >= 0; --i) {
            // Each lower level continues from the node reached on the level above, so it starts
            // with that level's rank.
            rank[i] = (i == currentLevel - 1) ? 0 : rank[i + 1];
            while (x.next[i] != null && compare(x.next[i], node) < 0) {
                rank[i] += x.span[i];
                x = x.next[i];
            }
            update[i] = x;
        }

        int lvl = node.level;
        // Levels new to the list start at head. head.span is set to size, the distance past the
        // current last item, so the loop below can split it like any other link.
        if (lvl > currentLevel) {
            for (int i = currentLevel; i < lvl; ++i) {
                    rank[i] = 0;
                    update[i] = head;
                    head.span[i] = size;
            }
            currentLevel = lvl;
        }

        for (int i = 0; i < lvl; ++i) {
            node.next[i] = update[i].next[i];
            update[i].next[i] = node;
            // The predecessor's old span is split in two, and rank[0] - rank[i] is how far
            // update[i] sits behind the new node's level-0 predecessor. Example: update[i] at
            // place 2 with span 4, and insertion after place 3. Then node.span = 4 - 1 = 3 (to old
            // place 6, now 7) and update.span = 1 + 1 = 2.
            node.span[i] = update[i].span[i] - (rank[0] - rank[i]);
            update[i].span[i] = (rank[0] - rank[i]) + 1;
        }

        // Links taller than the new node now pass over one more item.
        for (int i = lvl; i < currentLevel; ++i) update[i].span[i]++;

        ++size;
    }

    private void delete(Node node) {
        Node[] update = new Node[maxLevel];
        Node x = head;

        // Same walk as in insert but without ranks. The strict compare stops each level just
        // before the node being removed.
        for (int i = currentLevel - 1; i >= 0; --i) {
            while (x.next[i] != null && compare(x.next[i], node) < 0) x = x.next[i];
            update[i] = x;
        }

        for (int i = 0; i < currentLevel; ++i) {
            // Where the node is linked, its predecessor takes over the node's span minus the
            // removed place. On other levels the link only passes over the node, so it shrinks by
            // one.
            if (update[i].next[i] == node) {
                update[i].span[i] += node.span[i] - 1;
                update[i].next[i] = node.next[i];
            } else {
                update[i].span[i]--;
            }
        }

        --size;

        // Drops emptied top levels so later walks start at the highest linked level. Level 1 is
        // kept even when the list is empty.
        while (currentLevel > 1 && head.next[currentLevel - 1] == null) {
            head.span[currentLevel - 1] = 0;
            --currentLevel;
        }
    }

    /**
     * Sums spans to get the node's 1-based place. The <= lets the walk step onto the node itself,
     * which is matched by identity because distinct orders keep any two nodes from comparing
     * equal.
     */
    private int rank(Node node) {
        int r = 0;
        Node x = head;

        for (int i = currentLevel - 1; i >= 0; --i) {
            while (x.next[i] != null && compare(x.next[i], node) <= 0) {
                r += x.span[i];
                x = x.next[i];

                if (x == node) return r;
            }
        }

        throw new IllegalStateException("rank(): node not found in skip list");
    }

    @SuppressWarnings("unchecked")
    private LeaderboardRow<I> row(int place, Node node) {
        return new LeaderboardRow<>(place, (I) node.target, node.score);
    }

    /**
     * Walks level 0 from the node at startRank for up to count nodes, numbering places upward, and
     * reverses the list when desc is set. Callers pass startRank already clamped to [1, size].
     */
    private List<LeaderboardRow<I>> collectFromRank(int startRank, int count, boolean desc) {
        Node node = select(startRank);

        if (node == null) {
            return List.of();
        }

        ArrayList<LeaderboardRow<I>> results = new ArrayList<>(Math.min(count, size - startRank + 1));

        int place = startRank, i = 0;
        while (i < count && node != null) {
            results.add(row(place, node));
            node = node.next[0];
            ++place;
            ++i;
        }

        if (desc) Collections.reverse(results);
        return List.copyOf(results);
    }

    /**
     * Finds the node at place k by taking each link whose span still fits in the remaining
     * distance. Returns null for k outside [1, size]. Example: spans 4 then 1 reach place 5 in two
     * moves.
     */
    private Node select(int k) {
        if (k <= 0 || k > size) return null;

        int remaining = k;
        Node x = head;

        for (int i = currentLevel - 1; i >= 0; --i) {
            while (x.next[i] != null && x.span[i] <= remaining) {
                remaining -= x.span[i];
                x = x.next[i];

                if (remaining == 0) return x;
            }
        }

        throw new IllegalStateException(
                "select(" + k + ") failed: skip list invariant broken");
    }

    @Override
    public int size() {
        lock.readLock().lock();

        try {
            return size;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<LeaderboardRow<I>> slice(int from, int limit, boolean desc) {
        if (limit <= 0) return List.of();

        lock.readLock().lock();

        try {
            // from is a 1-based place here; anything below 1 counts as place 1.
            int rank = Math.max(from, 1);

            if (rank > size) return List.of();

            // For desc, from is the worst place of the window: from = 5 with limit = 3 collects
            // places 3..5 and returns 5, 4, 3. Near the top the window is cut off at place 1.
            if (desc) {
                int startRank = Math.max(rank - limit + 1, 1);
                int count = rank - startRank + 1;
                return collectFromRank(startRank, count, true);
            } else {
                return collectFromRank(rank, limit, false);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<LeaderboardRow<I>> find(I target) {
        lock.readLock().lock();

        try {
            Node node = lookup.get(target);
            if (node == null) return Optional.empty();

            return Optional.of(row(rank(node), node));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<LeaderboardRow<I>> around(I target, int up, int down, boolean desc) {
        lock.readLock().lock();

        try {
            var node = lookup.get(target);
            if (node == null) return List.of();

            // When desc is set, up widens toward worse places and down toward better ones, so up
            // still means the rows listed before the target. Example: target at place 4 of 10 with
            // up = 2 and down = 1. desc gives 6, 5, 4, 3; otherwise 2, 3, 4, 5.
            int targetRank = rank(node);

            up = Math.max(up, 0);
            down = Math.max(down, 0);

            int bestRank, worstRank;
            if (desc) {
                worstRank = targetRank + Math.min(up, size - targetRank);
                bestRank = Math.max(targetRank - down, 1);

                return collectFromRank(bestRank, worstRank - bestRank + 1, true);
            } else {
                bestRank = Math.max(targetRank - up, 1);
                worstRank = targetRank + Math.min(down, size - targetRank);

                return collectFromRank(bestRank, worstRank - bestRank + 1, false);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void update(I target, long score) {
        lock.writeLock().lock();

        try {
            // The old node is removed first, so the item gets a fresh order and sorts after
            // existing entries of equal score, even when its score is unchanged.
            remove(target);
            var node = new Node(target, score, ++order, randomLevel());
            insert(node);
            lookup.put(target, node);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void remove(I target) {
        lock.writeLock().lock();

        try {
            Node old = lookup.remove(target);
            if (old != null) delete(old);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        lock.writeLock().lock();

        try {
            // Empties the list by unlinking everything from head and resetting it to one level.
            lookup.clear();
            size = 0;
            currentLevel = 1;
            Arrays.fill(head.next, null);
            Arrays.fill(head.span, 0);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
