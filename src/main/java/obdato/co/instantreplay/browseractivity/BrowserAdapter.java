/*
 * Supplies cells to an AdapterView from an array of videos. Each cell shows the name, the duration
 * in whole seconds and a thumbnail, and reports delete and thumbnail taps to a listener given at
 * construction. Thumbnails and durations are written into the array elements later by index, and
 * each write redraws the whole list.
 */
package obdato.co.instantreplay.browseractivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import obdato.co.instantreplay.R;
import obdato.co.instantreplay.utils.LocalVideo;

import java.util.Locale;

public class BrowserAdapter extends BaseAdapter
{

    private static final String TAG = "BrowserAdapter";
    LocalVideo[] mAllVideosArray;
    private BrowserAdapterListener mBrowserAdapterListener;

    public BrowserAdapter(BrowserAdapterListener listener)
    {
        mBrowserAdapterListener = listener;
    }

    void setArray(LocalVideo[] items)
    {
        mAllVideosArray = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // An array that has not been set counts as empty.
        return (mAllVideosArray == null ? 0 : mAllVideosArray.length);
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for positions past the end; negative positions are not checked.
        if (position >= mAllVideosArray.length) return null;
        return mAllVideosArray[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    public void setThumb(Bitmap thumb,int index)
    {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        mAllVideosArray[index].thumb = thumb;
        notifyDataSetChanged();

    }
    public void setDuration(Long duration,int index){
        mAllVideosArray[index].duration = duration;
        notifyDataSetChanged();
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;

        // Inflates a cell only when no recycled view is passed in.
        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.cell_browser, parent, false);
        }
        else
        {
            view = convertView;
        }
        final LocalVideo lv = mAllVideosArray[position];
        ((TextView) view.findViewById(R.id.browser_cell_title)).setText(lv.fileName);
        ((TextView) view.findViewById(R.id.browser_cell_duration)).setText(String.format(Locale.getDefault(),"%.0fs",lv.duration/1000f));
        ImageView thumb = view.findViewById(R.id.browser_cell_thumb);
        thumb.setImageBitmap(lv.thumb);

        ImageButton delete = view.findViewById(R.id.browser_cell_delete);
        // Listeners are set again on every call, so a recycled view always acts on the video at
        // its current position.
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                mBrowserAdapterListener.onDelete(lv);
            }
        });
        thumb.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                mBrowserAdapterListener.onSelected(lv);
            }
        });
        return view;
    }

    /**
     * Its onSelected takes no action argument, unlike the listener in BrowserRecAdapter.
     */
    public interface BrowserAdapterListener
    {
        void onSelected(LocalVideo localVideo);
        void onDelete(LocalVideo localVideo);
    }
}
