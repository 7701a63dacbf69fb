/*
 * Shows two number pickers, whole seconds from 0 to 500 and tenths from 0 to 9, and on OK turns
 * them into one float delay for the listener. The caller gets the fragment from newInstance, gives
 * it a listener through setCallback, then shows it. The OK click dismisses the dialog, reads both
 * pickers and reports the sum. The listener is called without a null check, so setCallback has to
 * run before the user can press OK.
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

public class RecordActivitySetDelayDialog extends DialogFragment {
    private static final String TAG = "LocalBrowser";
    private SetDelayDialogListener mSetDelayDialogListener;

    static RecordActivitySetDelayDialog newInstance() {
        return new RecordActivitySetDelayDialog();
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
        secsNP.setMaxValue(500);
        secsNP.setMinValue(0);
        // With wrapping off, the wheel stops at 0 and 500 instead of rolling from one end to the
        // other.
        secsNP.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling and no keyboard opens.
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
                // The cast makes the division a float one; integer division would turn any tenths
                // value into 0. Example: sec 12 and dec 3 give 12 + 0.3 = 12.3f.
                float delay = sec + (float) dec/10;
                mSetDelayDialogListener.didChooseDelay(delay);
            }
        });

        return rootView;
    }
}
