/*
 * The loader's background thread calls ContactCache.load, and LoaderManager hands its completion
 * back to the callbacks on the main thread, where the local broadcast is sent. The loader's
 * Boolean result is never read; only the fact that it finished matters.
 */
package startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.service.DialerService;

import broadcast.LocalBroadcastHelper;
import contacts.ContactCache;
import helpers.IntentFactory;

/**
 * Start of the dial pad: starts the dialer service and fills the contact cache in the background,
 * then tells the lists that names and photos are known ("CONTACT_LOADED_INTENT_FILTER").
 */
public class ServiceInitializer {

    public static void initialize(final Activity activity, LoaderManager loaderManager) {
        activity.startService(new Intent(activity, DialerService.class));
        // Id 0 is the only loader used here. If this manager already holds loader 0, initLoader
        // reuses it instead of creating another, so repeated calls do not start parallel loads.
        loaderManager.initLoader(0, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return new ContactCacheLoader(activity);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean loaded) {
                LocalBroadcastHelper.getInstance(activity).sendBroadcast(IntentFactory.create(
                        "CONTACT_LOADED_INTENT_FILTER", "TYPE_CONTACT_INFO_LOADED_SIGNAL", ""));
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    private static class ContactCacheLoader extends AsyncTaskLoader<Boolean> {

        ContactCacheLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // AsyncTaskLoader does not load on its own when started; without forceLoad,
            // loadInBackground never runs. Nothing is cached, so each start reloads the contacts.
            forceLoad();
        }

        @Override
        public Boolean loadInBackground() {
            ContactCache.load(getContext());
            return true;
        }
    }
}
