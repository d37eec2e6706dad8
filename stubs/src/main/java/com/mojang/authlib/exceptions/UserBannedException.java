// Stand-in for authlib's UserBannedException: only what the mod calls.
package com.mojang.authlib.exceptions;

public class UserBannedException extends AuthenticationException {
    public UserBannedException(String message) {
        super(message);
    }
}
