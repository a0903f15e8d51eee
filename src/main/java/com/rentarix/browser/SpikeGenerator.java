/*
 * Holds one process-wide set of credentials in static fields and turns them into a token for a
 * custom request header. Setting or clearing credentials drops the cached token, and getSpike
 * builds a new one only when none is cached or the cached one is more than 240 seconds old. Each
 * token encrypts a pipe-separated payload of fixed browser identifiers, the username, the password
 * hash, a timestamp and a random nonce with AES-CBC under a PBKDF2 key built from SpikeKey. IV and
 * ciphertext are then authenticated with HMAC-SHA256 under the same key. The header helpers always
 * set a User-Agent and add the token only when one could be built.
 */
package com.rentarix.browser;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Spike Generator.
 * Generates encrypted header tokens from the cached credentials.
 */
public class SpikeGenerator {
    
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * 16 bytes, the AES block size, which CBC requires for its IV.
     */
    private static final int IV_SIZE = 16;
    /**
     * Bit length requested from PBKDF2, giving an AES-256 key.
     */
    private static final int KEY_SIZE = 256;
    
    private static String cachedUsername = null;
    private static String cachedPasswordHash = null;
    private static String cachedSpike = null;
    /**
     * Epoch seconds of the last rebuild; set and clear leave it alone because a null cachedSpike
     * already forces a rebuild.
     */
    private static long spikeGeneratedAt = 0;
    
    /**
     * Set RentaRix credentials from a plain password.
     */
    public static void setCredentials(String username, String password) {
        cachedUsername = username;
        // Uses the same hash that SpikeCredentials stores, so for a given password this path and
        // the stored-hash path produce the same payload value.
        cachedPasswordHash = hashPassword(password);
        cachedSpike = null;
        System.out.println("[Spike] Credentials set for: " + username);
    }
    
    /**
     * Set credentials using pre-hashed password (for auto-load from storage).
     */
    public static void setCredentialsFromHash(String username, String passwordHash) {
        cachedUsername = username;
        cachedPasswordHash = passwordHash;
        // Dropping the token makes getSpike rebuild it for the new identity on its next call.
        cachedSpike = null;
    }
    
    public static boolean hasCredentials() {
        // Both fields must be non-null, so a failed hash in setCredentials leaves this false.
        return cachedUsername != null && cachedPasswordHash != null;
    }
    
    public static String getUsername() {
        return cachedUsername;
    }
    
    public static void clearCredentials() {
        cachedUsername = null;
        cachedPasswordHash = null;
        cachedSpike = null;
        System.out.println("[Spike] Credentials cleared");
    }
    
    public static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            // Lowercase hex of the 32-byte digest, 64 characters, and always the same string for
            // the same password.
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            System.err.println("[Spike] Failed to hash password: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get the current spike header token.
     * Regenerates automatically every 4 minutes.
     */
    public static String getSpike() {
        if (!hasCredentials()) {
            System.out.println("[Spike] No credentials set - cannot generate spike");
            return null;
        }
        
        long now = Instant.now().getEpochSecond();
        // With the strict > 240 check, a token made at second 1000 is reused through second 1240
        // and rebuilt from 1241 on. If generateSpike returns null, the stamp still moves, but the
        // null cache forces another attempt on the next call.
        if (cachedSpike == null || (now - spikeGeneratedAt) > 240) {
            cachedSpike = generateSpike();
            spikeGeneratedAt = now;
        }
        
        return cachedSpike;
    }
    
    /**
     * Generate a fresh encrypted spike token.
     */
    private static String generateSpike() {
        try {
            // Step 1: Generate random nonce
            byte[] nonce = generateRandomBytes(SpikeKey.NONCE_SIZE);
            // 16 random bytes become 32 hex characters, so the pipe-separated payload contains no
            // stray separators from the nonce.
            String nonceHex = HexFormat.of().formatHex(nonce);
            
            // Step 2: Build timestamp
            long timestamp = Instant.now().getEpochSecond();
            
            // Step 3: Build payload
            // Format: browser_id|browser_version|username|password_hash|timestamp|nonce
            String payload = String.format("%s|%s|%s|%s|%d|%s",
                SpikeKey.BROWSER_ID,
                SpikeKey.BROWSER_VERSION,
                cachedUsername,
                cachedPasswordHash,
                timestamp,
                nonceHex
            );
            
            // Steps below encrypt the payload and then authenticate it; the same derived key is
            // used for both.
            System.out.println("[Spike] Generated payload for: " + cachedUsername);
            
            // Step 4: Derive encryption key
            SecretKey key = deriveKey();
            
            // Step 5: Generate IV and encrypt
            byte[] iv = generateRandomBytes(IV_SIZE);
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes up to a multiple of 16, so a 100-byte
            // payload becomes 112 bytes of ciphertext.
            byte[] encrypted = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            
            // Step 6: Generate HMAC
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(key);
            // The MAC covers the IV followed by the ciphertext, so a verifier must feed them in
            // that order.
            mac.update(iv);
            byte[] hmac = mac.doFinal(encrypted);
            
            // Step 7: Assemble token
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The layout is a 16-byte IV, a 32-byte HMAC, then the ciphertext; readers slice at
            // these fixed offsets, so reordering these writes changes the format.
            baos.write(iv);
            baos.write(hmac);
            baos.write(encrypted);
            
            // Step 8: Base64 encode
            return Base64.getUrlEncoder().withoutPadding().encodeToString(baos.toByteArray());
            
        } catch (Exception e) {
            // Any failure, including key derivation, yields null, which callers treat as no token.
            System.err.println("[Spike] Failed to generate spike: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get the spike header string for HTTP requests.
     */
    public static String getSpikeHeader() {
        // Delegates to getSpike, so the 240-second caching applies here too.
        return getSpike();
    }
    
    /**
     * Add spike headers to an HTTP connection.
     */
    public static void addSpikeHeaders(HttpURLConnection conn) {
        // The User-Agent is set even without credentials; only the token header depends on them.
        conn.setRequestProperty("User-Agent", getUserAgent());
        
        String spike = getSpikeHeader();
        if (spike != null) {
            conn.setRequestProperty("X-RentaRix-Spike", spike);
            System.out.println("[Spike] Added X-RentaRix-Spike header for: " + cachedUsername);
        }
    }
    
    /**
     * Get a map of spike headers.
     */
    public static Map<String, String> getSpikeHeadersMap() {
        // A new mutable map on every call, so callers can add their own headers.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", getUserAgent());
        
        String spike = getSpikeHeader();
        if (spike != null) {
            headers.put("X-RentaRix-Spike", spike);
        }
        
        return headers;
    }
    
    /**
     * Get the User-Agent string.
     */
    public static String getUserAgent() {
        // Ends with the fixed version string, never the token.
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
               "(KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36 RentaRixBrowser/" + SpikeKey.BROWSER_VERSION;
    }
    
    /**
     * @deprecated Use addSpikeHeaders or getUserAgent instead.
     */
    @Deprecated
    public static String getUserAgentWithSpike() {
        String baseUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36";
        
        String spike = getSpike();
        if (spike != null) {
            // Puts the token after the slash where the other method puts the version, or the word
            // guest when no token can be built.
            return baseUA + " RentaRixBrowser/" + spike;
        }
        return baseUA + " RentaRixBrowser/guest";
    }
    
    private static SecretKey deriveKey() throws Exception {
        // 100000 rounds run whenever a token is rebuilt, so their cost falls on the first call
        // after a set, a clear or the 240-second expiry.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
            SpikeKey.SPIKE_SECRET.toCharArray(),
            SpikeKey.SPIKE_SALT,
            100000,
            KEY_SIZE
        );
        SecretKey tmp = factory.generateSecret(spec);
        return new SecretKeySpec(tmp.getEncoded(), "AES");
    }
    
    private static byte[] generateRandomBytes(int size) {
        byte[] bytes = new byte[size];
        // A new SecureRandom on each call supplies both the nonce and the IV.
        new java.security.SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
