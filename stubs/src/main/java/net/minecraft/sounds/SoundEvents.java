// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Sounds are built straight from ids in the default namespace and never registered, unlike the
 * game, where this class registers each sound in the sound-event registry; the held references are
 * bare holders that no registry owns.
 */
public final class SoundEvents {
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final SoundEvent ENDER_DRAGON_GROWL = of("entity.ender_dragon.growl");
    public static final SoundEvent UI_TOAST_IN = of("ui.toast.in");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent BREEZE_SHOOT = of("entity.breeze.shoot");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent IRON_GOLEM_REPAIR = of("entity.iron_golem.repair");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = of("item.mace.smash_ground_heavy");
    public static final SoundEvent VILLAGER_WORK_CARTOGRAPHER = of("entity.villager.work_cartographer");
    public static final SoundEvent WIND_CHARGE_THROW = of("entity.wind_charge.throw");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = held("ui.button.click");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = held("block.note_block.bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = held("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = held("block.note_block.bit");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = held("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_DIDGERIDOO = held("block.note_block.didgeridoo");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = held("block.note_block.hat");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_IRON_XYLOPHONE = held("block.note_block.iron_xylophone");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = held("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_XYLOPHONE = held("block.note_block.xylophone");

    private SoundEvents() {}

    private static SoundEvent of(String name) { return new SoundEvent(Identifier.withDefaultNamespace(name)); }

    private static Holder.Reference<SoundEvent> held(String name) {
        SoundEvent sound = of(name);
        return new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("sound_event"), sound.location()), sound);
    }
}
