package com.rentarix.browser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SmartPasswordManager - the password vault behind Settings > Passwords and the save overlay.
 *
 * Encrypted the way CreditCardVault does it: a PBKDF2-HMAC-SHA256 key from the master password and
 * a salt file kept beside the vault, and AES-256-GCM for each stored field. The first line of the
 * vault is a known value under that key, so a wrong password or a damaged vault fails to unlock.
 */
public class SmartPasswordManager {

    private static final String CHECK_VALUE = "RentaRixPasswordVault";

    private static Path getVaultFile() { return Paths.get(DataDirectory.getFilePath("passwords.vault")); }
    private static Path getSaltFile() { return Paths.get(DataDirectory.getFilePath("passwords.salt")); }
    /** Holds the derived key, so whoever can read the data folder can open the vault. */
    private static Path getAutoUnlockFile() { return Paths.get(DataDirectory.getFilePath("passwords.autounlock")); }

    /** Insertion order, which is also the order of the vault file. */
    private final Map<String, SavedCredential> credentials = new LinkedHashMap<>();
    private SecretKeySpec encryptionKey;
    /** Set by lock(): the vault then stays locked until the master password is given again. */
    private boolean lockedByUser = false;

    /**
     * username and password hold the encrypted field while the vault is unlocked; the getters of
     * the manager decrypt them.
     */
    public static class SavedCredential {
        public String id;
        public String siteName;
        public String siteUrl;
        public long addedDate;
        public long lastUsedDate;
        public int useCount;
        String username;
        String password;
        String userSelector;
        String passSelector;
    }

    /** Creates a new, empty vault under the given master password and leaves it unlocked. */
    public synchronized boolean initialize(String masterPassword) {
        try {
            byte[] salt = new byte[32];
            new SecureRandom().nextBytes(salt);
            Files.write(getSaltFile(), salt);
            Files.deleteIfExists(getAutoUnlockFile());
            credentials.clear();
            encryptionKey = deriveKey(masterPassword, salt);
            lockedByUser = false;
            saveVault();
            return true;
        } catch (Exception e) {
            System.err.println("[PasswordVault] Initialization failed: " + e.getMessage());
            encryptionKey = null;
            return false;
        }
    }

    public boolean vaultExists() {
        return Files.exists(getVaultFile());
    }

    public synchronized boolean unlock(String masterPassword) {
        try {
            return unlockWith(deriveKey(masterPassword, Files.readAllBytes(getSaltFile())));
        } catch (Exception e) {
            System.err.println("[PasswordVault] Unlock failed: " + e.getMessage());
            return false;
        }
    }

    public synchronized void lock() {
        lockedByUser = true;
        encryptionKey = null;
        credentials.clear();
    }

    public synchronized boolean isUnlocked() {
        return encryptionKey != null;
    }

    /** Keeps the key of a correct master password so a later start can unlock without it. */
    public synchronized void enableAutoUnlock(String masterPassword) {
        try {
            if (unlock(masterPassword)) {
                Files.write(getAutoUnlockFile(),
                    Base64.getEncoder().encode(encryptionKey.getEncoded()));
            }
        } catch (Exception e) {
            System.err.println("[PasswordVault] Enabling auto-unlock failed: " + e.getMessage());
        }
    }

    public synchronized boolean canAutoUnlock() {
        return !lockedByUser && vaultExists() && Files.exists(getAutoUnlockFile());
    }

    public synchronized boolean autoUnlock() {
        try {
            byte[] keyBytes = Base64.getDecoder().decode(Files.readAllBytes(getAutoUnlockFile()));
            return unlockWith(new SecretKeySpec(keyBytes, "AES"));
        } catch (Exception e) {
            System.err.println("[PasswordVault] Auto-unlock failed: " + e.getMessage());
            return false;
        }
    }

    /** Returns null when the vault is locked or the vault cannot be written. */
    public synchronized SavedCredential saveCredential(String siteUrl, String siteName, String username,
            String password, String userSelector, String passSelector) {
        if (!isUnlocked()) return null;
        try {
            SavedCredential cred = new SavedCredential();
            cred.id = UUID.randomUUID().toString().substring(0, 8);
            cred.siteUrl = siteUrl;
            cred.siteName = siteName;
            cred.username = encrypt(username, encryptionKey);
            cred.password = encrypt(password, encryptionKey);
            cred.userSelector = userSelector;
            cred.passSelector = passSelector;
            cred.addedDate = System.currentTimeMillis();
            cred.lastUsedDate = cred.addedDate;
            credentials.put(cred.id, cred);
            saveVault();
            System.out.println("[PasswordVault] Saved credential for: " + siteName);
            return cred;
        } catch (Exception e) {
            System.err.println("[PasswordVault] Save failed: " + e.getMessage());
            return null;
        }
    }

    public synchronized boolean hasCredentialsFor(String siteUrl) {
        for (SavedCredential cred : credentials.values()) {
            if (cred.siteUrl.equalsIgnoreCase(siteUrl)) return true;
        }
        return false;
    }

    public synchronized List<SavedCredential> getAllCredentials() {
        return new ArrayList<>(credentials.values());
    }

    public synchronized String getUsername(String id) {
        SavedCredential cred = credentials.get(id);
        return cred == null || !isUnlocked() ? null : decryptOrNull(cred.username);
    }

    public synchronized String getPassword(String id) {
        SavedCredential cred = credentials.get(id);
        return cred == null || !isUnlocked() ? null : decryptOrNull(cred.password);
    }

    public synchronized void removeCredential(String id) {
        if (!isUnlocked() || credentials.remove(id) == null) return;
        try {
            saveVault();
        } catch (Exception e) {
            System.err.println("[PasswordVault] Save failed: " + e.getMessage());
        }
    }

    /** Reads the whole vault under the candidate key; any field that fails to decrypt fails it all. */
    private boolean unlockWith(SecretKeySpec candidate) throws Exception {
        List<String> lines = Files.readAllLines(getVaultFile(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !CHECK_VALUE.equals(decrypt(lines.get(0), candidate))) return false;
        Map<String, SavedCredential> loaded = new LinkedHashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] parts = line.split("\\|", -1);
            if (parts.length != 10) return false;
            SavedCredential cred = new SavedCredential();
            cred.id = parts[0];
            cred.siteName = decrypt(parts[1], candidate);
            cred.siteUrl = decrypt(parts[2], candidate);
            cred.username = parts[3];
            cred.password = parts[4];
            decrypt(cred.username, candidate);
            decrypt(cred.password, candidate);
            cred.userSelector = decrypt(parts[5], candidate);
            cred.passSelector = decrypt(parts[6], candidate);
            cred.addedDate = Long.parseLong(parts[7]);
            cred.lastUsedDate = Long.parseLong(parts[8]);
            cred.useCount = Integer.parseInt(parts[9]);
            loaded.put(cred.id, cred);
        }
        encryptionKey = candidate;
        lockedByUser = false;
        credentials.clear();
        credentials.putAll(loaded);
        return true;
    }

    /** Every text field is stored encrypted, so Base64 alone stands between the '|' separators. */
    private void saveVault() throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add(encrypt(CHECK_VALUE, encryptionKey));
        for (SavedCredential cred : credentials.values()) {
            lines.add(String.join("|", cred.id,
                encrypt(cred.siteName, encryptionKey), encrypt(cred.siteUrl, encryptionKey),
                cred.username, cred.password,
                encrypt(cred.userSelector, encryptionKey), encrypt(cred.passSelector, encryptionKey),
                String.valueOf(cred.addedDate), String.valueOf(cred.lastUsedDate),
                String.valueOf(cred.useCount)));
        }
        Files.write(getVaultFile(), lines, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /** A null field is stored as an empty string and read back as null. */
    private static String encrypt(String plaintext, SecretKeySpec key) throws Exception {
        if (plaintext == null) return "";
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(combined);
    }

    private static String decrypt(String ciphertext, SecretKeySpec key) throws Exception {
        if (ciphertext.isEmpty()) return null;
        byte[] combined = Base64.getDecoder().decode(ciphertext);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, combined, 0, 12));
        return new String(cipher.doFinal(combined, 12, combined.length - 12), StandardCharsets.UTF_8);
    }

    private String decryptOrNull(String ciphertext) {
        try {
            return decrypt(ciphertext, encryptionKey);
        } catch (Exception e) {
            System.err.println("[PasswordVault] Decryption failed: " + e.getMessage());
            return null;
        }
    }
}
