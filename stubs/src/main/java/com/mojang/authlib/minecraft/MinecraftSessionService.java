// Stand-in for authlib's MinecraftSessionService: joinServer accepts any signed-in user with a token.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.InvalidCredentialsException;
import java.util.UUID;

public class MinecraftSessionService {
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
        if (profileId == null || accessToken == null || accessToken.isBlank() || serverId == null) {
            throw new InvalidCredentialsException("Invalid session");
        }
    }
}
