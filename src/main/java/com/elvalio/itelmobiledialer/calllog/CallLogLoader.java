package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.CallLogManager;

/**
 * Loads the first pageNumber pages of 50 calls of the fragment's call-log type, newest first, and
 * reloads when the log changes.
 */
final class CallLogLoader extends CursorLoader {
    private final CallLogFragment fragment;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    CallLogLoader(CallLogFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public Cursor loadInBackground() {
        String selection = null;
        String[] args = null;
        switch (fragment.callLogType) {
            case voip:
                selection = "type != ?";
                args = new String[]{"3"};
                break;
            case missed:
                selection = "type = ?";
                args = new String[]{"2"};
                break;
            case accessNumber:
                selection = "type = ?";
                args = new String[]{"3"};
                break;
        }
        Cursor cursor = CallLogManager.getInstance(getContext()).getCalls(selection, args, fragment.pageNumber * 50);
        cursor.registerContentObserver(observer);
        return cursor;
    }

    /** On the main thread, where the fragment reads its cursor. */
    @Override
    public void deliverResult(Cursor cursor) {
        fragment.cursor = cursor;
        fragment.cursorCount = cursor.getCount();
        super.deliverResult(cursor);
    }
}
