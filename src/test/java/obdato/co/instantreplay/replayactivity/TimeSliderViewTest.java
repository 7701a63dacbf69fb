/*
 * Checks TimeSliderView's static position helpers on a view 1000 px wide with a 90 px margin, a
 * scale of 2 and an offset of -0.5. Relative 0.5 maps to x 500, and x 500 maps back to 0.5.
 */
package obdato.co.instantreplay.replayactivity;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xxxhdpi")
public class TimeSliderViewTest
{
    @Test
    public void positionHelpersFollowTheirExamples()
    {
        assertEquals(500f, TimeSliderView.relativePositionToAbsoluteHelper(0.5f, 1000, 90, 2, -0.5f), 0.001f);
        assertEquals(0.5f, TimeSliderView.absolutePositionToRelativeHelper(500, 1000, 90, 2, -0.5f), 0.001f);
        // A visible window from 0.4 to 0.6 at scale 2 gives an offset of -0.5.
        assertEquals(-0.5f, TimeSliderView.getRelativeOffset(0.4f, 0.6f, 2, 1000, 90), 0.001f);
    }
}
