// Stand-in for MaterialIntroView's PreferencesManager: remembers, in shared preferences, which
// usage ids were already shown (MaterialIntroView shows each id once); resetAll forgets them all.
package co.mobiwise.materialintro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private final SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences("material_intro_preferences", Context.MODE_PRIVATE);
    }

    public boolean isDisplayed(String id) {
        return preferences.getBoolean(id, false);
    }

    public void setDisplayed(String id) {
        preferences.edit().putBoolean(id, true).apply();
    }

    public void resetAll() {
        preferences.edit().clear().apply();
    }
}
