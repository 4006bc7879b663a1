package com.cytatro.filemanager.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;

import app.R;
import app.browser.FolderFragment;

/**
 * Browses the device's storage with FolderFragment, one page per folder, starting at the storage
 * root. The "arg_filter" extra decides which entries are listed; a chosen file comes back as
 * "result_file_path", a chosen folder is opened.
 */
public class FilePickerActivity extends Activity implements FolderFragment.FileSelectionListener {
    public static final String ARG_FILTER = "arg_filter";
    public static final String RESULT_FILE_PATH = "result_file_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_content, createFolderFragment(Environment.getExternalStorageDirectory()))
                    .commit();
        }
    }

    private Fragment createFolderFragment(File folder) {
        Bundle args = new Bundle();
        args.putString("arg_file_path", folder.getAbsolutePath());
        Serializable filter = getIntent().getSerializableExtra(ARG_FILTER);
        args.putSerializable(ARG_FILTER, filter);
        FolderFragment fragment = new FolderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onFileSelected(File file) {
        if (file.isDirectory()) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, createFolderFragment(file))
                    .addToBackStack(file.getAbsolutePath())
                    .commit();
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
            finish();
        }
    }
}
