package com.elvalio.itelmobiledialer.sms;

/**
 * Shows the newest message, the last row of the thread.
 */
final class ScrollToBottom implements Runnable {
    private final ShowSMSDetailsActivity activity;

    ScrollToBottom(ShowSMSDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.smsListView.setSelection(activity.smsListView.getCount() - 1);
    }
}
