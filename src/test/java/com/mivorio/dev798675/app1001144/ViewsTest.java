/*
 * Robolectric tests check three behaviours: the Glide instance reads its decode format from
 * configuration declared in the manifest, AspectRatioImageView sizes itself to its drawable's
 * ratio and caps its height against an anchor, and DetachingRecyclerView releases its adapter once
 * removed from its parent.
 */
package com.mivorio.dev798675.app1001144;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideTakesGlideConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(TestSupport.app());
        // getDeclaredMethod plus setAccessible lets the test read the format even if the method is
        // not public.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableAndCapsToItsAnchor() {
        // Inflated with no parent, so the view is not attached to any window.
        ViewGroup root = (ViewGroup) LayoutInflater.from(TestSupport.app()).inflate(R.layout.audio, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView image = (AspectRatioImageView) root.findViewById(R.id.image);
        ShapeDrawable tall = new ShapeDrawable();
        tall.setIntrinsicWidth(100);
        tall.setIntrinsicHeight(200);
        image.setImageDrawable(tall);
        // Exact specs make the root take exactly 400 by 1000.
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);

        root.measure(width, height);

        // fits 400 wide and 0.4 of the anchor's 1000 high, keeping the drawable's 1:2
        assertEquals(200, image.getMeasuredWidth());
        // The 0.4 cap gives 400 high, and the 1:2 ratio then gives 200 wide.
        assertEquals(400, image.getMeasuredHeight());

        // attached to a window, with no view among its parents carrying the anchor id, it is not capped
        root = (ViewGroup) Robolectric.buildActivity(Audio558599.class).setup().get().findViewById(R.id.root);
        root.setId(View.NO_ID);
        image = (AspectRatioImageView) root.findViewById(R.id.image);
        image.setImageDrawable(tall);
        root.measure(width, height);
        // Uncapped, the full 400 width at 1:2 gives 800 high.
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(800, image.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // The adapter is expected to be set while the activity is being set up.
        Audio558599 activity = Robolectric.buildActivity(Audio558599.class).setup().get();
        DetachingRecyclerView tracks = (DetachingRecyclerView) activity.findViewById(R.id.tracks);
        assertNotNull(tracks.getAdapter());

        ((ViewGroup) tracks.getParent()).removeView(tracks);

        // Removing the view from its parent detaches it.
        assertNull(tracks.getAdapter());
    }
}
