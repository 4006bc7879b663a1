package app.main.anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.lifecycle.MutableLiveData
import com.app.util.Resource

/**
 * Hands the end of an animation on as an event, so the screen acts once the view has finished
 * moving.
 */
class InterruptingAnimatorListener : AnimatorListenerAdapter() {

    val liveData = MutableLiveData<Resource<Unit>>()

    override fun onAnimationEnd(animation: Animator) {
        liveData.value = Resource(Unit)
    }
}
