/*
 * Shows short news cards (invites, friends coming online, inbox lines, chat, drops, achievements,
 * quests, a Discord link) that slide down from the top of the screen, one at a time. Every public
 * entry point builds a Notice and hands it to add, which shows it at once or queues it in TURNS,
 * all under the TURNS lock. Each frame, render plays any sound still waiting, lets nextTurn
 * promote the next queued card once the current one is gone, prunes expired cards from showing and
 * draws what is left. A card's position comes only from its start time, so no per-frame animation
 * state is kept.
 */
package com.cyrilix.speedrun.client.hud;

import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.AchievementText;
import com.cyrilix.speedrun.client.ui.InboxIcons;
import com.cyrilix.speedrun.client.ui.Marquee;
import com.cyrilix.speedrun.client.ui.NameLabel;
import com.cyrilix.speedrun.client.ui.PlayerHead;
import com.cyrilix.speedrun.client.ui.QuestText;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.VanillaIcon;
import com.cyrilix.speedrun.media.MediaSounds;
import com.cyrilix.speedrun.p2p.Chat;
import com.cyrilix.speedrun.p2p.Hub;
import com.cyrilix.speedrun.p2p.Inbox;
import com.cyrilix.speedrun.p2p.Quests;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** News cards that slide in at the top of the screen. */
public final class Notices {

    private Notices() {}

    /** A card of news, waiting or on screen. */
    private record Notice(String uuid, String name, String label, Component line, int accent,
                          Kind kind, ItemStack picture, long at,
                          String sound, Runnable cue, InboxIcons.Kind section) {

        /**
         * The shorter form leaves section null, so such cards never draw an inbox glyph.
         */
        Notice(String uuid, String name, String label, Component line, int accent,
               Kind kind, ItemStack picture, long at, String sound, Runnable cue) {
            this(uuid, name, label, line, accent, kind, picture, at, sound, cue, null);
        }

        /** How long the card stays before it slides away again. */
        long life() {
            // Plain and picture cards hold for 8000 ms, invites for 30000 ms and messages for
            // 14000 ms (8000 * 7 / 4).
            return switch (kind) {
                case PLAIN, COLLECTED, ACHIEVEMENT, QUEST, DISCORD -> HOLD_MS;
                case INVITE -> INVITE_HOLD_MS;
                case MESSAGE -> MESSAGE_HOLD_MS;
            };
        }

        /** How long it stays while other news waits for its turn. */
        long life(boolean following) {
            // While other news waits, no card holds longer than HOLD_MS: an invite drops from
            // 30000 ms to 8000 ms, so a queue is never stuck behind one card for half a minute.
            return following ? Math.min(life(), HOLD_MS) : life();
        }

        /** Picture cards are wider than face cards. */
        int width() {
            // Picture cards are 216 wide and face cards 190, and render centres each one by its
            // own width.
            return kind == Kind.COLLECTED || kind == Kind.ACHIEVEMENT
                    || kind == Kind.QUEST || kind == Kind.DISCORD ? WIDE : WIDTH;
        }

        /** The same news showing again, starting its show now. */
        Notice now(long at) {
            // Only the start time changes, and that restarts both the slide-in and the hold.
            return new Notice(uuid, name, label, line, accent, kind, picture, at, sound, cue, section);
        }
    }

    private enum Kind { PLAIN, INVITE, MESSAGE, COLLECTED, ACHIEVEMENT, QUEST, DISCORD }

    /** News met while busy, told in the order it came. */
    private static final ArrayDeque<Notice> TURNS = new ArrayDeque<>();

    /** What is showing now. */
    private static volatile List<Notice> showing = List.of();

    /** When the shown cards last changed. */
    private static volatile long stamp;

    /** The sound an achievement brings, played once the clip has finished loading. */
    private static volatile String soundDue;
    /**
     * Deadline after which a sound that never finished loading is dropped.
     */
    private static volatile long soundDueUntil;
    private static final long SOUND_WAIT_MS = 8_000L;

    /** An invite came in. */
    public static void invited(Hub.Invite invite) {
        if (invite == null) return;
        add(new Notice(invite.uuid(), invite.name(), invite.label(),
                Component.translatable("cyrilix.notice.invited"), 0xFF5FD35F,
                Kind.INVITE, null, System.currentTimeMillis(), null, Cues::queuePop));
    }

    /** A friend came online. */
    public static void cameOnline(String uuid, String name) {
        if (name == null || name.isBlank()) return;
        add(new Notice(uuid, name, Hub.labelOf(uuid),
                Component.translatable("cyrilix.notice.online"), 0xFF5AA9F0,
                Kind.PLAIN, null, System.currentTimeMillis(), null, Cues::nextReady));
    }

    /** An inbox line arrived: shown as a plain card. */
    public static void arrived(Inbox.Line line) {
        if (line == null) return;
        // A null kind or actor name is treated as empty, so it falls to the default case and is
        // shown as an unsigned card.
        String kind = line.kind == null ? "" : line.kind;
        String name = line.actor_name == null ? "" : line.actor_name;
        /* Achievements have their own card. */
        if (kind.equals("achievement")) return;
        Component says;
        int accent;
        switch (kind) {
            case "friend_request" -> {
                says = Component.translatable("cyrilix.notice.request");
                accent = 0xFF5FD35F;
            }
            case "friend_accepted" -> {
                says = Component.translatable("cyrilix.notice.accepted");
                accent = 0xFF5FD35F;
            }
            case "welcome" -> {
                says = Component.translatable("cyrilix.inbox.welcome.title");
                accent = 0xFFE0523C;
            }
            case "cosmetic" -> {
                says = Component.translatable("cyrilix.notice.cosmetic");
                accent = 0xFF5AA9F0;
            }
            case "message" -> {
                // Messages, bans, coins, refunds and unknown kinds show the line's own title when
                // it has one, and a translated fallback otherwise.
                says = (line.title == null || line.title.isBlank())
                        ? Component.translatable("cyrilix.notice.personal")
                        : Component.literal(line.title);
                accent = 0xFFE8C34A;
            }
            case "report" -> {
                says = Component.translatable("cyrilix.notice.report");
                accent = 0xFFE8C34A;
            }
            case "ban" -> {
                says = (line.title == null || line.title.isBlank())
                        ? Component.translatable("cyrilix.notice.ban")
                        : Component.literal(line.title);
                accent = 0xFFE0523C;
            }
            case "coins", "refund" -> {
                says = (line.title == null || line.title.isBlank())
                        ? Component.translatable("cyrilix.notice.news")
                        : Component.literal(line.title);
                accent = 0xFFE8C34A;
            }
            default -> {
                says = (line.title == null || line.title.isBlank())
                        ? Component.translatable("cyrilix.notice.news")
                        : Component.literal(line.title);
                accent = 0xFF5AA9F0;
            }
        }
        // With no sender, uuid and label are left empty and the name becomes the translated "from"
        // text, so add never merges these cards by person and draw shows the inbox glyph for the
        // kind instead of a face.
        boolean fromSomebody = !name.isBlank();
        // Only "ban" and "coins" get their own cues; "refund" shares the card text with coins but
        // plays the ordinary cue.
        Runnable cue = kind.equals("ban") ? Cues::badNews
                : kind.equals("coins") ? Cues::coinsGranted : Cues::nextReady;
        add(new Notice(fromSomebody ? line.actor_uuid : null,
                fromSomebody ? name : Component.translatable("cyrilix.notice.from").getString(),
                fromSomebody ? Hub.labelOf(line.actor_uuid) : "", says, accent,
                Kind.PLAIN, null, System.currentTimeMillis(), null, cue,
                fromSomebody ? null : InboxIcons.kindOf(kind)));
    }

    /** A drop landed: said in a card wearing its loot. */
    public static void collected(ItemStack picture, Component what) {
        // With no uuid, drops never replace each other and always queue in order of arrival.
        add(new Notice(null, "", "", what == null ? Component.empty() : what,
                0xFF5FD35F, Kind.COLLECTED, picture, System.currentTimeMillis(),
                null, Cues::collected));
    }

    /** An achievement was earned: shows its card and queues its sound. */
    public static void achieved(String id, int node, int nodes, boolean hidden,
                                String rarity, String sound) {
        if (id == null) return;
        String heading = hidden
                ? "cyrilix.notice.achievement.secret" : "cyrilix.notice.achievement";
        // Loading begins now, so the clip has a head start before the card reaches the screen,
        // where arrive waits for it.
        if (sound != null && !sound.isBlank()) MediaSounds.prepare(sound);
        // The heading key rides in the name field; the achievement text is coloured by rarity, and
        // "common" is used when none is given.
        add(new Notice(null, heading, "",
                AchievementText.nodeName(id, node, nodes, true),
                AchievementText.colour(rarity == null ? "common" : rarity),
                Kind.ACHIEVEMENT, null, System.currentTimeMillis(),
                sound == null || sound.isBlank() ? null : sound, Cues::achievement));
    }

    /** A quest was completed. */
    public static void quest(Quests.Done done) {
        if (done == null || done.id == null) return;
        String rarity = done.rarity == null ? "common" : done.rarity;
        // A missing target counts as 1 when the quest line is built.
        add(new Notice(null, "cyrilix.notice.quest", "",
                Component.literal(QuestText.line(done.id,
                        done.target == null ? 1 : done.target, done.text)),
                QuestText.colour(rarity), Kind.QUEST, null,
                System.currentTimeMillis(), null, Cues::questDone));
    }

    /** Discord was linked: the link, and the coins that came with it. */
    public static void discordLinked(int gained) {
        // Coins are grouped with US separators, so 12500 reads "12,500"; when nothing was gained
        // the line stays empty, and drawDiscord then shows the heading alone.
        Component coins = gained > 0
                ? Component.translatable("cyrilix.notice.discord_coins",
                        NumberFormat.getIntegerInstance(Locale.US).format(gained))
                : Component.empty();
        add(new Notice(null, "cyrilix.notice.discord", "", coins,
                0xFFE8C34A, Kind.DISCORD, null, System.currentTimeMillis(),
                null, Cues::discordLinked));
    }

    /** Plays the cue of a card that has just come on screen. */
    private static void arrive(Notice notice) {
        // Runs only when a card really reaches the screen, whether from add or from nextTurn, so a
        // queued card's cue waits for its turn and a card merged into one already shown plays
        // none.
        if (notice.cue() != null) notice.cue().run();
        if (notice.kind() == Kind.ACHIEVEMENT && notice.sound() != null) {
            // Only one sound can wait at a time; a later achievement arriving before the clip is
            // ready takes the slot over, and the earlier sound is not played.
            MediaSounds.prepare(notice.sound());
            soundDueUntil = System.currentTimeMillis() + SOUND_WAIT_MS;
            soundDue = notice.sound();
        }
    }

    /** Plays the waiting sound the moment its clip finishes loading. */
    private static void playDueSound(long now) {
        String due = soundDue;
        if (due == null) return;
        // A positive length is what counts as the clip being ready; until then the check runs
        // again on every frame that render draws.
        if (MediaSounds.lengthMs(due) > 0) {
            soundDue = null;
            MediaSounds.play(due, 1.0f);
        } else if (now > soundDueUntil) {
            // Example: a card arriving at t=1000 sets the deadline to 9000, and if the clip still
            // has no length at t=9001 the sound is dropped without playing.
            soundDue = null; /* missing clip, do not wait on it forever. */
        }
    }

    /** A watch request did not get through: tells why. */
    public static void watchRefused(String uuid, String name, Component why) {
        add(new Notice(uuid, name == null ? "" : name, Hub.labelOf(uuid),
                why == null ? Component.empty() : why, 0xFFE0523C,
                Kind.PLAIN, null, System.currentTimeMillis(), null, Cues::deny));
    }

    /** An invite was refused. */
    public static void inviteRefused(String uuid, String name) {
        add(new Notice(uuid, name == null ? "" : name, Hub.labelOf(uuid),
                Component.translatable("cyrilix.notice.invite_refused"), 0xFFE0523C,
                Kind.PLAIN, null, System.currentTimeMillis(), null, Cues::deny));
    }

    /** Whether the card still has time on screen or owes the glide back out. */
    private static boolean up(Notice notice, long now, boolean waiting) {
        // A card is up for its hold plus one slide: alone, a plain card lasts 8220 ms; with news
        // waiting, an invite also lasts 8220 ms instead of 30220 ms.
        return now - notice.at() < notice.life(waiting) + SLIDE_MS;
    }

    /** Shows a card now, or queues it while another is up. */
    private static void add(Notice notice) {
        long now = System.currentTimeMillis();
        synchronized (TURNS) {
            // A newer card for a person removes any of their queued cards and, if one of theirs is
            // still up, takes its place.
            if (notice.uuid() != null) { /* Same person, same slot: only the fresher line stands. */
                TURNS.removeIf(held -> notice.uuid().equals(held.uuid()));
                // The replacement keeps the old start time, so it does not slide in again and its
                // cue is not played; note that showing becomes this one card alone.
                for (Notice held : showing) if (notice.uuid().equals(held.uuid()) && up(held, now, false)) {
                    showing = List.of(new Notice(notice.uuid(), notice.name(), notice.label(),
                            notice.line(), notice.accent(), notice.kind(), notice.picture(),
                            held.at(), notice.sound(), notice.cue(), notice.section()));
                    stamp = now;
                    return;
                }
            }
            // Busy is judged with the shortened life, so a lone invite older than 8220 ms no
            // longer blocks: a card arriving at 9000 ms takes its place straight away.
            boolean busy = !TURNS.isEmpty() || showing.stream().anyMatch(held -> up(held, now, true));
            if (busy) { /* Another is up: waits its turn behind it. */
                TURNS.addLast(notice);
                // The stamp moves even though nothing new is drawn, since the queue itself
                // changed.
                stamp = now;
                return;
            }
            // The start time is reset to now, so the time a card spent being built does not eat
            // into its slide-in.
            showing = List.of(notice.now(now));
        }
        stamp = now;
        // Runs outside the lock so cues and sound loading never hold up other threads calling add.
        arrive(notice);
    }

    /** Shows the next queued card once the current one is gone. */
    private static void nextTurn(long now) {
        Notice fresh;
        synchronized (TURNS) {
            // Nothing is promoted while any shown card is still within its shortened life, so the
            // queue moves on only after the exit slide has finished.
            if (showing.stream().anyMatch(held -> up(held, now, true))) return;
            Notice waiting = TURNS.pollFirst();
            if (waiting == null) return;
            // A queued card starts its clock when it is promoted, not when it came in, so it gets
            // its full slide and hold.
            fresh = waiting.now(now);
            showing = List.of(fresh);
        }
        stamp = now;
        arrive(fresh);
    }

    /** Drops every card of a person, shown or queued. */
    public static void dismiss(String uuid) {
        if (uuid == null) return;
        synchronized (TURNS) {
            TURNS.removeIf(held -> uuid.equals(held.uuid()));
            // Showing is copied and swapped under the same lock; the stamp moves only when a shown
            // card was actually removed, not when only queued ones were.
            List<Notice> next = new ArrayList<>(showing);
            if (!next.removeIf(held -> uuid.equals(held.uuid()))) return;
            showing = List.copyOf(next);
        }
        stamp = System.currentTimeMillis();
    }

    /** A chat message came in. */
    public static void messaged(Chat.Arrival arrival) {
        // A chat arrival with a blank name is dropped; otherwise the body is shown as typed, not
        // translated.
        if (arrival == null || arrival.name().isBlank()) return;
        add(new Notice(arrival.uuid(), arrival.name(), Hub.labelOf(arrival.uuid()),
                Component.literal(arrival.body()), 0xFF5AA9F0,
                Kind.MESSAGE, null, System.currentTimeMillis(), null, Cues::nextReady));
    }

    /** Last instant the shown cards or the queue changed. */
    public static long stamp() {
        return stamp;
    }

    /** Slides the card in from above, holds it, glides it back out. */
    public static void render(GuiGraphicsExtractor graphics, int screenWidth) {
        long now = System.currentTimeMillis();
        // The sound check comes first so a ready clip plays even on frames where no card is shown.
        playDueSound(now);
        boolean waiting;
        synchronized (TURNS) {
            waiting = !TURNS.isEmpty();
        }
        // Promotion only happens while news is queued; nextTurn itself checks again under the
        // lock.
        if (waiting) nextTurn(now);
        List<Notice> held = showing;
        if (held.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Returns early, drawing nothing, when there is no Minecraft instance.
        if (minecraft == null) return;
        synchronized (TURNS) {
            // The queue is read again because nextTurn may just have emptied it, and that decides
            // whether cards age by their full life or the shortened one.
            waiting = !TURNS.isEmpty();
        }
        List<Notice> alive = new ArrayList<>(held.size());
        for (Notice notice : held) {
            if (up(notice, now, waiting)) alive.add(notice);
        }
        // Expired cards are written back only when something really left and showing has not
        // changed since it was read, so showing is not reassigned on every frame.
        if (alive.size() != held.size()) {
            synchronized (TURNS) {
                if (showing == held) showing = List.copyOf(alive);
            }
        }
        if (alive.isEmpty()) return;
        for (int row = 0; row < alive.size(); row++) {
            Notice notice = alive.get(row);
            // Rows sit 44 apart (height 40 plus a 4 gap) from 8 down, so a second card would
            // settle at 52.
            int settled = TOP + row * (HEIGHT + 4);
            int x = (screenWidth - notice.width()) / 2;
            draw(graphics, minecraft.font, notice, x, settled + offsetOf(notice, now, waiting));
        }
    }

    private static int offsetOf(Notice notice, long now, boolean waiting) {
        long age = now - notice.at();
        // During the 220 ms slide-in, age 110 gives t 0.5, ease 0.75 and travel(0.25), which is
        // -13: the card sits 13 above its settled place.
        if (age < SLIDE_MS) return travel(1f - ease(age / (float) SLIDE_MS)); /* coming in */
        // Left is the time until the card is gone; it slides out over its last 220 ms, so a plain
        // card alone at age 8110 has 110 left and also sits at -13.
        long left = notice.life(waiting) + SLIDE_MS - age;
        if (left < SLIDE_MS) return travel(1f - ease(left / (float) SLIDE_MS)); /* going away */
        return 0; /* settled */
    }

    private static int travel(float amount) {
        // The full travel is 52 (height plus top plus 4), enough to lift the card wholly above the
        // screen edge; the amount is clamped to 0..1.
        return -Math.round(SLIDE * Math.min(1f, Math.max(0f, amount)));
    }

    private static float ease(float t) {
        t = Math.min(1f, Math.max(0f, t));
        // Ease-out quadratic: fast at first and slowing into place, with t clamped so overshoot at
        // either end is flat.
        return 1f - (1f - t) * (1f - t);
    }

    private static final long HOLD_MS = 8_000L;
    private static final long INVITE_HOLD_MS = 30_000L;
    private static final long SLIDE_MS = 220L;
    private static final long MESSAGE_HOLD_MS = HOLD_MS * 7L / 4L;
    private static final int WIDTH = 190;
    private static final int WIDE = 216; /* picture cards: what was won gets room to show it off. */
    private static final int HEIGHT = 40;
    private static final int TOP = 8;
    private static final int SLIDE = HEIGHT + TOP + 4;
    private static final int PAD = 6;
    private static final int FACE = 24;
    private static final int PICTURE = 32; /* an item drawn at twice its size. */
    private static final int RADIUS = 6;

    private static void draw(GuiGraphicsExtractor graphics, Font font, Notice notice, int x, int y) {
        int width = notice.width();
        // Every card gets the same dark rounded body and an outline in its accent at alpha 0xAA;
        // the picture kinds then draw their own layout and return.
        Theme.roundedBox(graphics, x, y, width, HEIGHT, RADIUS, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, x, y, width, HEIGHT, RADIUS, Theme.withAlpha(notice.accent(), 0xAA));
        if (notice.kind() == Kind.COLLECTED) {
            drawCollected(graphics, font, notice, x, y, width);
            return;
        }
        if (notice.kind() == Kind.ACHIEVEMENT) {
            drawAchieved(graphics, font, notice, x, y, width);
            return;
        }
        if (notice.kind() == Kind.QUEST) {
            drawQuest(graphics, font, notice, x, y, width);
            return;
        }
        if (notice.kind() == Kind.DISCORD) {
            drawDiscord(graphics, font, notice, x, y, width);
            return;
        }
        // Face cards: the head or glyph box starts 9 in and sits centred, 8 down for a 24 box in a
        // 40 card.
        int faceX = x + PAD + 3;
        int faceY = y + (HEIGHT - FACE) / 2;
        // A card has a face only when it carries a uuid; an inbox card with a sender but no uuid
        // ends up here with no section, so it shows an empty tinted box.
        if (notice.uuid() != null) {
            PlayerHead.draw(graphics, notice.name(), notice.uuid(), faceX, faceY, FACE);
            Theme.roundedBoxOutline(graphics, faceX - 1, faceY - 1, FACE + 2, FACE + 2, 2,
                    Theme.withAlpha(notice.accent(), 0x88));
        } else { /* No face to show, so a glyph carries the slot's colour instead. */
            Theme.roundedBox(graphics, faceX, faceY, FACE, FACE, 3, Theme.withAlpha(notice.accent(), 0x33));
            Theme.roundedBoxOutline(graphics, faceX, faceY, FACE, FACE, 3, Theme.withAlpha(notice.accent(), 0x88));
            if (notice.section() != null) {
                InboxIcons.icon(graphics, notice.section(), faceX + FACE / 2, faceY + FACE / 2, notice.accent());
            }
        }
        // For a 190 wide card the text starts 39 in and gets 145 of room before the right pad.
        int textX = faceX + FACE + PAD;
        int room = x + width - PAD - textX;
        // A stored label id wins; otherwise the label is looked up from the name.
        NameLabel label = notice.label() != null && !notice.label().isBlank()
                ? NameLabel.byId(notice.label()) : NameLabel.of(notice.name());
        // With a line height of 9 the name sits at y + 11 and the line below at y + 22.
        int nameY = y + HEIGHT / 2 - font.lineHeight; /* Name above the middle, the line below it. */
        NameLabel.drawLeft(graphics, font, label, notice.name(), textX, nameY, 0xFFF2F2F2);
        drawCut(graphics, font, notice.line(), textX, nameY + font.lineHeight + 2, room, 0xFFAAAAAA);
    }

    /** The drop card: the item, and its name in the accent colour. */
    private static void drawCollected(GuiGraphicsExtractor graphics, Font font, Notice notice, int x, int y, int width) {
        int boxX = x + PAD;
        // The 32 box sits 4 down in a 40 card; the 16 item drawn at twice the scale fills it.
        int boxY = y + (HEIGHT - PICTURE) / 2;
        ItemStack picture = notice.picture();
        if (picture != null && !picture.isEmpty()) { /* Drawn at twice the item size. */
            Matrix3x2fStack pose = graphics.pose();
            // The push and pop keep the scale and move to this item alone, so later drawing is not
            // scaled.
            pose.pushMatrix();
            pose.translate(boxX, boxY);
            pose.scale(2f, 2f);
            graphics.item(picture, 0, 0);
            pose.popMatrix();
        }
        // On a 216 wide card the text starts 44 in, leaving 166 of room.
        int textX = boxX + PICTURE + PAD;
        int room = x + width - PAD - textX;
        int headY = y + HEIGHT / 2 - font.lineHeight;
        graphics.text(font, Component.translatable("cyrilix.notice.collected"), textX, headY, 0xFFF2F2F2, true);
        drawCut(graphics, font, notice.line(), textX, headY + font.lineHeight + 2, room,
                Theme.withAlpha(notice.accent(), 0xFF));
    }

    /** The achievement card: a trophy, and the rarity-coloured name. */
    private static void drawAchieved(GuiGraphicsExtractor graphics, Font font, Notice notice, int x, int y, int width) {
        int boxX = x + PAD;
        int size = AchievementText.TROPHY_SIZE;
        // The 26 trophy is centred in the 32 picture slot: 3 in from the slot and 7 down.
        int iconX = boxX + (PICTURE - size) / 2;
        int iconY = y + (HEIGHT - size) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, AchievementText.TROPHY, iconX, iconY,
                0f, 0f, size, size, size, size, 0xFFFFFFFF);
        int textX = boxX + PICTURE + PAD;
        int room = x + width - PAD - textX;
        int headY = y + HEIGHT / 2 - font.lineHeight;
        // The heading key carried in name is translated here, and so is the secret variant for
        // hidden achievements.
        graphics.text(font, Component.translatable(notice.name()), textX, headY, 0xFFF2F2F2, true);
        /* A long name scrolls instead of being cut. */
        Marquee.drawSpotify(graphics, font, notice.line(), textX,
                headY + font.lineHeight + 2, room, Theme.withAlpha(notice.accent(), 0xFF));
    }

    /** The quest card: the quest icon, and its line in the rarity colour. */
    private static void drawQuest(GuiGraphicsExtractor graphics, Font font, Notice notice, int x, int y, int width) {
        int boxX = x + PAD;
        VanillaIcon.draw(graphics, VanillaIcon.Kind.QUEST,
                boxX + PICTURE / 2, y + HEIGHT / 2, PICTURE);
        int textX = boxX + PICTURE + PAD;
        int room = x + width - PAD - textX;
        int headY = y + HEIGHT / 2 - font.lineHeight;
        graphics.text(font, Component.translatable(notice.name()), textX, headY, 0xFFF2F2F2, true);
        drawCut(graphics, font, notice.line(), textX, headY + font.lineHeight + 2, room,
                Theme.withAlpha(notice.accent(), 0xFF));
    }

    /** The Discord card: its mark, the heading, and any coins gained below. */
    private static void drawDiscord(GuiGraphicsExtractor graphics, Font font, Notice notice, int x, int y, int width) {
        int boxX = x + PAD;
        VanillaIcon.draw(graphics, VanillaIcon.Kind.DISCORD, boxX + PICTURE / 2, y + HEIGHT / 2, PICTURE);
        int textX = boxX + PICTURE + PAD;
        // An empty line means no coins were gained, and the heading is then centred alone: y + 15
        // for a line height of 9.
        boolean paid = !notice.line().getString().isEmpty();
        int headY = paid ? y + HEIGHT / 2 - font.lineHeight : y + (HEIGHT - font.lineHeight) / 2;
        graphics.text(font, Component.translatable(notice.name()), textX, headY, 0xFFF2F2F2, true);
        if (!paid) return; /* No coins came with it, no second line to fill. */
        int lineY = headY + font.lineHeight + 2;
        // A 16 coin icon is centred 8 in from the text start, and the amount starts 18 in, so the
        // room shrinks by the same 18.
        VanillaIcon.draw(graphics, VanillaIcon.Kind.COIN, textX + 8, lineY + 3, 16);
        drawCut(graphics, font, notice.line(), textX + 18, lineY, x + width - PAD - textX - 18,
                Theme.withAlpha(notice.accent(), 0xFF));
    }

    /** Ellipsised short of the room, so a name never runs off the card. */
    private static void drawCut(GuiGraphicsExtractor graphics, Font font, Component line, int x, int y, int room, int colour) {
        String text = line.getString();
        // Text that fits is drawn as the original component; only text too long is rebuilt as a
        // literal.
        if (font.width(text) <= room) {
            graphics.text(font, line, x, y, colour, true);
            return;
        }
        // Trims one character at a time until the text with "..." fits, but never below one
        // character, so in a very narrow room the result can still overflow.
        while (text.length() > 1 && font.width(text + "...") > room) {
            text = text.substring(0, text.length() - 1);
        }
        graphics.text(font, Component.literal(text + "..."), x, y, colour, true);
    }
}
