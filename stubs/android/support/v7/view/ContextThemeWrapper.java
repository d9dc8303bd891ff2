/*
 * Stand-in for appcompat-v7's ContextThemeWrapper (the app does not use appcompat). Glide 4 names
 * it where it loads a placeholder or error drawable and falls back to the framework when
 * appcompat is absent; Android's runtime allows that, but the JVM's verifier refuses Glide's
 * class unless the name is found. AppCompatResources stays absent, so Glide takes its fallback.
 */
package android.support.v7.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, 0);
        getTheme().setTo(theme);
    }
}
