/*
 * Lets the user change replay speed with a SeekBar whose progress is the speed times 100. The bar
 * starts from the speed stored on the InstantReplay application. Every change writes the new speed
 * back there and passes it to the listener set through addListener. A reset button brings the
 * speed back to 1.0. The listener is called without a null check, so addListener must run before
 * the dialog is shown.
 */
package obdato.co.instantreplay.replayactivity;

import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import obdato.co.instantreplay.InstantReplay;
import obdato.co.instantreplay.R;

/**
 * Set replay speed.
 *
 * @see ReplayActivity
 */
public class DialogSpeed extends DialogFragment {
    private static final String TAG = "DialogSpeed";
    private DialogSpeedListener mListener;

    public static DialogSpeed newInstance() {
        return new DialogSpeed();
    }

    /// Overriden Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void addListener(DialogSpeedListener listener){
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup vgroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.dialog_speed, vgroup, false);
        final SeekBar speedBar = rootView.findViewById(R.id.speed_seekbar);
        // SRC_IN keeps the shape of the track and thumb drawables but paints them in the app
        // colour.
        speedBar.getProgressDrawable()
                .setColorFilter(getResources().getColor(R.color.appColor), PorterDuff.Mode.SRC_IN);
        speedBar.getThumb()
                .setColorFilter(getResources().getColor(R.color.appColor), PorterDuff.Mode.SRC_IN);
        // Speed is turned into progress by multiplying by 100 and truncating, so a stored speed of
        // 0.5 starts the bar at 50.
        speedBar.setProgress((int) (((InstantReplay) getActivity().getApplication()).getSpeed() * 100));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 100 to get the speed, so progress 75 gives 0.75f.
                float speed = progress / 100F;
                ((InstantReplay) getActivity().getApplication()).setSpeed(speed);
                mListener.onSpeed(speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the drag ends, the final progress is stored and reported again, as a repeat
                // of the last onProgressChanged value.
                Log.d(TAG, "onStopTracking " + seekBar.getProgress());
                ((InstantReplay) getActivity().getApplication()).setSpeed(seekBar.getProgress()/100f);
                mListener.onSpeed(seekBar.getProgress()/100f);
            }
        });

        Button resetBtn = rootView.findViewById(R.id.speed_reset);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener and the application get 1.0 first. Then setProgress moves the bar
                // to 100, and if the bar was elsewhere this fires onProgressChanged, which reports
                // 1.0 once more.
                mListener.onSpeed(1f);
                ((InstantReplay)getActivity().getApplication()).setSpeed(1f);
                speedBar.setProgress(100);
            }
        });
        return rootView;
    }

    interface DialogSpeedListener {
        void onSpeed(float speed);
    }

}
