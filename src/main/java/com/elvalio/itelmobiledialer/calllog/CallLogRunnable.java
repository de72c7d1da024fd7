package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

/**
 * Starts the call-log loader once the fragment's view exists.
 */
final class CallLogRunnable implements Runnable {
    private final CallLogFragment fragment;

    CallLogRunnable(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
