// Stand-in for authlib's AuthenticationException: only what the mod calls.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
