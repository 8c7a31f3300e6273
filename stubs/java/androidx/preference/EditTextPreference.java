// Stand-in: androidx.preference's EditTextPreference (served only as an AAR that needs Gradle's R classes).
package androidx.preference;

import android.content.Context;

public class EditTextPreference extends Preference {
    public EditTextPreference(Context context) {
        super(context);
    }
}
