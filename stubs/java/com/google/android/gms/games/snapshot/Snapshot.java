package com.google.android.gms.games.snapshot;

/** Stand-in for a Play Games saved game: a name and its contents. */
public class Snapshot {
    final String name;
    private final SnapshotContents contents;

    Snapshot(String name, byte[] data) {
        this.name = name;
        contents = new SnapshotContents(data);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
