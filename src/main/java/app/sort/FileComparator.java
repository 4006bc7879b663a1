/*
 * Puts directories before regular files, then sorts by name ignoring case. For example, folder Zed
 * comes before file a.txt, and B.txt comes after a.txt.
 */
package app.sort;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {
    @Override
    public int compare(Object object, Object object2) {
        File a = (File) object;
        File b = (File) object2;
        if (a == b) {
            return 0;
        }
        if (a.isDirectory() && b.isFile()) {
            return -1;
        }
        if (a.isFile() && b.isDirectory()) {
            return 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
