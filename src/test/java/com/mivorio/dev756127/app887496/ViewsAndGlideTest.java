/*
 * Robolectric tests check three pieces of the app's UI: how AspectRatioImageView sizes itself for
 * each aspectMatch value, that DetachingRecyclerView drops its adapter once it leaves the window,
 * and the decode format Glide is set up with. Each test builds its own activity or looks up the
 * application, so the tests share no state.
 */
package com.mivorio.dev756127.app887496;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest
{
    /**
     * Builds a view with the given aspectMatch value and a 100x50 bitmap, measures it under an
     * exact 300x300 spec, and returns {measured width, measured height}.
     */
    private static int[] measure(String match)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, match).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Setting the target density to the bitmap's own density keeps the drawable's intrinsic
        // size at 100x50 instead of rescaling it to the display density.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableRatioForEachMatchFlag()
    {
        // The drawable is 2:1. With "width" the width stays 300 and the height becomes 300*50/100
        // = 150. With "height" the height stays 300 and the width becomes 600, even though the
        // spec was EXACTLY 300. "width|height" is expected to give the same result as "width".
        assertEquals(300, measure("width")[0]);
        assertEquals(150, measure("width")[1]);
        assertEquals(600, measure("height")[0]);
        assertEquals(300, measure("height")[1]);
        assertEquals(300, measure("width|height")[0]);
        assertEquals(150, measure("width|height")[1]);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenRemovedFromTheWindow()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        };
        view.setAdapter(adapter);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        // Once the view is attached, its adapter has a registered observer.
        assertTrue(adapter.hasObservers());

        // After removal from the window, the view must have cleared its adapter, and with it the
        // observer registration.
        content.removeView(view);
        assertNull(view.getAdapter());
        assertFalse(adapter.hasObservers());
    }

    @Test
    public void glideConfigurationFromManifestPrefersArgb8888() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private field is read by reflection, so renaming it in Glide makes getDeclaredField
        // throw NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
