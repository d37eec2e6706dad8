// Stand-in for authlib's InsufficientPrivilegesException: only what the mod calls.
package com.mojang.authlib.exceptions;

public class InsufficientPrivilegesException extends AuthenticationException {
    public InsufficientPrivilegesException(String message) {
        super(message);
    }
}
