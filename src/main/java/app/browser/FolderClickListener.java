/*
 * Carries a FolderFragment into FileAdapter rows so a row click can reach it.
 */
package app.browser;

public class FolderClickListener implements FileAdapter.ItemClickListener {
    public final FolderFragment folderFragment;

    public FolderClickListener(FolderFragment fragment) {
        this.folderFragment = fragment;
    }
}
