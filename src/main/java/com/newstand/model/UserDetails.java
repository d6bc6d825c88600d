/*
 * Holds the three values of the user row; a guest has empty strings, which SyncUserData tests to
 * decide whether to send the device id instead.
 */
package com.newstand.model;

/**
 * The signed-in user, or a guest with empty values.
 */
public class UserDetails {

    private final String userID;
    private final String usrEmail;
    private final String storeID;

    public UserDetails(String userID, String usrEmail, String storeID) {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
