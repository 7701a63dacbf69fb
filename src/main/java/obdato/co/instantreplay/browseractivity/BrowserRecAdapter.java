/*
 * RecyclerView adapter that binds the browser's video list to grid cells and reports taps through
 * BrowserAdapterListener. Binding sets the title, loads a thumbnail with Glide, starts a
 * DurationTask that fills in the duration text off the main thread, and records each item's
 * position in the item itself. The delete, thumbnail and share buttons pass that item to the
 * listener, and the last two also pass a PlayAction. deleteVideo uses the recorded position to
 * remove the file, the list entry and the row.
 */
package obdato.co.instantreplay.browseractivity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import obdato.co.instantreplay.R;
import obdato.co.instantreplay.utils.LocalVideo;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class BrowserRecAdapter extends RecyclerView.Adapter<BrowserRecAdapter.ViewHolder>
{

    private static final String TAG = "BrowserRecAdapter";
    /**
     * The same list object the activity holds, so removing an entry here changes the activity's
     * list too.
     */
    private ArrayList<LocalVideo> mVideos;
    private BrowserAdapterListener mListener;
    BrowserRecAdapter(ArrayList<LocalVideo> videos, BrowserAdapterListener listener){
        mVideos = videos;
        mListener = listener;
    }
    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_browser, parent, false);
        return new ViewHolder(v);
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        final LocalVideo lv = mVideos.get(position);
        // Stored so the delete dialog and deleteVideo know which row to remove; it stays accurate
        // because deleteVideo rebinds the rows after the removed one.
        lv.adapterPosition = position;
        holder.getTitleTV().setText(lv.fileName);
        // A new task starts on every bind; until it finishes, the cell keeps whatever duration
        // text it already had.
        new DurationTask(holder.getDurationTV(),lv,holder.getContext()).execute();

        Glide.with(holder.getContext())
                .load(Uri.fromFile(new File(lv.filePath)))
                .thumbnail(0.1f)
                .into(holder.getThumb());

        holder.getDelete().setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                mListener.onDelete(lv);
            }
        });

        holder.getThumb().setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Tapping the thumbnail plays the video. The share button below sends the same
                // item with the share action.
                mListener.onSelected(lv,PlayAction.LOCAL_PLAYER);
            }
        });

        holder.getShare().setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                mListener.onSelected(lv,PlayAction.SHARE_YOUTUTBE);
            }
        });

    }

    @Override public int getItemCount()
    {
        // A null list counts as empty.
        return (mVideos == null)? 0 : mVideos.size();
    }

    public interface BrowserAdapterListener{
        void onSelected(LocalVideo localVideo,PlayAction playAction);
        void onDelete(LocalVideo localVideo);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView title;
        private final TextView duration;
        private final ImageView thumb;
        private final Context ctx;
        private ImageButton delete;
        private ImageButton shareYT;


        public ViewHolder(View view){
            super(view);
            // A tap on the cell outside its buttons only logs the position.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    Log.d(TAG,"Element "+getAdapterPosition()+" clicked.");
                }
            });
            title = view.findViewById(R.id.browser_cell_title);
            duration = view.findViewById(R.id.browser_cell_duration);
            thumb = view.findViewById(R.id.browser_cell_thumb);
            delete = view.findViewById(R.id.browser_cell_delete);
            shareYT = view.findViewById(R.id.browser_cell_share_yt);

            ctx = view.getContext();
        }

        public TextView getTitleTV()
        {
            return title;
        }

        public TextView getDurationTV()
        {
            return duration;
        }
        public ImageView getThumb()
        {
            return thumb;
        }
        public Context getContext()
        {
            return ctx;
        }

        public ImageButton getDelete()
        {
            return delete;
        }
        public ImageButton getShare()
        {
            return shareYT;
        }

    }
    /**
     * An inner class, so each task also keeps a reference to the adapter.
     */
    public class DurationTask extends AsyncTask<Void,Void,LocalVideo> {
        private LocalVideo mLocalVideo;
        private TextView mTextView;
        private WeakReference<Context> weakContext;

        public DurationTask(TextView textView, LocalVideo localVideo,Context context)
        {
            mTextView = textView;
            mLocalVideo = localVideo;
            // The context is held weakly so that a pending task does not keep the screen alive.
            weakContext = new WeakReference<Context>(context);
        }

        @Override protected LocalVideo doInBackground(Void... voids)
        {
            // The result is a new object carrying only the duration; the bound item is not
            // changed.
            LocalVideo v = new LocalVideo();
            // Returns null when the context has been collected, so onPostExecute skips the update.
            if(weakContext.get() == null) return null;
            v.duration = BrowserModel.getVideoDuration(weakContext.get(),new File(mLocalVideo.filePath));
            return v;
        }

        @Override protected void onPostExecute(LocalVideo v)
        {
            if(weakContext.get() == null) return;
            if(v == null) return;
            // Converts milliseconds to rounded seconds; for example, 12400 becomes "12s".
            String s = String.format(Locale.getDefault(),"%.0fs",v.duration/1000f);
            mTextView.setText(s);
        }
    }

    public void deleteVideo(LocalVideo localVideo){
        Log.d(TAG,"will delete this video");
        // The position recorded at the last bind.
        int index = localVideo.adapterPosition;
        File video = new File(localVideo.filePath);
        // The result is only logged; the row is removed even when the file could not be deleted.
        boolean deleted = video.delete();
        mVideos.remove(index);
        notifyItemRemoved(index);
        // Rebinds the rows from the removed index onward so their stored positions match again;
        // for example, after row 1 of 5 is deleted, the items that were at 2 to 4 are bound again
        // at 1 to 3.
        notifyItemRangeChanged(index,mVideos.size());
        Log.d(TAG,"file deleted: " + deleted);
    }

    /**
     * The activity plays the video on LOCAL_PLAYER and shares it on SHARE_YOUTUTBE.
     */
    public enum PlayAction{
        LOCAL_PLAYER,
        SHARE_YOUTUTBE;
    }
}
