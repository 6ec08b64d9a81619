/*
 * Loads the app's resources through Robolectric and checks that generated R ids give the expected
 * string texts and that the account, logo and launcher drawables load.
 */
package com.lorleno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void idsInRJavaResolveToTheBuiltResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Comparing text catches an id that points at the wrong string, not only a missing one.
        assertEquals("App Split", context.getString(R.string.capture_mode_app_split));
        assertEquals("Connecting…", context.getString(R.string.connecting));
        assertNotNull(context.getDrawable(R.drawable.ic_account));
        assertNotNull(context.getDrawable(R.drawable.lorleno_logo));
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
    }
}
