// Stand-in for authlib's com.mojang.authlib.properties.PropertyMap: properties by name, backed by a multimap.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.Collection;

public final class PropertyMap {
    public static final PropertyMap EMPTY = new PropertyMap(ImmutableMultimap.of());
    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}
