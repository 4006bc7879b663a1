/*
 * Lists one directory in a RecyclerView. The lifecycle order matters: onAttach takes the host
 * activity as the selection listener, and onCreateView inflates the layout and finds the list and
 * empty views. onViewCreated then reads the path and filter from the arguments, lists and sorts
 * the directory, and wires up the adapter, its click listener and the empty view. onDetach clears
 * the listener so that later row clicks are not forwarded.
 */
package app.browser;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.R;
import app.filter.CompositeFileFilter;
import app.sort.FileComparator;

import com.cytatro.filemanager.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FolderFragment extends Fragment {
    public FileAdapter adapter;
    public View emptyView;
    public CompositeFileFilter filter;
    public FileSelectionListener listener;
    public String path;
    public EmptyRecyclerView recyclerView;

    public interface FileSelectionListener {
        void onFileSelected(File file);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FileSelectionListener, or this cast throws
        // ClassCastException.
        this.listener = (FileSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_folder, container, false);
        this.recyclerView = root.findViewById(R.id.directory_recycler_view);
        this.emptyView = root.findViewById(R.id.directory_empty_view);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The path is only replaced when the argument is present, so it must come from the
        // arguments or be set beforehand; new File(null) throws NullPointerException.
        if (getArguments().getString("arg_file_path") != null) {
            this.path = getArguments().getString("arg_file_path");
        }
        // A missing filter leaves null, and listFiles with a null filter accepts every entry.
        this.filter = (CompositeFileFilter) getArguments().getSerializable("arg_filter");
        File[] entries = new File(this.path).listFiles(this.filter);
        // listFiles returns null when the path is not a readable directory; an empty list then
        // lets the empty view show.
        List files = entries == null ? new ArrayList() : Arrays.asList(entries);
        if (entries != null) {
            // Arrays.asList is backed by the array, so this sorts entries in place: directories
            // first, then names ignoring case.
            Collections.sort(files, new FileComparator());
        }
        this.adapter = new FileAdapter(getActivity(), files);
        // Must be set before the adapter is attached, since each row takes this listener when its
        // holder is created.
        this.adapter.itemClickListener = new FolderClickListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setEmptyView(this.emptyView);
    }
}
