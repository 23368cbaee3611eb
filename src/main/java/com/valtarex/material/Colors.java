/*
 * Classifies a packed color as light when its weighted brightness exceeds 130.
 */
package com.valtarex.material;

import android.graphics.Color;

public class Colors {
    
    public static boolean isLight(int color){
        // Pure white gives 255 and pure black gives 0.
        return Math.sqrt(
        Color.red(color) * Color.red(color) * .241 +
        Color.green(color) * Color.green(color) * .691 +
        Color.blue(color) * Color.blue(color) * .068) > 130;
    }
}
