package com.mivalor.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes "user:password" credentials for a Basic authorization header.
 */
public final class CredentialEncoder {

    private static final CredentialEncoder instance = new CredentialEncoder();

    private CredentialEncoder() {
    }

    public static CredentialEncoder getInstance() {
        return instance;
    }

    public String encode(String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
