/*
 * Lets a caller pick one image with the system picker and receive it as a file path in the app
 * cache. pick() clears the shared static result and starts this activity, and onCreate launches
 * the picker. onActivityResult copies the chosen content into the cache, stores the path or
 * "cancelled" in result, and finishes. Callers poll takeResult(), which returns null until the
 * pick ends; each pick overwrites the same cache file.
 */
package com.zm.debug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ZMDebugPicker extends Activity {

    /**
     * Stored in result for every unsuccessful outcome: a cancelled picker, a missing URI, a launch
     * failure or a copy failure.
     */
    private static final String CANCELLED = "cancelled";
    /**
     * A result carrying any other request code finishes the activity without setting result, so
     * takeResult keeps returning null.
     */
    private static final int REQUEST = 11702;

    /**
     * volatile because it is written here and read by takeResult from whichever thread polls; null
     * means no answer yet.
     */
    private static volatile String result;

    /**
     * Logs, then starts the picker for a result; a null intent starts nothing.
     */
    public static void safedk_ZMDebugPicker_startActivityForResult_b4dbee9359f53c8e406617f36df29896(ZMDebugPicker picker, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zm/debug/ZMDebugPicker;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        picker.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST) {
            finish();
            return;
        }
        if (resultCode == RESULT_OK && intent != null) {
            data = intent.getData();
        } else {
            data = null;
        }
        result = data == null ? CANCELLED : copyToCache(data);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Recreated while the system picker is open: its answer comes to this instance, so no
        // second picker is launched.
        if (bundle != null) {
            return;
        }
        Intent intent;
        // API 33 and above uses the photo picker action; older versions use GET_CONTENT with
        // OPENABLE, so the returned URI can be opened as a stream.
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent("android.provider.action.PICK_IMAGES");
            intent.setType("image/*");
        } else {
            intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
        }
        // If starting the picker throws, the pick ends as cancelled instead of leaving result null
        // for good.
        try {
            safedk_ZMDebugPicker_startActivityForResult_b4dbee9359f53c8e406617f36df29896(this, intent, REQUEST);
        } catch (Exception e) {
            result = CANCELLED;
            finish();
        }
    }

    // Copies the picked image into the cache directory; returns its path or CANCELLED.
    private String copyToCache(Uri uri) {
        // A fixed name, so each pick replaces the file from the last one.
        File file = new File(getCacheDir(), "zmdebug-picked.jpg");
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                closeQuietly(inputStream);
                closeQuietly(null);
                return CANCELLED;
            }
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks: a 40000-byte image reads 16384, 16384 and 7232 bytes, then
            // -1 ends the loop.
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            String absolutePath = file.getAbsolutePath();
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            return absolutePath;
        } catch (Exception e) {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            return CANCELLED;
        } catch (Throwable t) {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            throw t;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clearing first keeps takeResult from returning the previous pick's answer while this one is
     * open.
     */
    public static void pick(Activity activity) {
        result = null;
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, new Intent(activity, ZMDebugPicker.class));
    }

    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (null != intent) {
            activity.startActivity(intent);
        }
    }

    /**
     * Does not clear the value, so repeated calls return the same answer until the next pick().
     */
    public static String takeResult() {
        return result;
    }
}
