// Stand-in for Minecraft's net.minecraft.client.gui.Hud: the in-game overlay's hidden flag (F1) and its chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;

    public boolean isHidden() { return hidden; }

    public void toggle() { hidden = !hidden; }

    public ChatComponent getChat() { return chat; }

    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        // An effect with no registry key gives mob_effect/empty here; Minecraft gives the
        // missing-texture sprite.
        Identifier id = effect.unwrapKey().map(k -> k.identifier()).orElse(Identifier.withDefaultNamespace("empty"));
        return Identifier.fromNamespaceAndPath(id.namespace(), "mob_effect/" + id.path());
    }
}
