// Stand-in for Minecraft's net.minecraft.network.protocol.game.GamePacketTypes: the clientbound play packet kinds the mod names.
// CLIENTBOUND lists them in table order (the stand-in's own order, after the common kinds).
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Builds one clientbound play PacketType per name, the same way Minecraft's createClientbound
 * does. Minecraft's class also declares serverbound kinds and a bundle delimiter kind, which this
 * stub omits. Minecraft keeps no list of the kinds, so CLIENTBOUND and the add step in play exist
 * only in this stub.
 */
public final class GamePacketTypes {
    /**
     * play fills this list in declaration order, so it must be declared above every constant. Java
     * runs static initializers top to bottom, and a list declared later would still be null when
     * the first play call adds to it. This order is not Minecraft's wire numbering, which comes
     * from the order in which its game protocol registers packets.
     */
    static final List<PacketType<?>> CLIENTBOUND = new ArrayList<>();
    public static final PacketType<ClientboundAddEntityPacket> CLIENTBOUND_ADD_ENTITY = play("add_entity");
    public static final PacketType<ClientboundBlockDestructionPacket> CLIENTBOUND_BLOCK_DESTRUCTION = play("block_destruction");
    /**
     * Minecraft pairs this kind with a CLIENTBOUND_BUNDLE_DELIMITER kind, which the stub does not
     * declare.
     */
    public static final PacketType<ClientboundBundlePacket> CLIENTBOUND_BUNDLE = play("bundle");
    public static final PacketType<ClientboundContainerClosePacket> CLIENTBOUND_CONTAINER_CLOSE = play("container_close");
    public static final PacketType<ClientboundContainerSetContentPacket> CLIENTBOUND_CONTAINER_SET_CONTENT = play("container_set_content");
    public static final PacketType<ClientboundContainerSetDataPacket> CLIENTBOUND_CONTAINER_SET_DATA = play("container_set_data");
    public static final PacketType<ClientboundContainerSetSlotPacket> CLIENTBOUND_CONTAINER_SET_SLOT = play("container_set_slot");
    public static final PacketType<ClientboundCooldownPacket> CLIENTBOUND_COOLDOWN = play("cooldown");
    public static final PacketType<ClientboundEntityPositionSyncPacket> CLIENTBOUND_ENTITY_POSITION_SYNC = play("entity_position_sync");
    public static final PacketType<ClientboundExplodePacket> CLIENTBOUND_EXPLODE = play("explode");
    public static final PacketType<ClientboundGameEventPacket> CLIENTBOUND_GAME_EVENT = play("game_event");
    public static final PacketType<ClientboundLoginPacket> CLIENTBOUND_LOGIN = play("login");
    public static final PacketType<ClientboundMapItemDataPacket> CLIENTBOUND_MAP_ITEM_DATA = play("map_item_data");
    public static final PacketType<ClientboundMerchantOffersPacket> CLIENTBOUND_MERCHANT_OFFERS = play("merchant_offers");
    public static final PacketType<ClientboundMountScreenOpenPacket> CLIENTBOUND_MOUNT_SCREEN_OPEN = play("mount_screen_open");
    public static final PacketType<ClientboundOpenScreenPacket> CLIENTBOUND_OPEN_SCREEN = play("open_screen");
    public static final PacketType<ClientboundPlaceGhostRecipePacket> CLIENTBOUND_PLACE_GHOST_RECIPE = play("place_ghost_recipe");
    public static final PacketType<ClientboundPlayerCombatKillPacket> CLIENTBOUND_PLAYER_COMBAT_KILL = play("player_combat_kill");
    public static final PacketType<ClientboundPlayerPositionPacket> CLIENTBOUND_PLAYER_POSITION = play("player_position");
    public static final PacketType<ClientboundRecipeBookAddPacket> CLIENTBOUND_RECIPE_BOOK_ADD = play("recipe_book_add");
    public static final PacketType<ClientboundRecipeBookRemovePacket> CLIENTBOUND_RECIPE_BOOK_REMOVE = play("recipe_book_remove");
    public static final PacketType<ClientboundRemoveEntitiesPacket> CLIENTBOUND_REMOVE_ENTITIES = play("remove_entities");
    public static final PacketType<ClientboundRemoveMobEffectPacket> CLIENTBOUND_REMOVE_MOB_EFFECT = play("remove_mob_effect");
    public static final PacketType<ClientboundRespawnPacket> CLIENTBOUND_RESPAWN = play("respawn");
    public static final PacketType<ClientboundSetCursorItemPacket> CLIENTBOUND_SET_CURSOR_ITEM = play("set_cursor_item");
    public static final PacketType<ClientboundSetEntityDataPacket> CLIENTBOUND_SET_ENTITY_DATA = play("set_entity_data");
    public static final PacketType<ClientboundSetExperiencePacket> CLIENTBOUND_SET_EXPERIENCE = play("set_experience");
    public static final PacketType<ClientboundSetHealthPacket> CLIENTBOUND_SET_HEALTH = play("set_health");
    public static final PacketType<ClientboundSetHeldSlotPacket> CLIENTBOUND_SET_HELD_SLOT = play("set_held_slot");
    public static final PacketType<ClientboundSetPassengersPacket> CLIENTBOUND_SET_PASSENGERS = play("set_passengers");
    public static final PacketType<ClientboundSetPlayerInventoryPacket> CLIENTBOUND_SET_PLAYER_INVENTORY = play("set_player_inventory");
    public static final PacketType<ClientboundSwingAnimationPacket> CLIENTBOUND_SWING_ANIMATION = play("swing_animation");
    public static final PacketType<ClientboundSystemChatPacket> CLIENTBOUND_SYSTEM_CHAT = play("system_chat");
    public static final PacketType<ClientboundUpdateMobEffectPacket> CLIENTBOUND_UPDATE_MOB_EFFECT = play("update_mob_effect");
    /**
     * Each of these is typed PacketType<?> here, whereas Minecraft gives every kind its own packet
     * class as the type argument.
     */
    public static final PacketType<?> CLIENTBOUND_ADD_TRANSIENT_BLOCK = play("add_transient_block"),
            CLIENTBOUND_ANIMATE = play("animate"),
            CLIENTBOUND_AWARD_STATS = play("award_stats"),
            CLIENTBOUND_BLOCK_CHANGED_ACK = play("block_changed_ack"),
            CLIENTBOUND_BLOCK_ENTITY_DATA = play("block_entity_data"),
            CLIENTBOUND_BLOCK_EVENT = play("block_event"),
            CLIENTBOUND_BLOCK_UPDATE = play("block_update"),
            CLIENTBOUND_BOSS_EVENT = play("boss_event"),
            CLIENTBOUND_CHANGE_DIFFICULTY = play("change_difficulty"),
            CLIENTBOUND_CHUNKS_BIOMES = play("chunks_biomes"),
            CLIENTBOUND_CHUNK_BATCH_FINISHED = play("chunk_batch_finished"),
            CLIENTBOUND_CHUNK_BATCH_START = play("chunk_batch_start"),
            CLIENTBOUND_CLEAR_TITLES = play("clear_titles"),
            CLIENTBOUND_COMMANDS = play("commands"),
            CLIENTBOUND_COMMAND_SUGGESTIONS = play("command_suggestions"),
            CLIENTBOUND_CUSTOM_CHAT_COMPLETIONS = play("custom_chat_completions"),
            CLIENTBOUND_DAMAGE_EVENT = play("damage_event"),
            CLIENTBOUND_DEBUG_BLOCK_VALUE = play("debug_block_value"),
            CLIENTBOUND_DEBUG_CHUNK_VALUE = play("debug_chunk_value"),
            CLIENTBOUND_DEBUG_ENTITY_VALUE = play("debug_entity_value"),
            CLIENTBOUND_DEBUG_EVENT = play("debug_event"),
            CLIENTBOUND_DEBUG_SAMPLE = play("debug_sample"),
            CLIENTBOUND_ENTITY_EVENT = play("entity_event"),
            CLIENTBOUND_FORGET_LEVEL_CHUNK = play("forget_level_chunk"),
            CLIENTBOUND_GAME_RULE_VALUES = play("game_rule_values"),
            CLIENTBOUND_GAME_TEST_HIGHLIGHT_POS = play("game_test_highlight_pos"),
            CLIENTBOUND_HURT_ANIMATION = play("hurt_animation"),
            CLIENTBOUND_INITIALIZE_BORDER = play("initialize_border"),
            CLIENTBOUND_LEVEL_CHUNK_WITH_LIGHT = play("level_chunk_with_light"),
            CLIENTBOUND_LEVEL_EVENT = play("level_event"),
            CLIENTBOUND_LEVEL_PARTICLES = play("level_particles"),
            CLIENTBOUND_LIGHT_UPDATE = play("light_update"),
            CLIENTBOUND_LOW_DISK_SPACE_WARNING = play("low_disk_space_warning"),
            CLIENTBOUND_MOVE_ENTITY_POS = play("move_entity_pos"),
            CLIENTBOUND_MOVE_ENTITY_POS_ROT = play("move_entity_pos_rot"),
            CLIENTBOUND_MOVE_ENTITY_ROT = play("move_entity_rot"),
            CLIENTBOUND_MOVE_MINECART_ALONG_TRACK = play("move_minecart_along_track"),
            CLIENTBOUND_MOVE_VEHICLE = play("move_vehicle"),
            CLIENTBOUND_OPEN_BOOK = play("open_book"),
            CLIENTBOUND_OPEN_SIGN_EDITOR = play("open_sign_editor"),
            CLIENTBOUND_PLAYER_ABILITIES = play("player_abilities"),
            CLIENTBOUND_PLAYER_COMBAT_END = play("player_combat_end"),
            CLIENTBOUND_PLAYER_COMBAT_ENTER = play("player_combat_enter"),
            CLIENTBOUND_PLAYER_INFO_REMOVE = play("player_info_remove"),
            CLIENTBOUND_PLAYER_INFO_UPDATE = play("player_info_update"),
            CLIENTBOUND_PLAYER_LOOK_AT = play("player_look_at"),
            CLIENTBOUND_PLAYER_ROTATION = play("player_rotation"),
            CLIENTBOUND_PROJECTILE_POWER = play("projectile_power"),
            CLIENTBOUND_RECIPE_BOOK_SETTINGS = play("recipe_book_settings"),
            CLIENTBOUND_RESET_SCORE = play("reset_score"),
            CLIENTBOUND_ROTATE_HEAD = play("rotate_head"),
            CLIENTBOUND_SECTION_BLOCKS_UPDATE = play("section_blocks_update"),
            CLIENTBOUND_SET_ACTION_BAR_TEXT = play("set_action_bar_text"),
            CLIENTBOUND_SET_BORDER_CENTER = play("set_border_center"),
            CLIENTBOUND_SET_BORDER_LERP_SIZE = play("set_border_lerp_size"),
            CLIENTBOUND_SET_BORDER_SIZE = play("set_border_size"),
            CLIENTBOUND_SET_BORDER_WARNING_DELAY = play("set_border_warning_delay"),
            CLIENTBOUND_SET_BORDER_WARNING_DISTANCE = play("set_border_warning_distance"),
            CLIENTBOUND_SET_CAMERA = play("set_camera"),
            CLIENTBOUND_SET_CHUNK_CACHE_CENTER = play("set_chunk_cache_center"),
            CLIENTBOUND_SET_CHUNK_CACHE_RADIUS = play("set_chunk_cache_radius"),
            CLIENTBOUND_SET_DEFAULT_SPAWN_POSITION = play("set_default_spawn_position"),
            CLIENTBOUND_SET_DISPLAY_OBJECTIVE = play("set_display_objective"),
            CLIENTBOUND_SET_ENTITY_LINK = play("set_entity_link"),
            CLIENTBOUND_SET_ENTITY_MOTION = play("set_entity_motion"),
            CLIENTBOUND_SET_EQUIPMENT = play("set_equipment"),
            CLIENTBOUND_SET_OBJECTIVE = play("set_objective"),
            CLIENTBOUND_SET_PLAYER_TEAM = play("set_player_team"),
            CLIENTBOUND_SET_SCORE = play("set_score"),
            CLIENTBOUND_SET_SIMULATION_DISTANCE = play("set_simulation_distance"),
            CLIENTBOUND_SET_SUBTITLE_TEXT = play("set_subtitle_text"),
            CLIENTBOUND_SET_TIME = play("set_time"),
            CLIENTBOUND_SET_TITLES_ANIMATION = play("set_titles_animation"),
            CLIENTBOUND_SET_TITLE_TEXT = play("set_title_text"),
            CLIENTBOUND_SOUND = play("sound"),
            CLIENTBOUND_SOUND_ENTITY = play("sound_entity"),
            CLIENTBOUND_START_CONFIGURATION = play("start_configuration"),
            CLIENTBOUND_STOP_SOUND = play("stop_sound"),
            CLIENTBOUND_TAB_LIST = play("tab_list"),
            CLIENTBOUND_TAG_QUERY = play("tag_query"),
            CLIENTBOUND_TAKE_ITEM_ENTITY = play("take_item_entity"),
            CLIENTBOUND_TELEPORT_ENTITY = play("teleport_entity"),
            CLIENTBOUND_TEST_INSTANCE_BLOCK_STATUS = play("test_instance_block_status"),
            CLIENTBOUND_TICKING_STATE = play("ticking_state"),
            CLIENTBOUND_TICKING_STEP = play("ticking_step"),
            CLIENTBOUND_UPDATE_ADVANCEMENTS = play("update_advancements"),
            CLIENTBOUND_UPDATE_ATTRIBUTES = play("update_attributes"),
            CLIENTBOUND_UPDATE_RECIPES = play("update_recipes"),
            CLIENTBOUND_WAYPOINT = play("waypoint");

    private static <T extends Packet<?>> PacketType<T> play(String name) {
        // The flow and default-namespace name match Minecraft's construction. The list add on the
        // next line is this stub's own step.
        PacketType<T> type = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace(name));
        CLIENTBOUND.add(type);
        return type;
    }
}
