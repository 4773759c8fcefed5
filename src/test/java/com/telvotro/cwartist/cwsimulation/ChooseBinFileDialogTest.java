/*
 * Tests ChooseBinFileDialog on a temporary folder: which rows it lists, how it refuses a file and
 * what it returns on select. Its static helpers for writing files, starting the dialog and
 * clicking rows by name are also used by SPPFragmentTest.
 */
package com.telvotro.cwartist.cwsimulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseBinFileDialogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes size bytes of repeating ASCII digits, so size 6 gives 012345.
     */
    static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < size; i++) {
                out.write('0' + i % 10);
            }
        }
    }

    /**
     * setup runs the activity through to resumed, so the list rows are laid out as children.
     */
    static ChooseBinFileDialog start(Intent intent) {
        return Robolectric.buildActivity(ChooseBinFileDialog.class, intent).setup().get();
    }

    /**
     * Only rows laid out as children of the list can be read this way.
     */
    static CharSequence rowName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.file_folder_name)).getText();
    }

    /** Clicks the row named name and returns whether it was there. */
    static boolean click(ChooseBinFileDialog dialog, String name) {
        ListView list = dialog.findViewById(R.id.file_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(rowName(list, i))) {
                // Returns whether the list had an item-click listener to call.
                return list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return false;
    }

    @Test
    public void listsFoldersThenFilteredFilesAndReturnsThePick() throws IOException {
        folder.newFolder("sub");
        File bin = folder.newFile("a.bin");
        write(bin, 6);
        write(folder.newFile("small.bin"), 5);
        write(folder.newFile("b.txt"), 10);
        ChooseBinFileDialog dialog = start(new Intent()
                .putExtra(ChooseBinFileDialog.CURRENT_PATH, folder.getRoot().getPath())
                .putExtra(ChooseBinFileDialog.FILTER, ".bin"));

        ListView list = dialog.findViewById(R.id.file_list);
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(rowName(list, i));
        }
        // The root and parent entries come first, then folders, then files matching the filter;
        // b.txt is left out.
        assertEquals(List.of("/", "../", "sub", "a.bin", "small.bin"), names);

        Button select = dialog.findViewById(R.id.select_button);
        // The 5-byte file is refused with an alert titled with its name and the select button
        // stays disabled; the 6-byte a.bin below is accepted.
        assertTrue(click(dialog, "small.bin"));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertTrue(shadowOf(refusal).getTitle().toString().startsWith("[small.bin]"));
        assertFalse(select.isEnabled());

        assertTrue(click(dialog, "a.bin"));
        select.performClick();
        // Select returns RESULT_OK with the file's full path and finishes the dialog.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(bin.getPath(),
                shadowOf(dialog).getResultIntent().getStringExtra(ChooseBinFileDialog.RETURN_PATH_RESULT));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aMissingStartFolderOpensTheRootWithNoParentEntry() {
        ChooseBinFileDialog dialog = start(new Intent().putExtra(ChooseBinFileDialog.CURRENT_PATH,
                new File(folder.getRoot(), "missing").getPath()));
        // A start path that does not exist opens the root, which has no parent row.
        assertFalse(click(dialog, "../"));
    }
}
