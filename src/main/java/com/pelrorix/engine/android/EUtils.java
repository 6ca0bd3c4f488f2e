/*
 * Loads game data for native code from two sources. Entries inside the expansion zip (.obb) on
 * external storage are reported as an offset and a length, while files in the APK assets are
 * copied whole into a byte array. Each result returns through a native callback instead of a
 * return value, and the pairs 0/0 and null/0 signal failure. The expansion zip is opened once and
 * kept in a static field for later lookups.
 */
package com.pelrorix.engine.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EUtils {
    private static ZipResourceFile _ExpansionFile = null;
    private static final String EXP_PATH = "/Android/obb/";

    public static native void nativeGetFdInfo(long offset, long length);
    public static native void nativeSetLoadFileInfo(byte buffer[], int size);

    public static void getFdInfo(String SoundName) {
        try {
            // Opened lazily on the first lookup. If opening throws, the field stays null and the
            // next call tries again.
            if (_ExpansionFile == null) {
                String packageName = MainActivity._Instance.getApplicationContext().getPackageName();
                int mainVersion = MainActivity._Instance.getPackageManager().getPackageInfo(MainActivity._Instance.getPackageName(), 0).versionCode;
                File root = Environment.getExternalStorageDirectory();
                // For example, package x.y with versionCode 7 gives <external
                // storage>/Android/obb/x.y/main.7.x.y.obb.
                File expPath = new File(root.toString() +EXP_PATH+ packageName);
                 String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
                 _ExpansionFile = new ZipResourceFile(strMainPath);
            }
            AssetFileDescriptor fd = _ExpansionFile.getAssetFileDescriptor(SoundName);
            // Native code gets the offset and length inside the obb file.
            nativeGetFdInfo(fd.getStartOffset(), fd.getLength());
            fd.close();
        }
        catch (Exception e) {
            Log.e("HoEngine", "Error finding file: " + SoundName + ", " + e);
            // Offset and length 0 tell native code the lookup failed.
            nativeGetFdInfo(0, 0);
        }
    }

    public static void loadFileFromAssets(String FileName) {
        AssetManager assets = MainActivity._Instance.getAssets();
        try {
            InputStream ims = assets.open(FileName);
            // The stream is read to its end: available() need not be the whole file, and one read
            // may fill less than asked.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = ims.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
            byte[] buffer = bytes.toByteArray();
            nativeSetLoadFileInfo(buffer,buffer.length);
            ims.close();
        } catch(IOException e) {
            Log.e("HoEngine", "Error loading file: " + FileName + ", " + e.getMessage());
            // Native code gets null with size 0 when the asset is missing or cannot be read.
            nativeSetLoadFileInfo(null,0);
        }
    }

}
