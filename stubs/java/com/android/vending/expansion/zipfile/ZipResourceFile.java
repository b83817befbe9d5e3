package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the APK expansion library's ZipResourceFile: reads the entries of a real zip (OBB)
 * file through commons-compress.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;

        ZipEntryRO(String fileName) {
            mFileName = fileName;
        }
    }

    private final File file;
    private final ZipFile zip;

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        zip = new ZipFile(file);
    }

    /** A stream of the entry's data, inflated as it is read; null when the zip has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipArchiveEntry entry = zip.getEntry(assetPath);
        return entry == null ? null : zip.getInputStream(entry);
    }

    /** Where a stored (uncompressed) entry's bytes lie in the file; null for a missing or compressed entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipArchiveEntry entry = zip.getEntry(assetPath);
        if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), entry.getDataOffset(), entry.getSize());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Every file entry; folders are left out. */
    public ZipEntryRO[] getAllEntries() {
        List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements(); ) {
            ZipArchiveEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                entries.add(new ZipEntryRO(entry.getName()));
            }
        }
        return entries.toArray(new ZipEntryRO[0]);
    }
}
