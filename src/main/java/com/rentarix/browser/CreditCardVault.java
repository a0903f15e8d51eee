/*
 * Keeps saved payment cards in memory while the vault is unlocked, with card number and CVV held
 * as AES-GCM ciphertext under a key derived by PBKDF2 from a master password and a salt file
 * created on first use. unlock derives the key, reloads every card from a '|'-delimited text file
 * and tests the key on one stored card. addCard and removeCard rewrite that whole file after each
 * change. getCardNumber, getCVV and getAutoFillData decrypt on demand and return null while the
 * vault is locked, so unlock must succeed before any card data can be read.
 */
package com.rentarix.browser;

import com.rentarix.ijl.IJLCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CreditCardVault - Secure storage for credit card data with auto-fill support
 */
public class CreditCardVault {
    
    /**
     * Both paths resolve inside the data directory. The salt file belongs with the vault file: a
     * new salt yields a different key, and the stored ciphertext can then no longer be decrypted.
     */
    private static String getVaultFile() { return DataDirectory.getFilePath("cards.vault"); }
    private static String getSaltFile() { return DataDirectory.getFilePath("cards.salt"); }
    
    private IJLCore ijlCore;
    /**
     * Cards keyed by their 8-char id, filled by loadVault and emptied by lock; a second card with
     * an id already present replaces the first.
     */
    private Map<String, CreditCard> cards;
    /**
     * Derived by initialize or unlock; encrypt and decrypt both read it, and before either has run
     * they fail and return null.
     */
    private SecretKeySpec encryptionKey;
    /**
     * Only unlock sets this true. initialize loads the cards but leaves it false, so addCard and
     * the getters still refuse until unlock succeeds.
     */
    private boolean isUnlocked = false;
    
    /**
     * Record written field by field as one vault line; cardNumber and cvv hold Base64 ciphertext
     * once the card has passed through addCard or loadVault.
     */
    public static class CreditCard {
        public String id;
        public String cardholderName;
        public String cardNumber;  // Encrypted
        public String expiryMonth;
        public String expiryYear;
        public String cvv;  // Encrypted
        public String cardType;  // Visa, Mastercard, Amex, etc.
        public String nickname;
        public long addedDate;
        
        public CreditCard() {
            // The first 8 chars of a random UUID, i.e. its first hex group. loadVault overwrites
            // it with the stored id.
            this.id = UUID.randomUUID().toString().substring(0, 8);
            this.addedDate = System.currentTimeMillis();
        }
        
        public String getMaskedNumber() {
            // Masks cardNumber as it stands: the plain number only until addCard encrypts it. A
            // stored card is masked from CreditCardVault.getCardNumber instead.
            return maskNumber(cardNumber);
        }
        
        public static String maskNumber(String number) {
            // Null or shorter than 4 chars gives "****". Otherwise the last 4 chars are shown,
            // e.g. "4111111111111111" gives "**** **** **** 1111".
            if (number == null || number.length() < 4) return "****";
            return "**** **** **** " + number.substring(number.length() - 4);
        }
        
        /**
         * Strips every non-digit first, so "4111-1111" counts as Visa; null or no digits gives
         * "Unknown". The tests run in order and the first match wins, so any number starting with
         * "2" or "5" is Mastercard and any starting with "6" is Discover. A leading "3" reaches
         * Amex for 34/37, JCB for 35, Diners Club for 30/36/38, and otherwise "Unknown".
         */
        public static String detectCardType(String number) {
            if (number == null) return "Unknown";
            String cleaned = number.replaceAll("[^0-9]", "");
            if (cleaned.startsWith("4")) return "Visa";
            if (cleaned.startsWith("5") || cleaned.startsWith("2")) return "Mastercard";
            if (cleaned.startsWith("34") || cleaned.startsWith("37")) return "Amex";
            if (cleaned.startsWith("6")) return "Discover";
            if (cleaned.startsWith("35")) return "JCB";
            if (cleaned.startsWith("30") || cleaned.startsWith("36") || cleaned.startsWith("38")) return "Diners Club";
            return "Unknown";
        }
    }
    
    /**
     * Starts with an empty card map and no key; initialize or unlock must run before any card can
     * be read.
     */
    public CreditCardVault(IJLCore ijlCore) {
        this.ijlCore = ijlCore;
        this.cards = new ConcurrentHashMap<>();
    }
    
    /**
     * Returns false only when key derivation throws, since loadVault catches its own errors.
     * Unlike unlock, it neither tests the key against a stored card nor sets isUnlocked.
     */
    public boolean initialize(String masterPassword) {
        try {
            this.encryptionKey = deriveKey(masterPassword);
            loadVault();
            return true;
        } catch (Exception e) {
            System.err.println("[CardVault] Initialization failed: " + e.getMessage());
            return false;
        }
    }
    
    public boolean unlock(String masterPassword) {
        try {
            // A wrong password derives a key under which the stored cards fail to decrypt, so the
            // first card is checked before the vault counts as unlocked. An empty vault takes any.
            this.encryptionKey = deriveKey(masterPassword);
            loadVault();
            // A wrong key fails the GCM tag check, so decrypt gives null; lock then clears the
            // cards just loaded, so none stay in memory after a failed attempt.
            if (!cards.isEmpty() && decrypt(cards.values().iterator().next().cardNumber) == null) {
                lock();
                return false;
            }
            this.isUnlocked = true;
            return true;
        } catch (Exception e) {
            System.err.println("[CardVault] Unlock failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Clears only the in-memory cards and does not save, so the vault file keeps them; the
     * encryption key field is left as it is.
     */
    public void lock() {
        this.isUnlocked = false;
        this.cards.clear();
    }
    
    public boolean isUnlocked() {
        return isUnlocked;
    }
    
    /**
     * Returns null while locked. Otherwise builds a card with a fresh id, encrypts number and CVV,
     * and saves at once. With no nickname the default joins type and mask, e.g. "4111111111111111"
     * gives "Visa **** **** **** 1111".
     */
    public CreditCard addCard(String cardholderName, String cardNumber, 
                             String expiryMonth, String expiryYear, String cvv, String nickname) {
        if (!isUnlocked) return null;
        
        CreditCard card = new CreditCard();
        card.cardholderName = cardholderName;
        // Mask the plain number before it is replaced by its ciphertext
        card.cardNumber = cardNumber;
        String maskedNumber = card.getMaskedNumber();
        card.cardNumber = encrypt(cardNumber);
        card.expiryMonth = expiryMonth;
        card.expiryYear = expiryYear;
        card.cvv = encrypt(cvv);
        // Detection uses the plain number passed in, since card.cardNumber already holds
        // ciphertext.
        card.cardType = CreditCard.detectCardType(cardNumber);
        card.nickname = nickname != null && !nickname.isEmpty() ? nickname : 
            card.cardType + " " + maskedNumber;
        
        cards.put(card.id, card);
        saveVault();
        
        System.out.println("[CardVault] Added card: " + card.nickname);
        return card;
    }
    
    /**
     * Null when locked, when the id is unknown, or when decryption fails.
     */
    public String getCardNumber(String cardId) {
        if (!isUnlocked) return null;
        CreditCard card = cards.get(cardId);
        if (card == null) return null;
        return decrypt(card.cardNumber);
    }
    
    /**
     * Same rules as getCardNumber, applied to the stored CVV ciphertext.
     */
    public String getCVV(String cardId) {
        if (!isUnlocked) return null;
        CreditCard card = cards.get(cardId);
        if (card == null) return null;
        return decrypt(card.cvv);
    }
    
    /**
     * Returns the record with number and CVV still encrypted. There is no lock check here, but
     * after lock the map is empty, so the result is null.
     */
    public CreditCard getCard(String cardId) {
        return cards.get(cardId);
    }
    
    /**
     * A new list over the current values; adding or removing cards later leaves it unchanged,
     * though it holds the same card objects as the map.
     */
    public List<CreditCard> getAllCards() {
        return new ArrayList<>(cards.values());
    }
    
    public void removeCard(String cardId) {
        // A locked vault holds no cards in memory, and saving it would empty the file
        if (!isUnlocked) return;
        cards.remove(cardId);
        saveVault();
    }
    
    /**
     * Number and CVV are decrypted into the map here, so either value is null if its decryption
     * fails.
     */
    public Map<String, String> getAutoFillData(String cardId) {
        if (!isUnlocked) return null;
        CreditCard card = cards.get(cardId);
        if (card == null) return null;
        
        Map<String, String> data = new HashMap<>();
        data.put("cardholderName", card.cardholderName);
        data.put("cardNumber", decrypt(card.cardNumber));
        data.put("expiryMonth", card.expiryMonth);
        data.put("expiryYear", card.expiryYear);
        data.put("cvv", decrypt(card.cvv));
        data.put("cardType", card.cardType);
        return data;
    }
    
    /**
     * Reads the salt file or, on first use, writes 32 random bytes to it. PBKDF2-HMAC-SHA256 with
     * 65536 iterations then yields a 256-bit AES key. The same password and salt always give the
     * same key, which is what lets unlock read cards saved in earlier runs.
     */
    private SecretKeySpec deriveKey(String password) throws Exception {
        File saltFile = new File(getSaltFile());
        byte[] salt;
        
        if (saltFile.exists()) {
            salt = Files.readAllBytes(saltFile.toPath());
        } else {
            salt = new byte[32];
            new SecureRandom().nextBytes(salt);
            Files.write(saltFile.toPath(), salt);
        }
        
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }
    
    /**
     * Output is Base64 of a fresh 12-byte IV followed by the ciphertext and its 16-byte GCM tag; a
     * 4-char CVV becomes 12 + 4 + 16 = 32 bytes, which is 44 Base64 chars. Any failure, including
     * a null plaintext or key, is logged and gives null.
     */
    private String encrypt(String plaintext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A new random IV on each call, because GCM must not reuse an IV under the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, spec);
            byte[] encrypted = cipher.doFinal(plaintext.getBytes("UTF-8"));
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            System.err.println("[CardVault] Encryption failed: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Reverses encrypt: the first 12 bytes are the IV, the rest is ciphertext plus tag. A wrong
     * key, altered data, null input or input shorter than 12 bytes throws, and the catch turns it
     * into null, which unlock relies on.
     */
    private String decrypt(String ciphertext) {
        try {
            byte[] combined = Base64.getDecoder().decode(ciphertext);
            byte[] iv = new byte[12];
            byte[] encrypted = new byte[combined.length - 12];
            System.arraycopy(combined, 0, iv, 0, 12);
            System.arraycopy(combined, 12, encrypted, 0, encrypted.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, spec);
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            System.err.println("[CardVault] Decryption failed: " + e.getMessage());
            return null;
        }
    }
    
    private void saveVault() {
        try {
            DataDirectory.getDataDirectory();
            // FileWriter truncates the file, so each save rewrites every card as one '|'-joined
            // line. The typed fields go through escape, so a '|' in them cannot split the line.
            try (PrintWriter writer = new PrintWriter(new FileWriter(getVaultFile()))) {
                for (CreditCard card : cards.values()) {
                    writer.println(String.join("|",
                        card.id, escape(card.cardholderName), card.cardNumber,
                        escape(card.expiryMonth), escape(card.expiryYear), card.cvv,
                        card.cardType, card.nickname != null ? escape(card.nickname) : "",
                        String.valueOf(card.addedDate)
                    ));
                }
            }
            System.out.println("[CardVault] Saved " + cards.size() + " cards");
        } catch (Exception e) {
            // Errors are only logged, so addCard still returns the card even when the file was not
            // written.
            System.err.println("[CardVault] Save failed: " + e.getMessage());
        }
    }
    
    /**
     * Replaces the map with the file's contents; a missing file leaves it empty, and a line with
     * fewer than 9 fields is skipped. Number and CVV stay encrypted as read, and only the escaped
     * text fields are unescaped.
     */
    private void loadVault() {
        cards.clear();
        File file = new File(getVaultFile());
        if (!file.exists()) {
            System.out.println("[CardVault] No existing vault found");
            return;
        }
        
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // split drops only trailing empty strings, so an empty nickname still leaves
                // addedDate as the ninth field and the line is kept.
                String[] parts = line.split("\\|");
                if (parts.length >= 9) {
                    CreditCard card = new CreditCard();
                    card.id = parts[0];
                    card.cardholderName = unescape(parts[1]);
                    card.cardNumber = parts[2];
                    card.expiryMonth = unescape(parts[3]);
                    card.expiryYear = unescape(parts[4]);
                    card.cvv = parts[5];
                    card.cardType = parts[6];
                    card.nickname = unescape(parts[7]);
                    // A malformed date throws out of the loop; the catch ends loading and keeps
                    // the cards read so far.
                    card.addedDate = Long.parseLong(parts[8]);
                    cards.put(card.id, card);
                }
            }
            System.out.println("[CardVault] Loaded " + cards.size() + " cards");
        } catch (Exception e) {
            System.err.println("[CardVault] Load failed: " + e.getMessage());
        }
    }
    
    /** '%' and '|' are written as %25 and %7C; null stays null, which join writes as "null". */
    private static String escape(String field) {
        return field == null ? null : field.replace("%", "%25").replace("|", "%7C");
    }
    
    /**
     * Reverses escape in the opposite order, %7C before %25: a stored "%257C" comes back as "%7C",
     * while replacing %25 first would turn it into "|".
     */
    private static String unescape(String field) {
        return field.replace("%7C", "|").replace("%25", "%");
    }
}
