// Stand-in: androidx.preference's EditTextPreference (served only as an AAR that needs Gradle's R classes): holds the entered text.
package androidx.preference;

import android.content.Context;

public class EditTextPreference extends Preference {
    private String text;

    public EditTextPreference(Context context) {
        super(context);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Only stores the text in this stub; androidx's setText also persists it and notifies the
        // preference's listeners.
        this.text = text;
    }
}
