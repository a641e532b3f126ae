package com.ralvovo.walls1.host;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Robolectric stand-in: Robolectric never sets a display's committed state, so a wallpaper engine
 * never reports itself visible. Here the committed state follows the display's state, as it does
 * on a device once a state change is done.
 */
@Implements(Display.class)
public class CommittedStateShadowDisplay extends ShadowDisplay {
    @RealObject private Display mRealDisplay;

    @Implementation
    protected int getCommittedState() {
        return mRealDisplay.getState();
    }
}
