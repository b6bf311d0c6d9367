/*
 * Records the elapsed-realtime nanoseconds at the moment the system creates this provider, for
 * reading elsewhere in the package. Every data operation does nothing and returns null or 0.
 */
package com.zm.launchtracker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

/**
 * Declared in the manifest so that the system creates it when the process starts, before
 * Application.onCreate, and records that moment for LaunchTracker. It serves no data.
 */
public final class BootstrapProvider extends ContentProvider {

    /**
     * volatile makes the value written in onCreate visible to readers on other threads; it stays 0
     * until onCreate runs.
     */
    static volatile long PROCESS_START_NS;

    @Override
    public boolean onCreate() {
        PROCESS_START_NS = SystemClock.elapsedRealtimeNanos();
        // Returning true tells the system that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
