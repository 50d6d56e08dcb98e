/*
 * Holds a private and a public key. The setters take them as text and parse them with KeyUtil, so
 * the getters return java.security key objects.
 */
package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.util.KeyUtil;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * @Project: elocker
 * @Description: Key pair
 */
public class KeyPair {

    private PrivateKey privateKey;

    private PublicKey publicKey;

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        // Parsing happens at set time, so the stored key is already converted when read. What
        // malformed content produces depends on KeyUtil.
        this.privateKey = KeyUtil.loadPrivateKeyFromContent(privateKey, null);
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = KeyUtil.loadPublicKeyFromContent(publicKey);
    }

}
