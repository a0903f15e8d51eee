package com.rentarix.browser;

import java.io.File;

/**
 * DataDirectory - the RentaRix folder in the user's home, where every data file lives.
 */
public class DataDirectory {

    /**
     * Read from user.home on every call, and created when missing, so a path handed out can be
     * written at once.
     */
    public static File getDataDirectory() {
        File dir = new File(System.getProperty("user.home"), "RentaRix");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getFilePath(String name) {
        return new File(getDataDirectory(), name).getPath();
    }
}
