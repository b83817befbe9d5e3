package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games saved games: what commitAndClose writes is kept in memory under the
 * snapshot's name, and a later open reads it back. Opening a missing snapshot without
 * createIfNotFound gives no snapshot and a failed status.
 */
public class Snapshots {

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();
    }

    private final Map<String, byte[]> saved = new HashMap<String, byte[]>();

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] data;
        synchronized (saved) {
            data = saved.get(name);
        }
        final Snapshot snapshot = (data != null || createIfNotFound) ? new Snapshot(name, data) : null;
        final Status status = snapshot != null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "Snapshot not found: " + name);
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            public Snapshot getSnapshot() {
                return snapshot;
            }

            public Status getStatus() {
                return status;
            }
        });
    }

    public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (saved) {
            saved.put(snapshot.name, snapshot.getSnapshotContents().readFully());
        }
    }

    /** Closes an opened snapshot without writing it; nothing is held open in memory. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }
}
