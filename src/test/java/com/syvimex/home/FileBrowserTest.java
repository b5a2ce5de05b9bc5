/*
 * Runs file_browser_view over a small tree made in the app's files folder: pick holds the folder
 * sub, which holds an empty a.bin. Each entry is clicked by its visible name, and the test then
 * checks the path label, the activity's result and whether it finishes.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oha.happydoit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The file picker: going into a folder, picking a file (result 1 with its name and path) and
 * Back, which climbs to the root and then closes the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private File root;

    @Before
    public void setUp() throws Exception {
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
        new File(root, "sub").mkdirs();
        new File(root, "sub/a.bin").createNewFile();
    }

    /**
     * The rootPath extra sets the folder the picker starts in and climbs back to; setup runs the
     * activity through create, start and resume.
     */
    private file_browser_view start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), file_browser_view.class);
        intent.putExtra("rootPath", root.getPath());
        return Robolectric.buildActivity(file_browser_view.class, intent).setup().get();
    }

    /**
     * Adapter items are compared to the name with equals, so they must be the plain entry names. A
     * name not in the list fails the test instead of clicking nothing.
     */
    private static void click(file_browser_view activity, String name) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void pickingAFileReturnsItsNameAndPath() {
        file_browser_view activity = start();
        click(activity, "sub");
        assertEquals(new File(root, "sub").getPath(), ((TextView) activity.findViewById(R.id.mPath)).getText().toString());
        click(activity, "a.bin");

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // Picking a file finishes with result code 1. FileName carries just the name, while
        // rootPath carries the full path of the picked file.
        assertEquals(1, shadow.getResultCode());
        assertEquals("a.bin", shadow.getResultIntent().getStringExtra("FileName"));
        assertEquals(new File(root, "sub/a.bin").getPath(), shadow.getResultIntent().getStringExtra("rootPath"));
    }

    @Test
    public void backClimbsToTheRootThenCloses() {
        file_browser_view activity = start();
        click(activity, "sub");

        activity.onBackPressed();
        // The first Back only moves up one level.
        assertFalse(activity.isFinishing());
        // Both sides go through File, whose constructor drops a trailing separator, so the label
        // may or may not end in a slash.
        assertTrue(new File(root.getPath()).equals(new File(((TextView) activity.findViewById(R.id.mPath)).getText().toString())));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
