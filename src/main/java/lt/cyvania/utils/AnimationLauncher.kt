package lt.cyvania.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

class AnimationLauncher// Constructor.
(private val context: Context) {

    /**
     * Method fades out View.
     *
     * @param view view to fade out from.
     * @param duration duration of fading in milliseconds.
     * @param visibility View.VISIBLE hides the view with View.GONE after animation ends, any other value with View.INVISIBLE.
     * @param callback optional listener of animation events.
     * @return always true.
     */
    fun fadeOut(view: View, duration: Int, visibility: Int, callback: AnimationCallbackListener?): Boolean {
        // Uses the platform fade_out resource; its own duration is replaced by the argument below.
        val animation = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out)
        animation.duration = duration.toLong()
        // Each callback is forwarded only when a listener was given, so callback may be null.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(anim: Animation) {
                if (callback != null) {
                    callback.onAnimationRepeat(anim, view)
                }
            }

            override fun onAnimationStart(anim: Animation) {
                if (callback != null) {
                    callback.onAnimationStart(anim, view)
                }
            }

            override fun onAnimationEnd(anim: Animation) {
                AppLog.d("DEBUG: onAnimationEnd() called")

                // The mapping is inverted: passing View.VISIBLE ends as GONE, which frees layout
                // space. Any other value ends as INVISIBLE, which keeps the space.
                if (visibility == View.VISIBLE) {
                    view.visibility = View.GONE
                } else {
                    view.visibility = View.INVISIBLE
                }

                // The listener runs after visibility is set, so it sees the final state.
                if (callback != null) {
                    callback.onAnimationEnd(anim, view)
                }
            }
        })
        // This returns at once. Visibility changes only when onAnimationEnd fires.
        view.startAnimation(animation)

        return true
    }

    interface AnimationCallbackListener {
        /**
         * Method is called when fading out animation is ended.
         *
         * @param anim animation object for this process.
         * @param view view that is faded out.
         */
        fun onAnimationEnd(anim: Animation, view: View)

        /**
         * Method is called when fading out animation is repeated.
         *
         * @param anim animation object for this process.
         * @param view view that is faded out.
         */
        fun onAnimationRepeat(anim: Animation, view: View)

        /**
         * Method is called when fading out animation is started.
         *
         * @param anim animation object for this process.
         * @param view view that is faded out.
         */
        fun onAnimationStart(anim: Animation, view: View)
    }
}
