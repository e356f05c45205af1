package com.TorriDor.music;

public final class NetworkPolicy {
    // This app caches and downloads tracks, so both are always allowed.

    private NetworkPolicy() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
