/*
 * Shows a list of files in a RecyclerView: each row gets an icon and description from FileTypes
 * and the file's name. A row click finds the clicked position, reaches the owning FolderFragment
 * through the FolderClickListener that was set before the rows were created, and passes the file
 * at that position in the fragment's adapter list to the fragment's selection listener.
 */
package app.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.sort.FileTypes;

import java.io.File;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter {
    public List<File> files;
    /**
     * Must be set before rows are created, because onCreateViewHolder hands it to each holder and
     * the click handler casts it to FolderClickListener.
     */
    public ItemClickListener itemClickListener;

    public FileAdapter(Context context, List<File> data) {
        this.files = data;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The raw adapter type needs this cast; it holds because onCreateViewHolder only creates
        // FileViewHolder.
        FileViewHolder viewHolder = (FileViewHolder) holder;
        File file = files.get(position);
        FileTypes.FileType fileType = FileTypes.getFileType(file);
        viewHolder.icon.setImageResource(fileType.getIcon());
        viewHolder.subtitle.setText(fileType.getDescription());
        viewHolder.title.setText(file.getName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.file_item, parent, false);
        return new FileViewHolder(view, itemClickListener);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView subtitle;
        public TextView title;

        public FileViewHolder(View view, ItemClickListener clickListener) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = FileViewHolder.this.getAdapterPosition();
                    FolderFragment fragment = ((FolderClickListener) clickListener).folderFragment;
                    FolderFragment.FileSelectionListener fileSelectionListener = fragment.listener;
                    // The fragment clears its listener on detach, so clicks made after that are
                    // ignored.
                    if (fileSelectionListener != null) {
                        // Reads the file from the fragment's adapter, which is this adapter once
                        // FolderFragment has wired it up.
                        fileSelectionListener.onFileSelected(fragment.adapter.files.get(position));
                    }
                }
            });
            icon = view.findViewById(R.id.item_file_image);
            title = view.findViewById(R.id.item_file_title);
            subtitle = view.findViewById(R.id.item_file_subtitle);
        }
    }

    public interface ItemClickListener {
    }
}
