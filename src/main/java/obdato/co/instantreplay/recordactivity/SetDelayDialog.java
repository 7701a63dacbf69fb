/*
 * Shows a delay picker made of whole seconds from 2 to 1500 and tenths from 0 to 9, and on OK
 * reports the combined float to a listener. The caller gets the fragment from newInstance, may
 * attach a listener with setCallback, then shows it. On OK the dialog dismisses, reads both
 * pickers and forwards the value. If no callback was set, the dialog simply closes.
 */
package obdato.co.instantreplay.recordactivity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import obdato.co.instantreplay.R;

public class SetDelayDialog extends DialogFragment {
    private static final String TAG = "LocalBrowser";
    private SetDelayDialogListener mSetDelayDialogListener;

    static SetDelayDialog newInstance() {
        return new SetDelayDialog();
    }

    interface SetDelayDialogListener{
        void didChooseDelay(float time);
    }

    public void setCallback(SetDelayDialogListener callback) {
        mSetDelayDialogListener = callback;
    }

    /// Overriden Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup vgroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.activity_record_setdelaytime, vgroup, false);
        Button okBtn = rootView.findViewById(R.id.delayOKBtn);
        TextView delayTV = rootView.findViewById(R.id.setDelayTextView);
        final NumberPicker secsNP = rootView.findViewById(R.id.secondsPicker);
        final NumberPicker decNP = rootView.findViewById(R.id.decPicker);
        // The minimum of 2 keeps the chosen delay at 2.0 seconds or more. The highest value the
        // pickers can give is 1500.9.
        secsNP.setMaxValue(1500);
        secsNP.setMinValue(2);
        secsNP.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the
        // keyboard does not open.
        secsNP.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        decNP.setMaxValue(9);
        decNP.setMinValue(0);
        decNP.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                int sec = secsNP.getValue();
                int dec = decNP.getValue();
                // The float cast keeps the tenths. Example: sec 2 and dec 0 give 2.0f, and sec
                // 1500 and dec 9 give 1500.9f.
                float delay = sec + (float) dec/10;
                // Without a listener, pressing OK only closes the dialog.
                if(mSetDelayDialogListener != null){
                    mSetDelayDialogListener.didChooseDelay(delay);
                }
            }
        });

        return rootView;
    }
}
