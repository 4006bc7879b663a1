/*
 * Maps a file to folder, audio or other. getFileType checks the directory flag first, then the
 * name's extension, and each kind carries its drawable and string ids.
 */
package app.sort;

import java.io.File;
import java.util.Locale;

import app.R;

/**
 * The kind of a file as the picker shows it: an icon and a one-word description.
 */
public class FileTypes {

    public enum FileType {
        DIRECTORY(R.drawable.ic_file_folder, R.string.file_type_directory),
        AUDIO(R.drawable.ic_file_audio, R.string.file_type_audio),
        OTHER(R.drawable.ic_file_other, R.string.file_type_other);

        private final int icon;
        private final int description;

        FileType(int icon, int description) {
            this.icon = icon;
            this.description = description;
        }

        public int getIcon() {
            return icon;
        }

        public int getDescription() {
            return description;
        }
    }

    public static FileType getFileType(File file) {
        if (file.isDirectory()) {
            return FileType.DIRECTORY;
        }
        // Lower-cased with a fixed locale so the check ignores case whatever the device language,
        // e.g. "Song.MP3" counts as audio.
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".wav")) {
            return FileType.AUDIO;
        }
        return FileType.OTHER;
    }
}
