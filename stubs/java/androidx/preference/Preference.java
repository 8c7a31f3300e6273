// Stand-in: androidx.preference's Preference (served only as an AAR that needs Gradle's R classes): made with a Context, gives it back.
package androidx.preference;

import android.content.Context;

public class Preference {
    private final Context context;

    public Preference(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
