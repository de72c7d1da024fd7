package cursoradapter;

import android.content.Context;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Base of the app's cursor adapters; with autoRequery the cursor is queried again when its data
 * changes.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    public BaseCursorAdapter(Context context, boolean autoRequery) {
        super(context, null, autoRequery);
    }
}
