/*
 * Animation easing curve that starts fast, slows near the midpoint, then speeds up again.
 */
package com.valtarex.contextmenu;

import android.view.animation.Interpolator;

public class HesitateInterpolator implements Interpolator {
	public HesitateInterpolator() {
	}

	/*
	 *  y = 0.5 * ((2x - 1) ^ 3 + 1)
		From 0 to 1
	 */
	@Override
	public float getInterpolation(float input) {
		// For example, input 0.25 becomes -0.5, which gives 0.4375.
		input = input * 2 - 1;
		return 0.5f * (input * input * input + 1);
	}
}
