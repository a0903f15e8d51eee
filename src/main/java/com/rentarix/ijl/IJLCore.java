package com.rentarix.ijl;

/**
 * IJLCore - the core handle the browser hands to its vaults. CreditCardVault keeps it and calls
 * nothing on it yet.
 */
public class IJLCore {
}
