/*
 * Accepts a file when its whole name matches the pattern, since matches needs a full match.
 * Directories pass without matching unless hideDirectories is set. For example, with .*\.txt and
 * false, notes.txt and any folder pass, but a.png does not.
 */
package app.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.regex.Pattern;

public class PatternFileFilter implements FileFilter, Serializable {
    public Pattern pattern;
    public boolean hideDirectories;

    public PatternFileFilter(Pattern pattern, boolean hideDirectories) {
        this.pattern = pattern;
        this.hideDirectories = hideDirectories;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() && !hideDirectories) {
            return true;
        }
        if (pattern.matcher(file.getName()).matches()) {
            return true;
        }
        return false;
    }
}
