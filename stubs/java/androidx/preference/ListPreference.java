// Stand-in: androidx.preference's ListPreference (served only as an AAR that needs Gradle's R classes).
package androidx.preference;

import android.content.Context;

public class ListPreference extends Preference {
    public ListPreference(Context context) {
        super(context);
    }
}
