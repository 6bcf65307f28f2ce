// Stand-in for MPAndroidChart 1.x's ColorTemplate: the colour set the profile charts take their line colour from.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	public static final int[] e = { Color.rgb(255, 121, 0), Color.rgb(133, 195, 253), Color.rgb(255, 102, 102) };
}
