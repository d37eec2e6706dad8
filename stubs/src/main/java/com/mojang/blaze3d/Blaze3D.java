// Stand-in for blaze3d's com.mojang.blaze3d.Blaze3D: opening a link records it and prints it (no browser here).
package com.mojang.blaze3d;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Blaze3D {
    public static final List<URI> OPENED = new CopyOnWriteArrayList<>();

    private Blaze3D() {}

    public static void openUri(URI uri) {
        OPENED.add(uri);
        System.out.println("[open] " + uri);
    }
}
