package helpers;

import android.content.Intent;

/**
 * Builds the broadcasts that carry one request: an action and a single string extra.
 */
public class IntentFactory {

    public static Intent create(String action, String key, String value) {
        return new Intent(action).putExtra(key, value);
    }
}
