/*
 * Persists a username and a SHA-256 password hash in two places under the current user. An
 * encrypted file in the home directory holds "username:hash", and the Preferences node for this
 * package holds the username unencrypted next to the encrypted hash. Loading prefers the file and
 * falls back to Preferences. hasStoredCredentials, getStoredUsername and loadIntoGenerator all go
 * through loadCredentials, so each one re-reads and decrypts storage. encrypt and decrypt rebuild
 * the same derived AES key on every call, so both must stay in step for stored data to remain
 * readable; save, load and delete report failure as false or null instead of throwing.
 */
package com.rentarix.browser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Spike Credentials Storage
 * 
 * Stores the RentaRix username and password hash.
 * Credentials are stored in an encrypted file that persists across sessions.
 */
public class SpikeCredentials {
    
    /**
     * The name is resolved against the user.home system property, so each OS user has one file,
     * and every save overwrites it.
     */
    private static final String CREDENTIALS_FILE = ".rentarix_spike";
    /**
     * Serves as both the PBKDF2 password and the salt in encrypt and decrypt; changing it makes
     * anything already stored undecryptable, which loadCredentials reports as null.
     */
    private static final String ENCRYPTION_KEY = "STORAGE_KEY_PLACEHOLDER";
    
    /**
     * Save credentials, storing only the password hash.
     */
    public static boolean saveCredentials(String username, String password) {
        try {
            // Hashing happens before anything is written, so only the hash goes into the record.
            String passwordHash = SpikeGenerator.hashPassword(password);
            // loadCredentials later splits this record at its first colon into username and hash.
            String credentials = username + ":" + passwordHash;
            
            String encrypted = encrypt(credentials);
            
            // Save to file
            String userHome = System.getProperty("user.home");
            Path filePath = Paths.get(userHome, CREDENTIALS_FILE);
            // Files.write with no options creates or truncates, so a new save replaces the earlier
            // record. The file is written before Preferences, so a Preferences failure returns
            // false with the file already updated.
            Files.write(filePath, encrypted.getBytes(StandardCharsets.UTF_8));
            
            // Also save to Java preferences
            Preferences prefs = Preferences.userNodeForPackage(SpikeCredentials.class);
            prefs.put("spike_username", username);
            // Only the hash is encrypted here; the username stored beside it is what a fallback
            // load returns.
            prefs.put("spike_hash", encrypt(passwordHash));
            
            System.out.println("[SpikeCredentials] Saved for: " + username);
            return true;
        } catch (Exception e) {
            System.err.println("[SpikeCredentials] Failed to save: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Save credentials from pre-hashed password.
     */
    public static boolean saveCredentialsFromHash(String username, String passwordHash) {
        // Same write sequence as saveCredentials without hashing, so callers must pass the hex
        // SHA-256 form that hashPassword produces; any other string is stored and later sent as
        // is.
        try {
            String credentials = username + ":" + passwordHash;
            String encrypted = encrypt(credentials);
            
            // Save to file
            String userHome = System.getProperty("user.home");
            Path filePath = Paths.get(userHome, CREDENTIALS_FILE);
            Files.write(filePath, encrypted.getBytes(StandardCharsets.UTF_8));
            
            // Also save to Java preferences
            Preferences prefs = Preferences.userNodeForPackage(SpikeCredentials.class);
            prefs.put("spike_username", username);
            prefs.put("spike_hash", encrypt(passwordHash));
            
            System.out.println("[SpikeCredentials] Saved (from hash) for: " + username);
            return true;
        } catch (Exception e) {
            System.err.println("[SpikeCredentials] Failed to save from hash: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Load credentials from storage.
     * @return String array [username, passwordHash] or null if not found
     */
    public static String[] loadCredentials() {
        try {
            // Try from file first
            String userHome = System.getProperty("user.home");
            Path filePath = Paths.get(userHome, CREDENTIALS_FILE);
            
            // A file that exists but doesn't split into two parts falls through to Preferences. A
            // file that fails to decrypt throws instead, which ends the load with null without
            // trying Preferences.
            if (Files.exists(filePath)) {
                String encrypted = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
                String decrypted = decrypt(encrypted);
                // Limit 2 keeps any further colons in the second part, e.g. "user1:abc:d" gives
                // ["user1", "abc:d"].
                String[] parts = decrypted.split(":", 2);
                
                if (parts.length == 2) {
                    System.out.println("[SpikeCredentials] Loaded from file: " + parts[0]);
                    return parts;
                }
            }
            
            // Try from preferences
            Preferences prefs = Preferences.userNodeForPackage(SpikeCredentials.class);
            String username = prefs.get("spike_username", null);
            String encryptedHash = prefs.get("spike_hash", null);
            
            // Both keys are required; if either is missing, nothing counts as stored and null
            // comes back without an error message.
            if (username == null || encryptedHash == null) {
                return null;
            }
            String passwordHash = decrypt(encryptedHash);
            System.out.println("[SpikeCredentials] Loaded from preferences: " + username);
            return new String[]{username, passwordHash};
        } catch (Exception e) {
            System.err.println("[SpikeCredentials] Failed to load: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Check if credentials are stored.
     */
    public static boolean hasStoredCredentials() {
        // Performs a full load, including decryption and its log line, just to test for presence.
        String[] creds = loadCredentials();
        return creds != null;
    }
    
    /**
     * Get stored username.
     */
    public static String getStoredUsername() {
        String[] creds = loadCredentials();
        return creds != null ? creds[0] : null;
    }
    
    /**
     * Delete stored credentials.
     */
    public static boolean deleteCredentials() {
        try {
            // Delete file
            String userHome = System.getProperty("user.home");
            Path filePath = Paths.get(userHome, CREDENTIALS_FILE);
            // A missing file counts as success, so clearing twice still returns true.
            Files.deleteIfExists(filePath);
            
            // Clear preferences
            Preferences prefs = Preferences.userNodeForPackage(SpikeCredentials.class);
            prefs.remove("spike_username");
            prefs.remove("spike_hash");
            
            // Clear generator credentials
            SpikeGenerator.clearCredentials();
            
            System.out.println("[SpikeCredentials] Deleted");
            return true;
        } catch (Exception e) {
            System.err.println("[SpikeCredentials] Failed to delete: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Load stored credentials into SpikeGenerator.
     */
    public static boolean loadIntoGenerator() {
        String[] creds = loadCredentials();
        if (creds != null) {
            // The stored hash is passed unchanged, and the generator uses it without hashing
            // again.
            SpikeGenerator.setCredentialsFromHash(creds[0], creds[1]);
            return true;
        }
        return false;
    }
    
    // Simple AES encryption for storing credentials
    private static String encrypt(String plainText) throws Exception {
        // The key is re-derived with 10000 PBKDF2 rounds on every call, so each save pays for two
        // derivations (file record and Preferences hash) and each load for one. The 128-bit output
        // gives an AES-128 key.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec spec = new PBEKeySpec(
            ENCRYPTION_KEY.toCharArray(), 
            ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), 
            10000, 
            128
        );
        SecretKey tmp = factory.generateSecret(spec);
        SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
        
        // decrypt requests the same "AES" transformation, so both sides resolve to the provider's
        // default mode and padding; changing one side alone makes stored data unreadable.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        
        // Base64 turns the ciphertext into text so it can be written as UTF-8 to the file or kept
        // as a Preferences string.
        return Base64.getEncoder().encodeToString(encrypted);
    }
    
    private static String decrypt(String encryptedText) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec spec = new PBEKeySpec(
            ENCRYPTION_KEY.toCharArray(), 
            ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), 
            10000, 
            128
        );
        SecretKey tmp = factory.generateSecret(spec);
        SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
        
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
        // Malformed Base64 or a key mismatch throws here, and loadCredentials turns that into a
        // null result.
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedText));
        
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
