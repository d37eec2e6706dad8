// Stand-in for authlib's ForcedUsernameChangeException: only what the mod calls.
package com.mojang.authlib.exceptions;

public class ForcedUsernameChangeException extends AuthenticationException {
    public ForcedUsernameChangeException(String message) {
        super(message);
    }
}
