// Stand-in: a list of entries, under its renamed package.
package collection;

import java.util.ArrayList;

public class EntryList extends ArrayList<Object> {
}
