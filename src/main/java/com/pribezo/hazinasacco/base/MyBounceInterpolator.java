/*
 * Supplies an Android animation interpolator whose output overshoots and bounces before settling.
 */
package com.pribezo.hazinasacco.base;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {

    double mAmplitude = 1;
    double mFrequency = 10;

    MyBounceInterpolator(double amplitude, double frequency) {

        mAmplitude = amplitude;
        mFrequency = frequency;

    }

    // Damped cosine oscillation that settles at 1
    public float getInterpolation(float time) {

        // A larger amplitude slows the decay; at time 0 this is -1, so the output starts at 0.
        double exe=(-1*Math.pow(Math.E, -time/ mAmplitude));

        return (float) (exe*Math.cos(mFrequency * time) + 1);
    }

}
