// Stand-in for Minecraft's net.minecraft.client.ClientRecipeBook: the recipes the player knows and, per book type,
// whether the book is open and shows only what can be crafted.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.world.inventory.RecipeBookType;

public class ClientRecipeBook {
    private final Set<RecipeBookType> open = EnumSet.noneOf(RecipeBookType.class);
    private final Set<RecipeBookType> filtering = EnumSet.noneOf(RecipeBookType.class);
    private final List<RecipeCollection> collections = new ArrayList<>();

    public List<RecipeCollection> getCollections() { return collections; }

    public boolean isOpen(RecipeBookType type) { return open.contains(type); }
    public void setOpen(RecipeBookType type, boolean on) { if (on) open.add(type); else open.remove(type); }
    public boolean isFiltering(RecipeBookType type) { return filtering.contains(type); }
    public void setFiltering(RecipeBookType type, boolean on) { if (on) filtering.add(type); else filtering.remove(type); }
}
