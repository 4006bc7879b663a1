/*
 * Scales a view about its centre in a one-second pulse, dipping to 1 - amplitude and back twice
 * per run, and holds the final frame.
 */
package app.calendar

import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation

class PulseAnimation(var amplitude: Float) : Animation() {

    private var pivotX: Float = 0.toFloat()
    private var pivotY: Float = 0.toFloat()

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val matrix = t.matrix
        val f = Math.cos((interpolatedTime * 6.28f).toDouble()).toFloat() //from 0.0 to about 2*Pi
        // Example: amplitude 0.2 gives scale 1 at time 0, and 0.8 near time 0.25, where the cosine
        // is close to zero.
        val toScale = amplitude * f * f + (1 - amplitude) //scale moves between 1 and 1 - amplitude
        matrix.setScale(toScale, toScale, pivotX / 2, pivotY / 2)
    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        pivotX = width.toFloat()
        pivotY = height.toFloat()
        duration = 1000
        fillAfter = true
        interpolator = LinearInterpolator()
    }

}
