/*
 * Shows the settings from R.xml.preferences and handles three clickable entries: clearing recent
 * search suggestions, logging out and opening AccountActivity. Logging out unregisters the
 * logged-in user from cloud messaging, clears the stored registration id, then sets result code
 * 1001 on the activity and finishes it, leaving the rest of logout to the activity that started
 * this screen.
 */
package com.miderio.rate_this;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int RESULT_LOG_OUT = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The keys search_history, log_out and user_settings must exist in the preferences XML;
        // otherwise findPreference gives null and attaching a listener fails.
        Preference search = findPreference("search_history");
        search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Toast.makeText(getActivity(), "Search History Cleared", Toast.LENGTH_SHORT).show();
                // Authority and mode must match the suggestion provider that saved the queries, or
                // clearHistory acts on a different store.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                        MyCustomSuggestionProvider.AUTHORITY, MyCustomSuggestionProvider.MODE);
                suggestions.clearHistory();
                return true;
            }
        });

        Preference logout = findPreference("log_out");
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // unregister google cloud messaging
                GCM g = new GCM(getActivity());
                g.unRegister(PrefActivity.getLoggedInUserId(getActivity()));
                g.clearRegistrationId(getActivity());

                Intent i = new Intent();
                getActivity().setResult(RESULT_LOG_OUT, i);
                getActivity().finish();
                return true;
            }
        });

        Preference userInfo = findPreference("user_settings");
        userInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent iSettings = new Intent(getActivity(), AccountActivity.class);
                startActivity(iSettings);
                return true;
            }
        });
    }

    /**
     * Only the search_history key is tested, and its branch takes no action.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
        if (key.equals("search_history")) {
        }
    }
}
