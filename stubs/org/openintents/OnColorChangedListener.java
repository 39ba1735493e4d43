// Stand-in for the OpenIntents colour picker's listener (replacement, own code): heard by ColorCircle
// and ColorSlider.
package org.openintents;

import android.view.View;

public interface OnColorChangedListener {
    /** The colour under the finger while it moves on the view. */
    void onColorChanged(View view, int newColor);

    /** The colour chosen for good (ColorCircle: a tap on its centre). */
    void onColorPicked(View view, int newColor);
}
