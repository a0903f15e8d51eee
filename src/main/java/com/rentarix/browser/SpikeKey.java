package com.rentarix.browser;

/**
 * Spike Key Configuration
 */
public class SpikeKey {
    
    /**
     * Shared secret for spike encryption.
     */
    public static final String SPIKE_SECRET = "SPIKE_SECRET_PLACEHOLDER";
    
    /**
     * Salt for PBKDF2 key derivation.
     */
    public static final byte[] SPIKE_SALT = new byte[32];
    
    // Browser identification
    public static final String BROWSER_ID = "IJB";
    /**
     * Appears in both the token payload and the User-Agent.
     */
    public static final String BROWSER_VERSION = "1.1.0";
    
    // Spike token settings
    public static final int SPIKE_VALIDITY_SECONDS = 300;
    /**
     * 16 bytes, rendered as 32 hex characters in the payload.
     */
    public static final int NONCE_SIZE = 16;
}
