package com.rentarix.browser;

import java.io.File;

import javax.swing.SwingUtilities;

import org.cef.CefApp;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

/**
 * Starts RentaRix Browser: builds the CefApp (natives installed inside DataDirectory, windowed
 * rendering) and opens the main window.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        CefAppBuilder builder = new CefAppBuilder();
        builder.setInstallDir(new File(DataDirectory.getDataDirectory(), "jcef-bundle"));
        builder.getCefSettings().windowless_rendering_enabled = false;
        builder.setAppHandler(new MavenCefAppHandlerAdapter() {
            @Override
            public void stateHasChanged(CefApp.CefAppState state) {
                // The main window disposes CEF when it closes; the process ends once CEF is down.
                if (state == CefApp.CefAppState.TERMINATED) System.exit(0);
            }
        });
        CefApp cefApp = builder.build();
        SwingUtilities.invokeLater(() -> new RentaRixBrowser(cefApp));
    }

    /** Prints a message that starts with its "[Tag]", as the other classes log. */
    public static void log(String message) {
        System.out.println(message);
    }
}
