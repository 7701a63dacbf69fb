/*
 * Shows the MP4 files in the camera output directory as a three-column grid, newest first, and
 * acts on the adapter's callbacks. BrowserModel reads and filters the directory, and
 * BrowserRecAdapter binds the resulting list and reports taps. A play tap opens ReplayActivity,
 * and a share tap registers the file with MediaStore and opens a share chooser. A delete tap opens
 * a confirmation dialog, whose listener asks the adapter to remove the file and its row. Leaving
 * always returns RESULT_OK with an empty "selectedVideo" extra to the caller.
 */
package obdato.co.instantreplay.browseractivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import obdato.co.instantreplay.R;
import obdato.co.instantreplay.replayactivity.ReplayActivity;
import obdato.co.instantreplay.utils.CameraHelper;
import obdato.co.instantreplay.utils.LocalVideo;

import java.util.ArrayList;

public class BrowserActivity extends AppCompatActivity implements BrowserRecAdapter.BrowserAdapterListener
{

    private static final int SPAN_COUNT = 3;
    private static final String TAG = "BrowserActivity";
    private TextView mTitle;
    private BrowserModel mBrowserModel;
    private String mVideoPath = "";
    private ArrayList<LocalVideo> mVideos;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private BrowserRecAdapter mAdapter;
    /**
     * The same listener object goes to each new dialog and is registered again after recreation,
     * so a confirmed delete always reaches this activity's adapter.
     */
    private DeleteDialogFragment.DeleteListener mDeleteListener = new DeleteDialogFragment.DeleteListener()
    {
        @Override
        public void onDelete(LocalVideo localVideo)
        {
            mAdapter.deleteVideo(localVideo);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser2);
        // A dialog restored with the recreated activity still holds the old activity's listener in
        // its static field; registering this one sends the deletion to the new adapter.
        if (savedInstanceState != null)
            DeleteDialogFragment.setListener(mDeleteListener);

        mTitle = findViewById(R.id.browser_title);

        mBrowserModel = new BrowserModel();

        String path = CameraHelper.getOutputDirectoryPath(CameraHelper.MEDIA_TYPE_VIDEO);
        // The model returns the qualifying videos newest first, each with its index already set.
        mVideos = mBrowserModel.getDirectory(path, this);
        mTitle.setText(path);
        Log.d(TAG, "videos count: " + mVideos.size());

        mRecyclerView = findViewById(R.id.browser_recycler_view);
        // The adapter keeps this same list, so its deletions also change mVideos.
        mAdapter = new BrowserRecAdapter(mVideos,this);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new GridLayoutManager(this,SPAN_COUNT);
        mRecyclerView.setLayoutManager(mLayoutManager);

    }

    /**
     * Leaves the screen the same way as the system back button.
     */
    public void backAction(View view)
    {
        returnToMain("");
    }

    /**
     * Every exit in this file passes an empty string, so the caller never receives a selected path
     * from this screen.
     */
    private void returnToMain(String value)
    {
        Intent intent = new Intent();
        intent.putExtra("selectedVideo", value);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void playVideo(String path)
    {
        // Only the path changes between videos; the other extras are the same constants for every
        // video.
        Intent intent = new Intent(this, ReplayActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("delaytime", 1231L);
        intent.putExtra("camIndex", 1);
        intent.putExtra("recMode", 2);
        intent.putExtra("parentActivity", "browser");
        startActivity(intent);
    }

    @Override public void onBackPressed()
    {
        returnToMain("");
    }

    @Override public void onDelete(LocalVideo localVideo)
    {
        Log.d(TAG,"on delete " + localVideo.fileName);
        // The dialog keeps the video, including the adapter position recorded at bind time, which
        // deleteVideo later uses to remove the row.
        DeleteDialogFragment dialog = DeleteDialogFragment.newInstance(localVideo,mDeleteListener);
        dialog.show(getFragmentManager(),"del_dialog");
    }

    @Override public void onSelected(LocalVideo localVideo, BrowserRecAdapter.PlayAction action)
    {
        Log.d(TAG,"onSelected " + localVideo.fileName);
        String path = localVideo.filePath;
        // Any action other than the two handled here is ignored.
        if(action == BrowserRecAdapter.PlayAction.LOCAL_PLAYER){
            playVideo(path);
        }
        else if(action == BrowserRecAdapter.PlayAction.SHARE_YOUTUTBE){
            uploadToYT(path);
        }
    }

    private void uploadToYT(String path)
    {
        ContentValues content = new ContentValues(4);
        // MediaStore expects seconds, so the millisecond clock is divided by 1000; for example,
        // 12345678 ms becomes 12345.
        content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        content.put(MediaStore.Video.Media.DATA, path);
        ContentResolver resolver = getBaseContext().getContentResolver();
        // The content URI returned by the insert, not the raw file path, is what the receiving app
        // gets as the stream.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Title");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick the app that receives the video; the subject is the fixed
        // text "Title".
        startActivity(Intent.createChooser(intent, "share:"));
    }

    /**
     * The video and the listener are held in static fields, so only one pending deletion exists at
     * a time. Each newInstance call overwrites the previous one. A screen recreated with the
     * dialog open hands it its own listener, and the arguments keep the video when the process
     * was restarted.
     */
    public static class DeleteDialogFragment extends DialogFragment{
        /**
         * Shared by all dialog instances; it is null after a process restart and is then rebuilt
         * from the arguments.
         */
        static private LocalVideo localVideo;


        static public interface DeleteListener{
            void onDelete(LocalVideo video);
        }
        private static DeleteListener mDeleteDialogListener;
        public static DeleteDialogFragment newInstance(LocalVideo video,DeleteListener listener){
            DeleteDialogFragment dialogFragment = new DeleteDialogFragment();
            // Both assignments write the static fields through an instance reference, which
            // replaces whatever an earlier dialog stored.
            dialogFragment.mDeleteDialogListener = listener;
            dialogFragment.localVideo = video;
            Bundle args = new Bundle();
            args.putString("path", video.filePath);
            // Only the path and position are saved, because deleteVideo needs nothing more to
            // remove the file and the row.
            args.putInt("position", video.adapterPosition);
            dialogFragment.setArguments(args);
            return dialogFragment;

        }
        public static void setListener(DeleteListener listener){
            mDeleteDialogListener = listener;
        }
        @Override public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete)
                    .setPositiveButton(R.string.delete_ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            if (localVideo == null)
                            {
                                localVideo = new LocalVideo();
                                // The rebuilt video has only its path and position set; its name
                                // and other fields keep their defaults.
                                localVideo.filePath = getArguments().getString("path");
                                localVideo.adapterPosition = getArguments().getInt("position");
                            }
                            mDeleteDialogListener.onDelete(localVideo);
                        }
                    }
                    )
                    .setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancelling only closes the dialog; nothing is deleted.
                            DeleteDialogFragment.this.dismiss();
                        }
                    }
                    )
                    .create();
        }
    }
}
