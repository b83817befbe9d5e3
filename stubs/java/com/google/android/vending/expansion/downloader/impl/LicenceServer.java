package com.google.android.vending.expansion.downloader.impl;

/** Stand-in for the Play licensing server: it refuses every app. */
final class LicenceServer {
    static boolean allows(String packageName, String publicKey, byte[] salt) {
        return false;
    }
}
