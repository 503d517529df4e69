/*
 * Checks the scan screen's layout and its early exits under Robolectric, with no card read
 * involved. The views are found by the plain ids 1, 2 and 4, and the help screen is checked by
 * walking down from the content frame. Two tests each change one precondition, NFC off or the
 * session reset, and expect create() alone to have set the result code. A last test checks that
 * PictureParser throws on a truncated SVG.
 */
package io.triangle.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.triangle.TestAccount;
import io.triangle.picture.PictureParser;
import io.triangle.picture.RenderRuntimeException;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    @Before
    public void setUp() throws Exception {
        TestAccount.initializeSession();
    }

    @Test
    public void infoButtonShowsHelpAndBackReturns() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(activity.findViewById(1) instanceof StatusLight);
        assertTrue(activity.findViewById(2) instanceof ImageView);

        // Id 4 is clicked as the info button; its click puts the help layout in as the first child
        // of the content frame.
        activity.findViewById(4).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout helpView = (LinearLayout) content.getChildAt(0);
        // The help layout's second child holds a frame animation with two frames, running while
        // help is shown.
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) helpView.getChildAt(1)).getDrawable();
        assertTrue(animation.isRunning());
        assertEquals(2, animation.getNumberOfFrames());

        // The first back returns to the scan view and stops the animation; only a second back
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.findViewById(1) instanceof StatusLight);
        assertFalse(animation.isRunning());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanEndsWithoutNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        // Only create() is run, so the result code is already set by the time onCreate returns.
        ScanActivity withoutNfc = Robolectric.buildActivity(ScanActivity.class).create().get();
        assertEquals(ScanActivity.RESULT_NO_NFC, shadowOf(withoutNfc).getResultCode());
    }

    @Test
    public void scanEndsWithoutSession() throws Exception {
        // prepareDevice resets Session without initializing it again, undoing what setUp just did.
        TestAccount.prepareDevice();
        ScanActivity withoutSession = Robolectric.buildActivity(ScanActivity.class).create().get();
        assertEquals(ScanActivity.RESULT_SESSION_UNINITIALIZED, shadowOf(withoutSession).getResultCode());
    }

    @Test
    public void malformedPictureIsRefused() {
        // The SVG ends inside an unclosed rect tag.
        assertThrows(RenderRuntimeException.class,
                () -> PictureParser.parse(new ByteArrayInputStream("<svg width=\"10\" height=\"10\"><rect".getBytes())));
    }
}
