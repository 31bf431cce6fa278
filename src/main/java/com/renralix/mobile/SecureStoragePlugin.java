/*
 * Encrypts the app's stored text with AES-GCM under one key that the AndroidKeyStore makes on
 * first use and keeps. The 12-byte IV that each encryption draws is stored ahead of the
 * ciphertext, so decrypt needs nothing but the bytes.
 */
package com.renralix.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStoragePlugin {
  private static final String KEY_STORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "secure-storage-aes-gcm";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * decrypt reads exactly this many bytes as the IV, so it must match the length that encrypt gets
   * from getIV.
   */
  private static final int IV_BYTES = 12;
  /**
   * A 128-bit tag adds 16 bytes. Example: "hi" is stored as 12 + 2 + 16 = 30 bytes.
   */
  private static final int TAG_BITS = 128;

  private SecureStoragePlugin() {}

  static byte[] encrypt(String text)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // Initializing without parameters lets the cipher draw a new IV for each encryption, and getIV
    // reads it back so it can be stored.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = cipher.getIV();
    byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    // The layout is the IV first, then the ciphertext with its tag, as doFinal returns them
    // together.
    return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
  }

  static String decrypt(byte[] data)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The IV is read from the first IV_BYTES of data. Altered bytes or a different key fail the
    // tag check, and doFinal throws.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
    return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
  }

  /**
   * It is synchronized so that two first calls cannot both find no entry and each generate a key
   * under the alias.
   */
  private static synchronized SecretKey key()
    throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableEntryException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
    // A KeyStore must be loaded before it is read; AndroidKeyStore takes a null parameter.
    keyStore.load(null);
    KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
    // When there is no entry, or the entry is not a secret key, a new key is generated.
    if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
    // The spec allows only what TRANSFORMATION uses, GCM without padding, for both encryption and
    // decryption.
    generator.init(
      new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build()
    );
    // The generated key is kept in AndroidKeyStore under the alias, so later calls find it.
    return generator.generateKey();
  }
}
