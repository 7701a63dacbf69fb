/*
 * Tests the clip browser against real files in the app's video folder. clip writes a file of a
 * given size and modification time and registers a duration for it with
 * ShadowMediaMetadataRetriever; each test makes its clips first and then calls openBrowser, which
 * reaches the browser through the record screen's browser button so the browser gets the same
 * intent the app would send. cell and title read views out of bound grid cells. The tests cover
 * which files are listed and in what order, duration labels, the delete dialog across recreation,
 * opening a clip in replay, sharing, and the zero duration of an unreadable file.
 */
package obdato.co.instantreplay.browseractivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import obdato.co.instantreplay.Device;
import obdato.co.instantreplay.R;
import obdato.co.instantreplay.recordactivity.RecordActivity;
import obdato.co.instantreplay.replayactivity.ReplayActivity;
import obdato.co.instantreplay.utils.CameraHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every clip is written here; the getter makes the folder when missing.
     */
    private final String folder = CameraHelper.getOutputDirectoryPath(CameraHelper.MEDIA_TYPE_VIDEO);
    private RecordActivity record;
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;
    private RecyclerView grid;

    /**
     * Writes bytes zero bytes, sets the modification time used for ordering, and registers
     * durationMs as the clip's duration under its file Uri.
     */
    private File clip(String name, int bytes, long modified, String durationMs) throws IOException
    {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Size matters: the first test uses a 100-byte clip to check that tiny files are
            // dropped.
            out.write(new byte[bytes]);
        }
        file.setLastModified(modified);
        // The duration is found only when the browser reads metadata from a data source for this
        // same file Uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    /** Opens the browser from the record screen's browser button. */
    private void openBrowser()
    {
        // Must come before the record screen is built, so permissions and cameras exist.
        Device.give();
        record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        record.findViewById(R.id.record_browser).performClick();
        // The record screen starts the browser for a result; its intent is reused so the browser
        // gets the same extras.
        Intent intent = shadowOf(record).peekNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        browser = controller.get();
        grid = browser.findViewById(R.id.browser_recycler_view);
        // Lets pending main-thread work, such as binding the grid's cells, run before the tests
        // read them.
        shadowOf(getMainLooper()).idle();
    }

    private View cell(int position, int id)
    {
        // Works only for positions that have a bound view holder; any other position makes
        // findViewHolderForAdapterPosition return null.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String title(int position)
    {
        return ((TextView) cell(position, R.id.browser_cell_title)).getText().toString();
    }

    @Test
    public void listsClipsNewestFirstAndReturnsOnBack() throws Exception
    {
        // Times run from 1000000 to 5000000 ms. The newest, notes.txt, is not an .mp4 file, and
        // small.mp4, the newest .mp4, is too small, so the expected order is b (3000000), c
        // (2000000), a (1000000).
        clip("a.mp4", 6000, 1000000, "3000");
        clip("b.mp4", 7000, 3000000, "12400");
        clip("c.mp4", 8000, 2000000, "900");
        File small = clip("small.mp4", 100, 4000000, "1000");
        clip("notes.txt", 7000, 5000000, "1000");
        // A directory with an .mp4 name, which must not be listed.
        new File(folder, "folder.mp4").mkdir();
        openBrowser();

        assertEquals(folder, ((TextView) browser.findViewById(R.id.browser_title)).getText().toString());
        // Three cells: the text file, the directory and the tiny clip are all left out.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("b.mp4", title(0));
        assertEquals("c.mp4", title(1));
        assertEquals("a.mp4", title(2));
        // The tiny clip is deleted from disk, not just hidden.
        assertFalse(small.exists());
        // Durations fill in after binding, so the test waits until the last cell shows one.
        Device.waitFor(() -> ((TextView) cell(2, R.id.browser_cell_duration)).getText().length() > 0);
        // 12400 ms is shown as whole seconds, 12s.
        assertEquals("12s", ((TextView) cell(0, R.id.browser_cell_duration)).getText().toString());
        assertEquals("3s", ((TextView) cell(2, R.id.browser_cell_duration)).getText().toString());

        browser.findViewById(R.id.browser_back).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Back returns RESULT_OK with an empty selectedVideo, meaning no clip was picked.
        assertEquals("", shadowOf(browser).getResultIntent().getStringExtra("selectedVideo"));
    }

    @Test
    public void deleteAsksFirstThenRemovesFileAndCell() throws Exception
    {
        // c has the latest time, so it is the top cell.
        File a = clip("a.mp4", 6000, 1000000, "3000");
        File b = clip("b.mp4", 6000, 2000000, "3000");
        File c = clip("c.mp4", 6000, 3000000, "3000");
        openBrowser();

        cell(0, R.id.browser_cell_delete).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Negative cancels: the file and its cell both stay.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(c.exists());
        assertEquals(3, grid.getAdapter().getItemCount());

        cell(0, R.id.browser_cell_delete).performClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(c.exists());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("b.mp4", title(0));

        // The cells after the removed one were bound again, so the next delete hits the right one.
        cell(1, R.id.browser_cell_delete).performClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("b.mp4", title(0));

        // The screen is recreated with the dialog open, then once more after a process restart
        // that leaves the dialog only its saved state; the dialog then removes the new cell.
        cell(0, R.id.browser_cell_delete).performClick();
        shadowOf(getMainLooper()).idle();
        controller.recreate();
        // Clearing these statics makes the second recreation behave like a restarted process,
        // where the dialog has only its saved state to find the clip.
        ReflectionHelpers.setStaticField(BrowserActivity.DeleteDialogFragment.class, "localVideo", null);
        ReflectionHelpers.setStaticField(BrowserActivity.DeleteDialogFragment.class, "mDeleteDialogListener", null);
        controller.recreate();
        // The recreated activity has a new grid, so it is looked up again.
        grid = controller.get().findViewById(R.id.browser_recycler_view);
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(b.exists());
        // b was the last clip, so the grid is now empty.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void thumbnailPlaysClipInReplay() throws Exception
    {
        File a = clip("a.mp4", 6000, 1000000, "3000");
        openBrowser();
        // Tapping a thumbnail opens replay with the clip's path and marks the browser as the
        // caller.
        cell(0, R.id.browser_cell_thumb).performClick();
        Intent replay = shadowOf(browser).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(a.getPath(), replay.getStringExtra("path"));
        assertEquals("browser", replay.getStringExtra("parentActivity"));
    }

    @Test
    public void shareRegistersClipAndOffersIt() throws Exception
    {
        File a = clip("a.mp4", 6000, 1000000, "3000");
        openBrowser();
        cell(0, R.id.browser_cell_share_yt).performClick();
        // Sharing first adds the clip to the MediaStore video collection with its path in DATA.
        ShadowContentResolver.InsertStatement insert = shadowOf(browser.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(a.getPath(), insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));

        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream is the inserted item's content Uri; removeId strips its row id so it can be
        // compared with the collection Uri.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ContentUris.removeId(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void durationIsZeroWhenUnreadable() throws Exception
    {
        // An empty file with no registered metadata, so its duration can't be read.
        File file = new File(folder, "broken.mp4");
        file.createNewFile();
        // An unreadable duration comes back as 0 rather than an error.
        assertEquals(0, BrowserModel.getVideoDuration(context, file));
    }
}
