// Stand-in for authlib's MinecraftSessionService: joinServer accepts any signed-in user with a token.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.InvalidCredentialsException;
import com.mojang.authlib.services.ProfileResult;
import java.util.UUID;

public class MinecraftSessionService {
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
        if (profileId == null || accessToken == null || accessToken.isBlank() || serverId == null) {
            throw new InvalidCredentialsException("Invalid session");
        }
    }

    // No profile server here: no profile can be fetched, as for an unknown id on the host.
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        return null;
    }
}
