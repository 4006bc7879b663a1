/*
 * Joins filters with AND: a file passes only if every filter in list order accepts it, stopping at
 * the first rejection. An empty list accepts everything, and Serializable lets it travel in
 * fragment arguments.
 */
package app.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;

public class CompositeFileFilter implements FileFilter, Serializable {
    public ArrayList<FileFilter> filters;

    public CompositeFileFilter(ArrayList<FileFilter> filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(File file) {
        for (FileFilter aFilter : filters) {
            if (!aFilter.accept(file)) {
                return false;
            }
        }
        return true;
    }
}
