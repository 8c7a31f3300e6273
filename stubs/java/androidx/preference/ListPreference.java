// Stand-in: androidx.preference's ListPreference (served only as an AAR that needs Gradle's R classes): the entry shown for the chosen value.
package androidx.preference;

import android.content.Context;

import java.util.Arrays;

public class ListPreference extends Preference {
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context) {
        super(context);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The entry at the chosen value's index among the entry values, or null when none is chosen. */
    public CharSequence getEntry() {
        // Matches with String.equals, so a non-String entry value never matches here; androidx
        // compares the toString() of each entry value.
        int index = value == null || entryValues == null ? -1 : Arrays.asList(entryValues).indexOf(value);
        return index >= 0 && entries != null ? entries[index] : null;
    }
}
