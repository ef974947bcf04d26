package io.github.evvolio.mineconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GUIDE = Pages.HOME + "guide/";

    private static MainActivity restored(String page) {
        Bundle state = new Bundle();
        state.putString("page", page);
        return Robolectric.buildActivity(MainActivity.class).setup(state).get();
    }

    @Test
    public void startOpensHomeOrARestoredAppPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Pages.HOME, Pages.web(activity).getUrl());
        ViewGroup root = (ViewGroup) Pages.web(activity).getParent();
        assertTrue(root.getChildAt(1) instanceof ProgressBar);
        assertEquals(GUIDE + "?a=1", Pages.web(restored(GUIDE + "?a=1")).getUrl());
        assertEquals(Pages.HOME, Pages.web(restored("https://elsewhere.example/toolbox/mine-console/")).getUrl());
    }
}
