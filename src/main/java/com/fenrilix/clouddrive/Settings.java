/*
 * One instance, built when the class loads, holds the user's mail for the whole process; the mail
 * is null until setUserMail is called.
 */
package com.fenrilix.clouddrive;

/**
 * The signed-in user's settings, held in memory.
 */
public class Settings {
    private static final Settings instance = new Settings();

    private String userMail;

    public static Settings getInstance() {
        return instance;
    }

    public String getUserMail() {
        return userMail;
    }

    public void setUserMail(String userMail) {
        this.userMail = userMail;
    }
}
