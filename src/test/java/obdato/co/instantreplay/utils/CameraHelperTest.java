/*
 * Checks that CameraHelper.getOptimalVideoSize picks, among the supported sizes, the one whose
 * aspect ratio is nearest the target's, and breaks ties by nearest height. When the video size
 * list is null, the preview sizes are used instead.
 */
package obdato.co.instantreplay.utils;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest
{
    @Test
    public void optimalVideoSizeTakesNearestRatioThenNearestHeight()
    {
        // The camera here only serves to build Size instances, since Size is an inner class.
        Camera camera = Camera.open();
        Camera.Size wide = camera.new Size(1280, 720);
        Camera.Size small = camera.new Size(640, 480);
        Camera.Size large = camera.new Size(1440, 1080);
        List<Camera.Size> sizes = Arrays.asList(wide, small, large);
        // 1200 x 900 is 4:3, so the 16:9 size loses although its height is as near.
        assertSame(large, CameraHelper.getOptimalVideoSize(sizes, null, 1200, 900));
        // 800 by 600 is 4:3 as well, and 480 is nearer 600 than 1080 is.
        assertSame(small, CameraHelper.getOptimalVideoSize(sizes, null, 800, 600));
        // 1920 by 1080 is 16:9, the same ratio as the wide size alone.
        assertSame(wide, CameraHelper.getOptimalVideoSize(sizes, null, 1920, 1080));
        // Without video sizes the preview sizes are used.
        assertSame(small, CameraHelper.getOptimalVideoSize(null, Arrays.asList(large, small), 600, 450));
    }
}
