package com.dravalor.mobileprinter.printservice.assist;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dravalor.mobileprinter.printservice2.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class ResourceInstaller.<br>
 * <br>
 * 앱의 asset 파일을 설정 파일이 있는 외부 저장소 폴더로 복사하는 클래스
 */
public class ResourceInstaller {
    private static final String TAG = "ResourceInstaller";

    /**
     * Copies the assets under path, folders included, to the same path in the folder the
     * settings files live in (the app's external files folder on API 30 and later). Files that
     * already exist are kept; a missing or empty asset folder copies nothing.
     *
     * @param assets The app's assets
     * @param path   The asset folder, as "temp/test"
     */
    public void copyAssets(AssetManager assets, String path) {
        File base = Environment.getExternalStorageDirectory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            base = new File(base, "Android/data/" + BuildConfig.APPLICATION_ID + "/files");
        }
        copy(assets, path, new File(base, path));
    }

    private void copy(AssetManager assets, String path, File target) {
        String[] names;
        try {
            names = assets.list(path);
        } catch (IOException e) {
            names = null;
        }
        if (names == null || names.length == 0) {
            // A file, or an empty or missing folder: list gives nothing for both.
            copyFile(assets, path, target);
            return;
        }
        target.mkdirs();
        for (String name : names) {
            copy(assets, path + "/" + name, new File(target, name));
        }
    }

    private void copyFile(AssetManager assets, String path, File target) {
        if (target.exists()) {
            return;
        }
        try (InputStream in = assets.open(path)) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // Not a file: an empty or missing folder.
            Log.d(TAG, "nothing to copy at " + path);
        }
    }
}
