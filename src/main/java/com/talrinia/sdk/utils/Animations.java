/*
 * Builds one shared bounce animation from a resource and returns that same instance on every call,
 * rewinding it each time; a damped-cosine interpolator shapes its motion.
 */
package com.talrinia.sdk.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.talrinia.sdk.R;

public class Animations {

    private static Animation sBounce;

    public static Animation bounce(Context context) {
        if (sBounce == null) {
            sBounce = AnimationUtils.loadAnimation(context, R.anim.sdk_bounce);
            sBounce.setInterpolator(new BounceInterpolator());
            sBounce.setFillAfter(true);
        } else {
            // Rewinds the cached animation so it plays from the start again, keeping the settings
            // made on the first call.
            sBounce.reset();
        }
        return sBounce;
    }

    /**
     * Damped oscillation: 1 - e^(-t / A) * cos(W * t).
     */
    private static class BounceInterpolator implements Interpolator {

        private static final float A = 0.1f;
        private static final float W = 8.0f;

        @Override
        public float getInterpolation(float time) {
            // At t = 0 this gives 0. At t = 0.1, base is 1, so the result is 1 - e^-1 * cos(0.8),
            // about 0.74. At t = 1 it is nearly 1.
            double base = time / A;
            return (float) (-1.0 * Math.pow(Math.E, -base) * Math.cos(W * time) + 1.0);
        }

    }

    private Animations() {}

}
