// Stand-in for the mod's relay server: the coin economy (locker, shop, achievements, daily quests, xp).
package relay;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static relay.State.m;
import static relay.State.str;

final class Coins {
    record Item(String id, String kind, String name, String rarity, String tip, String set, String obtained,
                String achievement, Integer price) {}

    record Ach(String id, String name, String desc, boolean hidden, int[] targets, String grant) {}

    record QuestDef(String id, String counter, int target, String rarity, int pay, String text) {}

    static final class Quest {
        int slot, base;
        QuestDef def;
        boolean done;
    }

    private static final String[][] SLOTS = {{"emblem", "emblem"}, {"name_label", "label"},
            {"loading_background", "background"}, {"loading_gif", "gif"}, {"win_gif", "gif"},
            {"loading_audio", "audio"}, {"win_audio", "audio"}};
    private static final String[] RARITY = {"common", "rare", "epic"};
    static final List<Item> ITEMS = List.of(
            new Item("label.speedrunner", "label", "Speedrunner", "common", "Every runner starts with it.", "starter", "granted", null, null),
            new Item("emblem.rank.coal", "emblem", "Coal", "common", "The first rank emblem.", "starter", "granted", null, null),
            new Item("label.lorem_ipsum", "label", "Lorem Ipsum", "common", "Placeholder text, worn proudly.", "market", "shop", null, 150),
            new Item("bg.sunset", "background", "Sunset", "rare", "A warm backdrop.", "market", "shop", null, 450),
            new Item("label.economist", "label", "Economist", "epic", "Spend wisely.", "market", "shop", null, 900),
            new Item("label.friends", "label", "I<3Friends", "rare", "Make five friends.", "social", "achievement", "friends", null));
    private static final List<Ach> ACHS = List.of(
            new Ach("friends", "Friendly", "Make friends.", false, new int[] {1, 5}, "label.friends"),
            new Ach("chat", "Chatter", "Send chat messages.", false, new int[] {1, 25}, null),
            new Ach("shop", "Shopper", "Buy from the shop.", false, new int[] {1, 3}, null),
            new Ach("matches", "Racer", "Get matched for races.", false, new int[] {1, 10, 50}, null),
            new Ach("nothing", "Nothing", "Do nothing. Really.", true, new int[] {1, 50}, null));
    private static final List<QuestDef> QUESTS = List.of(
            new QuestDef("chat_3", "chat", 3, "common", 40, "Send 3 chat messages"),
            new QuestDef("friend_1", "friends", 1, "rare", 60, "Make a new friend"),
            new QuestDef("race_1", "matches", 1, "common", 50, "Get matched for a race"),
            new QuestDef("race_3", "matches", 3, "rare", 100, "Get matched for 3 races"),
            new QuestDef("shop_1", "shop", 1, "common", 40, "Buy something in the shop"),
            new QuestDef("nothing_10", "nothing", 10, "epic", 80, "Press nothing 10 times"));
    private static final int QUESTS_A_DAY = 3, REROLLS = 1;

    private final State s;

    Coins(State s) {
        this.s = s;
    }

    private static Item item(String id) {
        for (Item i : ITEMS) if (i.id().equals(id)) return i;
        return null;
    }

    private static String kindOf(String slot) {
        for (String[] sl : SLOTS) if (sl[0].equals(slot)) return sl[1];
        return null;
    }

    void welcome(User u) {
        for (Item i : ITEMS) if ("granted".equals(i.obtained())) own(u, i.id(), "granted");
        u.equipped.put("name_label", new User.Worn("name_label", "label.speedrunner", "fixed"));
    }

    private static void own(User u, String id, String source) {
        u.owned.putIfAbsent(id, new User.Owned(id, source, State.now()));
    }

    /** The name label worn (its NameLabel id), or null. */
    String label(User u) {
        User.Worn w = u.equipped.get("name_label");
        return w != null && w.id().startsWith("label.") ? w.id().substring(6) : null;
    }

    Object locker(User u, User viewer) {
        if (u != viewer && Boolean.FALSE.equals(u.shows.get("locker"))) throw new State.No(403, "This locker is private.");
        List<Object> slots = new ArrayList<>(), sets = new ArrayList<>();
        for (String[] sl : SLOTS) slots.add(m("id", sl[0], "kind", sl[1]));
        for (String[] set : new String[][] {{"starter", "Starter", "common"}, {"market", "Market", "rare"}, {"social", "Social", "rare"}})
            sets.add(m("id", set[0], "name", set[1], "rarity", set[2]));
        return m("catalogue", m("slots", slots, "sets", sets, "cosmetics", ITEMS), "uuid", u.uuid,
                "owned", u.owned.values(), "equipped", u.equipped.values(), "favourites", u.favourites, "rankedLook", false);
    }

    Object wear(User u, JsonObject b) {
        String action = str(b, "action"), id = str(b, "id");
        switch (action == null ? "" : action) {
            case "equip" -> {
                String slot = str(b, "slot"), kind = kindOf(slot), mode = str(b, "mode");
                if (kind == null) throw new State.No(400, "Unknown slot.");
                if (mode == null || mode.equals("fixed")) {
                    if (id == null || id.isEmpty()) u.equipped.remove(slot);
                    else if (!u.owned.containsKey(id) || !kind.equals(item(id).kind())) throw new State.No(400, "You can't wear that there.");
                    else u.equipped.put(slot, new User.Worn(slot, id, "fixed"));
                } else if (mode.equals("random") || mode.equals("rank")) {
                    u.equipped.put(slot, new User.Worn(slot, "", mode));
                } else throw new State.No(400, "Unknown mode.");
            }
            case "equipSet" -> {
                String set = str(b, "set");
                boolean any = false;
                for (String[] sl : SLOTS)
                    for (Item i : ITEMS)
                        if (i.set().equals(set) && i.kind().equals(sl[1]) && u.owned.containsKey(i.id())) {
                            u.equipped.put(sl[0], new User.Worn(sl[0], i.id(), "fixed"));
                            any = true;
                            break;
                        }
                if (!any) throw new State.No(400, "You own nothing from that set.");
            }
            case "favourite" -> {
                if (!u.owned.containsKey(id)) throw new State.No(400, "You don't own that.");
                u.favourites.remove(id);
                if (b.has("on") && b.get("on").getAsBoolean()) u.favourites.add(id);
            }
            default -> throw new State.No(400, "Unknown action.");
        }
        return locker(u, u);
    }

    Object buy(User u, String id) {
        Item i = item(id);
        String error = i == null || !"shop".equals(i.obtained()) ? "That isn't for sale."
                : u.owned.containsKey(id) ? "You already own that."
                : u.coins < i.price() ? "Not enough coins." : null;
        if (error != null) return m("ok", false, "error", error, "balance", u.coins);
        u.coins -= i.price();
        own(u, id, "shop");
        bump(u, "shop", 1);
        return m("ok", true, "balance", u.coins, "owned", u.owned.values(), "equipped", u.equipped.values(),
                "favourites", u.favourites);
    }

    int unclaimed(User u) {
        return u.achDone.size() - u.achClaimed.size();
    }

    Object achievements(User u) {
        List<Object> entries = new ArrayList<>(), road = new ArrayList<>();
        for (Ach a : ACHS) {
            List<Object> nodes = new ArrayList<>();
            boolean any = false;
            for (int n = 0; n < a.targets().length; n++) {
                String key = a.id() + ":" + n;
                any |= u.achDone.contains(key);
                nodes.add(m("target", a.targets()[n], "pay", pay(n), "rarity", RARITY[n],
                        "done", u.achDone.contains(key), "claimed", u.achClaimed.contains(key),
                        "grants", n == a.targets().length - 1 && a.grant() != null ? List.of(a.grant()) : List.of()));
            }
            boolean shown = !a.hidden() || any;
            entries.add(m("id", a.id(), "hidden", a.hidden(), "nodes", nodes, "progress", u.count(a.id()),
                    "name", shown ? a.name() : null, "desc", shown ? a.desc() : null));
        }
        for (int level = 2; level <= 10; level++) road.add(m("level", level, "coins", levelCoins(level), "unlocks", List.of()));
        return m("achievements", entries, "road", road, "level", u.level(), "unclaimed", unclaimed(u));
    }

    private static int pay(int node) {
        return 50 * (node + 1);
    }

    private static int levelCoins(int level) {
        return 25 * level;
    }

    Object claim(User u, String id, int node) {
        String key = id + ":" + node;
        if (!u.achDone.contains(key) || !u.achClaimed.add(key)) return m("ok", false, "error", "Nothing to claim there.");
        List<String> granted = new ArrayList<>();
        for (Ach a : ACHS)
            if (a.id().equals(id) && node == a.targets().length - 1 && a.grant() != null) {
                own(u, a.grant(), "achievement");
                granted.add(a.grant());
            }
        u.coins += pay(node);
        addXp(u, 20);
        return m("ok", true, "balance", u.coins, "granted", granted, "unclaimed", unclaimed(u));
    }

    /** Adds xp; each level reached pays its road coins and both are pushed to the hub. */
    void addXp(User u, int gained) {
        int before = u.level();
        u.xp += gained;
        int paid = 0;
        for (int level = before + 1; level <= u.level(); level++) paid += levelCoins(level);
        u.coins += paid;
        s.live.push(u, m("op", "xp", "xp", m("total", u.xp, "level", u.level(), "into", u.xp % 100, "need", 100, "gained", gained)));
        if (paid > 0) s.live.push(u, m("op", "coins", "coins", m("balance", u.coins, "gained", paid, "race", false)));
    }

    /** Counts something the relay saw, marks achievement nodes and quests it completes, and pushes them. */
    void bump(User u, String counter, int by) {
        u.counts.merge(counter, by, Integer::sum);
        List<Object> done = new ArrayList<>();
        for (Ach a : ACHS) {
            if (!a.id().equals(counter)) continue;
            for (int n = 0; n < a.targets().length; n++)
                if (u.count(counter) >= a.targets()[n] && u.achDone.add(a.id() + ":" + n)) {
                    done.add(m("id", a.id(), "node", n, "hidden", a.hidden(), "rarity", RARITY[n],
                            "nodes", a.targets().length, "name", a.name(), "desc", a.desc()));
                    s.inbox(u, "achievement", null, a.name(), a.desc(), a.id() + ":" + n);
                }
        }
        if (!done.isEmpty()) s.live.push(u, m("op", "achievements", "achievements", m("unclaimed", unclaimed(u), "done", done)));
        today(u);
        List<Object> finished = new ArrayList<>();
        int paid = 0;
        for (Quest q : u.quests)
            if (!q.done && q.def.counter().equals(counter) && u.count(counter) - q.base >= q.def.target()) {
                q.done = true;
                paid += q.def.pay();
                finished.add(m("id", q.def.id(), "rarity", q.def.rarity(), "target", q.def.target(), "pay", q.def.pay(), "text", q.def.text()));
            }
        if (finished.isEmpty()) return;
        u.coins += paid;
        Map<String, Object> book = questBook(u);
        book.putAll(m("done", finished, "paid", paid));
        s.live.push(u, m("op", "quests", "quests", book));
        s.live.push(u, m("op", "coins", "coins", m("balance", u.coins, "gained", paid, "race", false)));
    }

    private void today(User u) {
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (u.questDay == day) return;
        u.questDay = day;
        u.rerolls = 0;
        u.quests.clear();
        for (int slot = 0; slot < QUESTS_A_DAY; slot++) {
            Quest q = new Quest();
            q.slot = slot;
            draw(u, q);
            u.quests.add(q);
        }
    }

    private void draw(User u, Quest q) {
        List<QuestDef> free = new ArrayList<>(QUESTS);
        for (Quest held : u.quests) free.remove(held.def);
        free.remove(q.def);
        q.def = free.get(s.random.nextInt(free.size()));
        q.base = u.count(q.def.counter());
    }

    Map<String, Object> questBook(User u) {
        today(u);
        List<Object> list = new ArrayList<>();
        for (Quest q : u.quests)
            list.add(m("slot", q.slot, "id", q.def.id(), "rarity", q.def.rarity(), "target", q.def.target(),
                    "progress", Math.min(q.def.target(), u.count(q.def.counter()) - q.base), "done", q.done,
                    "pay", q.def.pay(), "text", q.def.text()));
        return m("day", u.questDay, "resetAt", (u.questDay + 1) * 86_400_000L, "rerolls", REROLLS - u.rerolls,
                "rerollsMax", REROLLS, "list", list);
    }

    Object reroll(User u) {
        today(u);
        if (u.rerolls >= REROLLS) throw new State.No(400, "No rerolls left today.");
        u.rerolls++;
        for (Quest q : u.quests) if (!q.done) draw(u, q);
        return questBook(u);
    }
}
