package com.google.android.gms.games.snapshot;

/** Stand-in for a saved game's contents, held in memory until the snapshot is committed. */
public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    public byte[] readFully() {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
