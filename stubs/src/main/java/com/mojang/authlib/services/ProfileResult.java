// Stand-in for authlib's ProfileResult (at the package the mod imports): a fetched profile.
package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {}
