/*
 * Stand-in for the APK Expansion zip library's ZipResourceFile: finds an entry of an expansion file
 * (stored uncompressed) and gives its offset and length inside the file. Commons Compress reads
 * the zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;

public class ZipResourceFile {
    private final File mFile;
    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        mZip = ZipFile.builder().setFile(mFile).get();
    }

    /** The entry's place in the file, or null when there is no such entry or it is compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipArchiveEntry entry = mZip.getEntry(assetPath);
        if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getCompressedSize());
        } catch (IOException e) {
            return null;
        }
    }
}
