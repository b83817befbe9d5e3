package com.google.android.gms.games.snapshot;

/** Stand-in for the metadata written with a saved game; the stand-in keeps only its description. */
public class SnapshotMetadataChange {
    public final String description;

    SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public static class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
