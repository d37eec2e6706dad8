// Stand-in for the mod's relay server: one player as the relay holds them.
package relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class User {
    final String uuid, name;
    final long joined = System.currentTimeMillis();
    int coins = 500, xp, rating = 1000;
    String bio, background, discordCode;
    boolean present, allowRequests = true, allowWatch = true, discordLinked;
    Map<String, Object> shows = new LinkedHashMap<>();
    /** uuid -> since (ms). incoming = they asked us, outgoing = we asked them. */
    final Map<String, Long> friends = new LinkedHashMap<>(), incoming = new LinkedHashMap<>(),
            outgoing = new LinkedHashMap<>(), following = new LinkedHashMap<>(), blocked = new LinkedHashMap<>();
    final Map<String, Long> chatRead = new HashMap<>();
    final Map<String, Owned> owned = new LinkedHashMap<>();
    final Map<String, Worn> equipped = new LinkedHashMap<>();
    final List<String> favourites = new ArrayList<>();
    /** Counters the relay sees: friends, chat, shop, matches, nothing. */
    final Map<String, Integer> counts = new HashMap<>();
    final Set<String> achDone = new HashSet<>(), achClaimed = new HashSet<>();
    long questDay = -1;
    int rerolls;
    final List<Coins.Quest> quests = new ArrayList<>();
    final List<Line> inbox = new ArrayList<>();
    Relay.Conn hub;

    User(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    int count(String key) {
        return counts.getOrDefault(key, 0);
    }

    int level() {
        return 1 + xp / 100;
    }

    boolean online() {
        return present || hub != null;
    }

    boolean blocks(User other) {
        return blocked.containsKey(other.uuid) || other.blocked.containsKey(uuid);
    }

    record Owned(String id, String source, long at) {}

    record Worn(String slot, String id, String mode) {}

    /** An inbox line; snake_case as the client reads it. */
    static final class Line {
        long id, created_at = System.currentTimeMillis(), read_at;
        String kind, actor_uuid, actor_name, title, body, ref;
    }
}
