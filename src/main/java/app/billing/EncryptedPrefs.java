/*
 * Encrypts each string value on put and decrypts it on read. Each call fetches the Keystore key
 * through secretKey and builds a fresh Cipher, so instances carry no cipher state. Failures never
 * throw to callers: put reports false and decrypt returns an empty string. Two instances over the
 * same file and alias read each other's values.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A SharedPreferences file whose values are AES-GCM encrypted with a 256-bit key kept in the
 * Android Keystore under keyAlias, created on first use. Each value is stored as Base64 of the
 * 12-byte IV followed by the ciphertext and its 128-bit tag, and the preference key is bound as
 * additional data, so a value copied under another key does not decrypt. The same class carries
 * installation credentials (see FreeInstallation): then alias is the installation id and prefs the
 * token; a plain store has alias = keyAlias and prefs = null.
 */
public final class EncryptedPrefs {
    /**
     * Static, so key creation is serialised across every instance and alias.
     */
    private static final Object KEY_LOCK = new Object();
    public final String alias;
    public final Object prefs;
    /**
     * The plain preferences file that holds the Base64 text.
     */
    private final SharedPreferences store;
    private final String keyAlias;

    public EncryptedPrefs(Context context, String prefsName, String keyAlias) {
        this(context, prefsName, keyAlias, keyAlias, null);
    }

    // Used by FreeInstallation to return the store together with the installation credentials.
    EncryptedPrefs(Context context, String prefsName, String keyAlias, String alias, Object prefs) {
        this.store = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.keyAlias = keyAlias;
        this.alias = alias;
        this.prefs = prefs;
    }

    /**
     * Returns the commit() result; false too when encryption fails, leaving the old value in place.
     */
    public final boolean put(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is left to the cipher: the Keystore refuses caller-chosen IVs for encryption.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            // The preference key is fed as associated data before the plaintext, because GCM
            // requires AAD to come before the data.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // The stored layout depends on a 12-byte IV; any other length is refused rather than
            // saved in a form decrypt cannot split.
            if (iv == null || iv.length != 12) return false;
            // Example: a 5-byte text seals to 21 bytes (5 plus the 16-byte tag), so 33 bytes are
            // stored as 44 Base64 characters.
            byte[] stored = ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array();
            return store.edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns "" when the key is absent or its value cannot be read back (tampered, moved from
     * another key, wrong or lost key, any exception), so callers see no difference between them.
     */
    public final String decrypt(String key) {
        try {
            String encoded = store.getString(key, null);
            if (encoded == null) return "";
            byte[] stored = Base64.decode(encoded, Base64.NO_WRAP);
            // 12 bytes of IV plus at least the 16-byte tag.
            if (stored.length < 28) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 stored bytes, and the tag length is fixed at 128
            // bits.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, stored, 0, 12));
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag before returning any plaintext, so a changed byte, another
            // key's AAD or a different key throws and yields an empty string.
            return new String(cipher.doFinal(stored, 12, stored.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // Loads the key, generating it under the lock the first time so two threads make only one.
    private SecretKey secretKey() throws Exception {
        synchronized (KEY_LOCK) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // read.
            keyStore.load(null);
            Key key = keyStore.getKey(keyAlias, null);
            if (key instanceof SecretKey) return (SecretKey) key;
            // A missing key is generated fresh, so values sealed under a lost key stay unreadable
            // and read as empty.
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }
    }
}
