package com.telvotro.cwartist.cwsimulation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user walk the file system and pick one file. The caller may pass a start folder in
 * CURRENT_PATH and a file-name suffix in FILTER. The chosen path comes back in RETURN_PATH_RESULT
 * with RESULT_OK.
 */
public class ChooseBinFileDialog extends Activity {
    public static final String CURRENT_PATH = "CURRENT_PATH";
    public static final String FILTER = "FILTERTYPE_FILTER";
    public static final String RETURN_PATH_RESULT = "RETURN_PATH_RESULT";

    /**
     * Levels order entries that share an image kind: root 0, parent 1, folder contents 2. This
     * keeps the two navigation entries at the top.
     */
    private static final int PARENT_FODLER_LEVEL = 1;
    private static final int ROOT_FOLDER_LEVEL = 0;
    private static final int FILES_IN_FOLDER_LEVEL = 2;

    /**
     * These ids also drive the sort order, so folders (0) always come before files (1).
     */
    private static final int FILE_IMAGE_ID = 1;
    private static final int FOLDER_IMAGE_ID = 0;

    private static final String ROOTPATH = "/";
    private static final String PARENTPATH = "../";

    /**
     * Files of this many bytes or fewer are refused with a dialog instead of being selectable.
     */
    private static final int MINIMUM_FILESIZE_BYTES = 5;

    private String mCurrentPath = ROOTPATH;

    private ArrayList<FileFolderItem> mFileFolderList;

    private FileListAdapter mAdaptor;

    private TextView mFilePathView;

    private Button mChooseButton;
    private File mSelectedFile;
    private String mFileTypeFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Set this dialog window layout to be defined in XML layout file */
        setContentView(R.layout.choose_image_file_dialog);

        /** Find the reference of listview and path view */
        mListView = findViewById(R.id.file_list);
        mFilePathView = findViewById(R.id.path);

        /** Initialize the select button. set it to disabled */
        mChooseButton = findViewById(R.id.select_button);
        mChooseButton.setEnabled(false);
        mChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only enabled once a file row was clicked, which is what sets
                // mSelectedFile.
                if (mSelectedFile != null) {
                    // The result reuses the starting intent, so any extras it carried
                    // (CURRENT_PATH, FILTER) are returned along with the path.
                    getIntent().putExtra(RETURN_PATH_RESULT, mSelectedFile.getPath());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        /** Initialize the file folder list, and the list view adaptor. Set the adaptor to the list view */
        mFileFolderList = new ArrayList<FileFolderItem>();
        // The adapter keeps this same list instance. browseFolder refills it in place and
        // notifies, so the field must not be reassigned.
        mAdaptor = new FileListAdapter(this, mFileFolderList);

        /** Get the file path passed on from the starting activity. if its not null, set the passed in path
         *  as current root path. If its null, then set the current root path to the system's root
         */
        String passInPath = getIntent().getStringExtra(CURRENT_PATH);
        if (passInPath == null) {
            Log.v("Bin", "ROOTPATH");
            mCurrentPath = ROOTPATH;
        } else {
            mCurrentPath = passInPath;
        }

        /** Get the file name extensions that must be filtered, which was passed on by the starting activity */
        mFileTypeFilter = getIntent().getStringExtra(FILTER);

        /** Populate the list view */
        browseFolder(mCurrentPath);

        /** Set the click listener for items in the list view. */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {

                // The position indexes mFileFolderList directly, because the adapter shows that
                // list and its ids equal positions.
                FileFolderItem item = mFileFolderList.get(position);
                if (item != null) {
                    // The root and parent entries store real paths ("/" and the parent folder), so
                    // they open like any other folder.
                    File itemFile = new File(item.getFilePath());

                    /** make sure user can see the highlighted selected item in the list view */
                    highlightSelectedItem(listview, view);

                    /** If the item is a folder */
                    if (itemFile.isDirectory()) {
                        /** Disable the select button */
                        mChooseButton.setEnabled(false);

                        /** Make sure the folder is readable/accessible by this application */
                        if (itemFile.canRead()) {

                            /** Browse the clicked folder */
                            browseFolder(item.getFilePath());
                        }
                    } else if (itemFile.length() <= MINIMUM_FILESIZE_BYTES) {
                        /** Else the item is a file, make sure the file size is bigger than the minimum */
                        /** tell the user that the selected file is too small */
                        showDialog(itemFile.getName());
                    } else {
                        /** Else the item is a file. Set the selected file to this item and enable the select button */
                        mSelectedFile = itemFile;
                        // Only reached for files larger than MINIMUM_FILESIZE_BYTES, e.g. a 6-byte
                        // file.
                        view.setSelected(true);
                        mChooseButton.setEnabled(true);
                    }
                }
            }

        });
        // The list was already filled by browseFolder above, so the first layout shows the start
        // folder.
        mListView.setAdapter(mAdaptor);
    }

    private ListView mListView;

    /** Browse a folder's content and add the content into the mFileFolderList as entry items */
    private void browseFolder(String path) {
        // Cleared first so each browse replaces the entries rather than appending to them.
        mFileFolderList.clear();
        mCurrentPath = path;
        File selectedFolder = new File(mCurrentPath);
        File[] folderContent;

        /** Make sure the passed in folder path is valid */
        if (!selectedFolder.exists()) {
            /** Reset the current folder to system root */
            selectedFolder = new File(ROOTPATH);
            mCurrentPath = ROOTPATH;
        }
        /** Then get the folder's content as an array of file */
        if (mFileTypeFilter == null) {
            /** if no filter, add all files regardless of extension type */
            folderContent = selectedFolder.listFiles();
        } else {
            /** if a filter type is given, add only files with the selected extension type into the array */
            folderContent = selectedFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {

                    /** only filter file names ending with the mFileTypeFilter variable */
                    boolean result = true;
                    // Folders always pass, so the user can still descend into them. The filter
                    // applies to files only and is a case-sensitive suffix match: ".bin" keeps
                    // "a.bin" but not "A.BIN".
                    if (!pathname.isDirectory()) {
                        String fileName = pathname.getName();
                        result = fileName.endsWith(mFileTypeFilter);
                    }
                    return result;
                }
            });
        }

        /** set the current path text view content to the current path */
        mFilePathView.setText(getText(R.string.location) + ": " + mCurrentPath);

        /** Create the [go to root directory] and [go to parent directory] items. These create new entries
         *  in the list view, they can be selected just like any other file/folder */
        if (!mCurrentPath.equals(ROOTPATH)) {
            // At "/" neither navigation entry is added.
            FileFolderItem item = new FileFolderItem(ROOTPATH, ROOTPATH, FOLDER_IMAGE_ID, ROOT_FOLDER_LEVEL);
            mFileFolderList.add(item);

            // Holds the real parent path, e.g. "/sdcard/data" gives "/sdcard". getParent returns
            // null when the path has no parent.
            FileFolderItem parentItem = new FileFolderItem(PARENTPATH, selectedFolder.getParent(),
                    FOLDER_IMAGE_ID, PARENT_FODLER_LEVEL);
            mFileFolderList.add(parentItem);
        }

        /** Create the file/folder items under this folder, to be added into the list view.
         *  The content is null when the folder can't be listed */
        if (folderContent != null) {
            // When the folder cannot be listed, only the navigation entries remain.
            for (File file : folderContent) {
                FileFolderItem item;
                if (file.isDirectory()) {

                    /** The file item is a folder item, so set the image accordingly, set the level to be FILES_IN_FOLDER_LEVEL */
                    item = new FileFolderItem(file.getName(), file.getPath(), FOLDER_IMAGE_ID, FILES_IN_FOLDER_LEVEL);
                    mFileFolderList.add(item);
                } else {

                    /** The file item is a file item, so set the image accordingly, set the level to be FILES_IN_FOLDER_LEVEL */
                    item = new FileFolderItem(file.getName(), file.getPath(), FILE_IMAGE_ID, FILES_IN_FOLDER_LEVEL);
                    mFileFolderList.add(item);
                }
            }
        }

        // Sorted only after every entry is added; the order comes from FileFolderItem.compareTo.
        Collections.sort(mFileFolderList);
        mAdaptor.notifyDataSetChanged();
    }

    /** Show a dialog to notify user of a error */
    private void showDialog(String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        // The title names the refused file so the user sees which entry was rejected.
        builder.setTitle("[" + fileName + "] " + getText(R.string.cant_load_selected_file));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /** Highlights the selected item in the list view, by changing the color */
    private void highlightSelectedItem(AdapterView<?> listview, View view) {
        /** Reset all items' color in the list view */
        for (int i = 0; i < listview.getChildCount(); i++) {
            // Only the rows currently on screen are reset, because rows scrolled off are not
            // children of the list view.
            listview.getChildAt(i).setBackgroundColor(Color.BLACK);
        }

        /** Change the selected item's color in the list view */
        view.setBackgroundColor(Color.BLUE);
    }

    /** An entry of the file list; folders sort before files, then by level, then alphabetically */
    private class FileFolderItem implements Comparable<FileFolderItem> {
        public String fileName = null;
        public String filePath = null;
        public int imageId;
        public int level;

        public FileFolderItem(String fileName, String filePath, int imageId, int level) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.imageId = imageId;
            this.level = level;
        }

        public String getFileName() {
            return fileName;
        }

        public int getImageid() {
            return imageId;
        }

        public String getFilePath() {
            return filePath;
        }

        /**
         * Example: "../" (folder, level 1) comes before "data" (folder, level 2), which comes
         * before "a.bin" (file, level 2).
         */
        @Override
        public int compareTo(FileFolderItem p) {
            /** Folders go before files */
            if (imageId > p.imageId) {
                return 1;

            } else if (imageId < p.imageId) {
                return -1;

                /** else if the two objects are on the same level, then sort alphabetically */
            } else if (level == p.level) {
                // Names are compared lowercased, so "Bin" and "bin" are equal here and the sort
                // keeps their listing order.
                return fileName.toLowerCase().compareTo(
                        p.fileName.toLowerCase());

                /** else the item with the lower level goes first */
            } else if (level > p.level) {
                return 1;

            } else if (level < p.level) {
                return -1;
            }

            return 0;
        }
    }

    /** A simple list view adapter, to show files and folders in the list view */
    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<FileFolderItem> mList = null;

        public FileListAdapter(Context context, ArrayList<FileFolderItem> fileFolderList) {
            mList = fileFolderList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return (mList == null) ? null : (mList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: the holder is created only when inflating and reused after that.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.choose_image_listview_item, parent, false);
                holder = new ViewHolder();
                holder.fileName = convertView
                        .findViewById(R.id.file_folder_name);
                holder.imageView = convertView
                        .findViewById(R.id.file_folder_image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may still carry the highlight of the entry it showed before.
            convertView.setBackgroundColor(Color.BLACK);

            FileFolderItem item = mList.get(position);
            holder.fileName.setText(item.getFileName());
            int imageId = item.getImageid();

            // Only ids 0 and 1 are drawn; any other id keeps the image left by a recycled row.
            if (imageId == FILE_IMAGE_ID) {
                holder.imageView.setImageResource(R.drawable.file_image);

            } else if (imageId == FOLDER_IMAGE_ID) {
                holder.imageView.setImageResource(R.drawable.folder_image);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView fileName;
            ImageView imageView;
        }
    }
}
