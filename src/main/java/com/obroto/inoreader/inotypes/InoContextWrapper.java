package com.obroto.inoreader.inotypes;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.obroto.inoreader.utils.MiscUtils;

import java.util.Locale;

/**
 * Wraps an activity's base context so its resources resolve in the app language chosen in the
 * settings rather than the system one.
 */
public class InoContextWrapper extends ContextWrapper {

    public InoContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a context whose configuration uses the Locale for language, an app language code
     * such as "de" or "pt-BR" mapped by MiscUtils.getLocale. A null or empty language keeps the
     * context's own locale. The context's configuration is copied, not changed.
     */
    public static ContextWrapper wrap(Context context, String language) {
        // The copy keeps the base context's own configuration unchanged for everything else that
        // uses it.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (language != null && language.length() > 0) {
            Locale locale = MiscUtils.getLocale(language);
            config.setLocale(locale);
        }
        // createConfigurationContext gives a new context, so the original keeps its own locale.
        return new InoContextWrapper(context.createConfigurationContext(config));
    }
}
