/*
 * Looks up text by string resource id, hiding where the text comes from.
 */
package app.strings;

import android.support.annotation.StringRes;

public interface StringProvider {
    String getString(@StringRes int resId);
}
