package com.rentarix.browser;

/**
 * WalletManager - the connected IJC wallet. SettingsDialog stores the address under
 * "ijcWalletAddress" when it connects, so a restart starts from that setting.
 */
public class WalletManager {
    private String ijcWalletAddress;

    public WalletManager(SettingsManager settingsManager) {
        this.ijcWalletAddress = settingsManager.getSetting("ijcWalletAddress");
    }

    public String getIJCWalletAddress() {
        return ijcWalletAddress;
    }

    public void setIJCWalletAddress(String address) {
        this.ijcWalletAddress = address;
    }
}
