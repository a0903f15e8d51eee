/*
 * Exercises CreditCardVault against a data directory reset before each test. It covers storing a
 * card and reading it back through separate vault instances, the locked state, password checks,
 * round-tripping awkward characters, and the static card-type and mask rules.
 */
package com.rentarix.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.rentarix.ijl.IJLCore;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CreditCardVaultTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own vault object.
     */
    private final CreditCardVault vault = new CreditCardVault(new IJLCore());

    @BeforeEach
    void freshData() throws Exception {
        // Removes cards saved by other tests, so every test starts with no stored cards.
        SwingSupport.resetDataDirectory();
    }

    @Test
    void cardIsStoredEncryptedAndReadBackByANewInstance() {
        assertTrue(vault.unlock("master"));
        CreditCardVault.CreditCard card = vault.addCard("Ann Lee", "5500000000000004", "01", "2031", "987", null);
        // With no nickname given, the nickname defaults to the card type followed by the masked
        // number.
        assertEquals("Mastercard **** **** **** 0004", card.nickname);
        // The cardNumber field does not hold the plain digits, while getCardNumber returns them.
        assertNotEquals("5500000000000004", card.cardNumber);
        assertEquals("5500000000000004", vault.getCardNumber(card.id));
        assertEquals("987", vault.getCVV(card.id));

        // A fresh instance unlocked with the same password sees the card, so the card was saved to
        // the data directory.
        CreditCardVault reloaded = new CreditCardVault(new IJLCore());
        assertTrue(reloaded.unlock("master"));
        assertEquals("5500000000000004", reloaded.getCardNumber(card.id));
        assertEquals("Ann Lee", reloaded.getCard(card.id).cardholderName);

        Map<String, String> fill = reloaded.getAutoFillData(card.id);
        assertEquals(Map.of("cardholderName", "Ann Lee", "cardNumber", "5500000000000004", "expiryMonth", "01",
            "expiryYear", "2031", "cvv", "987", "cardType", "Mastercard"), fill);

        CreditCardVault wrong = new CreditCardVault(new IJLCore());
        // A different password fails and leaves the vault locked, so lookups return null.
        assertFalse(wrong.unlock("other"));
        assertFalse(wrong.isUnlocked());
        assertNull(wrong.getCardNumber(card.id));

        reloaded.lock();
        // After lock, autofill returns null and the card list is empty.
        assertNull(reloaded.getAutoFillData(card.id));
        assertTrue(reloaded.getAllCards().isEmpty());
        // Removing while locked leaves the stored cards alone
        reloaded.removeCard(card.id);
        assertTrue(reloaded.unlock("master"));
        assertEquals("5500000000000004", reloaded.getCardNumber(card.id));
    }

    @Test
    void typedFieldsWithABarOrPercentAreReadBackAsTyped() {
        assertTrue(vault.unlock("master"));
        // A bar and a percent sign in the holder name and nickname must survive the save and
        // reload unchanged, next to a second plain card.
        CreditCardVault.CreditCard first = vault.addCard("Ann | Lee", "4111111111111111", "01", "2030", "123", "Work|100%");
        CreditCardVault.CreditCard second = vault.addCard("Bob", "5500000000000004", "02", "2031", "456", "Home");

        CreditCardVault reloaded = new CreditCardVault(new IJLCore());
        assertTrue(reloaded.unlock("master"));
        assertEquals(2, reloaded.getAllCards().size());
        assertEquals("Ann | Lee", reloaded.getCard(first.id).cardholderName);
        assertEquals("Work|100%", reloaded.getCard(first.id).nickname);
        assertEquals("2030", reloaded.getCard(first.id).expiryYear);
        assertEquals("Home", reloaded.getCard(second.id).nickname);
    }

    @Test
    void lockedVaultRefusesCards() {
        // initialize returns true yet leaves the vault locked, so addCard refuses and returns
        // null.
        assertTrue(vault.initialize("master"));
        assertFalse(vault.isUnlocked());
        assertNull(vault.addCard("Ann", "4111111111111111", "01", "2030", "123", "x"));
    }

    @Test
    void cardTypeAndMaskFollowTheNumber() {
        // Spaces and dashes in the number do not stop the type being found.
        assertEquals("Visa", CreditCardVault.CreditCard.detectCardType("4111 1111-1111 1111"));
        assertEquals("Mastercard", CreditCardVault.CreditCard.detectCardType("2221000000000009"));
        assertEquals("Amex", CreditCardVault.CreditCard.detectCardType("371449635398431"));
        assertEquals("Discover", CreditCardVault.CreditCard.detectCardType("6011111111111117"));
        assertEquals("JCB", CreditCardVault.CreditCard.detectCardType("3530111333300000"));
        assertEquals("Diners Club", CreditCardVault.CreditCard.detectCardType("30569309025904"));
        assertEquals("Unknown", CreditCardVault.CreditCard.detectCardType("9999"));
        // A null number is reported as Unknown rather than failing.
        assertEquals("Unknown", CreditCardVault.CreditCard.detectCardType(null));

        CreditCardVault.CreditCard card = new CreditCardVault.CreditCard();
        card.cardNumber = "4111111111111111";
        assertEquals("**** **** **** 1111", card.getMaskedNumber());
        card.cardNumber = "123";
        // A number shorter than four digits is masked as four stars only.
        assertEquals("****", card.getMaskedNumber());
    }
}
