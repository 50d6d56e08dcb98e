package com.fenmera.elocker.console.core.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads certificates and keys from PEM text, and packs a certificate with its key into the key
 * store that AWSIotMqttClient takes.
 */
public class KeyUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyUtil.class);

	public static class KeyStorePasswordPair {
		public KeyStore keyStore;
		public String keyPassword;

		public KeyStorePasswordPair(KeyStore keyStore, String keyPassword) {
			this.keyStore = keyStore;
			this.keyPassword = keyPassword;
		}
	}

	/**
	 * Returns null when the text is not an X.509 certificate.
	 */
	public static Certificate loadCertificateFromContent(String content) {
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(content.getBytes(StandardCharsets.US_ASCII)));
		} catch (GeneralSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reads a PKCS#8 private key; a null algorithm means RSA. Returns null when the text is no such key.
	 */
	public static PrivateKey loadPrivateKeyFromContent(String content, String algorithm) {
		try {
			return KeyFactory.getInstance(null == algorithm ? "RSA" : algorithm).generatePrivate(new PKCS8EncodedKeySpec(decodePem(content)));
		} catch (GeneralSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reads an X.509 RSA public key. Returns null when the text is no such key.
	 */
	public static PublicKey loadPublicKeyFromContent(String content) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodePem(content)));
		} catch (GeneralSecurityException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The key store holds the certificate and key under one alias, protected by a random password.
	 */
	public static KeyStorePasswordPair getKeyStorePasswordPair(Certificate certificate, PrivateKey privateKey) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null);
			String keyPassword = new BigInteger(128, new SecureRandom()).toString(32);
			keyStore.setKeyEntry("alias", privateKey, keyPassword.toCharArray(), new Certificate[]{certificate});
			return new KeyStorePasswordPair(keyStore, keyPassword);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	private static byte[] decodePem(String content) {
		return Base64.getMimeDecoder().decode(content.replaceAll("-----[A-Z ]+-----", ""));
	}
}
