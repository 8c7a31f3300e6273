/*
 * Collects INI-style lines delivered through LineListener. A "[name]" line starts a fresh
 * Properties for that section. Each following "key=value" line is stored in it, and the section is
 * put into sections again. As a result, a section header with no pairs never appears in sections,
 * and pair lines before the first header are ignored because currentProps is still null. A
 * repeated section name starts over and replaces the earlier properties once its first pair is
 * read. getValue falls back to the default for an unknown section or key.
 */
package app.infoc2;

import kotlin.text.Regex;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Properties;

/** Collects "[section]" and "key=value" lines into one Properties object per section. */
public final class IniParser implements LineListener {
    public static int defaultPriority = 2;
    public String currentSection;
    public Properties currentProps;
    public boolean done;
    public HashMap<String, Properties> sections;
    public static final Regex sectionPattern = new Regex("\\[(.*)\\]");
    public static final Regex pairPattern = new Regex(".*=.*");

    @Override // app.infoc2.LineListener
    public final void onLine(String line) {
        Intrinsics.checkNotNullParameter(line, "line");
        // matches() needs the whole line to fit, so "[a]b" is treated as neither a section nor,
        // lacking '=', a pair.
        if (sectionPattern.toPattern().matcher(line).matches()) {
            // Every bracket is removed, not just the outer pair, so "[a[b]]" becomes section "ab".
            this.currentSection = line.replace("[", "").replace("]", "");
            this.currentProps = new Properties();
        } else if (pairPattern.toPattern().matcher(line).matches() && this.currentProps != null) {
            // The split is at the first '=', so "k=a=b" gives key "k" and value "a=b". Spaces
            // around '=' are kept.
            int index = line.indexOf("=");
            String key = line.substring(0, index);
            String value = line.substring(index + 1);
            Properties properties = this.currentProps;
            properties.setProperty(key, value);
            HashMap<String, Properties> hashMap = this.sections;
            String sectionName = this.currentSection;
            Properties sectionProps = this.currentProps;
            hashMap.put(sectionName, sectionProps);
        }
    }

    @Override // app.infoc2.LineListener
    public final void onDone(boolean done) {
        this.done = done;
    }

    /** The value of key in section, or defaultValue when either is missing. */
    public final String getValue(String section, String key, String defaultValue) {
        Properties properties = this.sections.get(section);
        return properties == null ? defaultValue : properties.getProperty(key, defaultValue);
    }
}
