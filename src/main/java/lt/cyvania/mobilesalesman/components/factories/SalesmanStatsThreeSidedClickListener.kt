/*
 * Turns three stacked views into one card that moves to its next face on each tap. The click
 * handler reads which view is on screen and fades out that view through the AnimationLauncher. The
 * view after it is made visible only from that fade's end callback. As a result, the visible face
 * is the only state and no index is stored.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.view.View
import android.view.animation.Animation

import lt.cyvania.utils.AnimationLauncher

internal class SalesmanStatsThreeSidedClickListener(
        private val topSideView: View,
        private val centerSideView: View,
        private val bottomSideView: View,
        private val animationLauncher: AnimationLauncher
) : View.OnClickListener {

    // Cycles the visible side: top -> center -> bottom -> top
    override fun onClick(v: View?) {
        when {
            // Matches only when exactly the top face is on screen. isShown also needs every
            // ancestor to be visible, so if the parent is hidden all three views report false and
            // the else branch runs.
            topSideView.isShown && !centerSideView.isShown && !bottomSideView.isShown -> {
                animationLauncher.fadeOut(topSideView, 450, 0, object :
                        AnimationLauncher.AnimationCallbackListener {
                    override fun onAnimationEnd(anim: Animation, view: View) {
                        // Showing the next face here, not right after the fadeOut call, keeps it
                        // from appearing before the fade has finished.
                        centerSideView.visibility = View.VISIBLE
                    }

                    override fun onAnimationStart(anim: Animation, view: View) {
                    }

                    override fun onAnimationRepeat(anim: Animation, view: View) {
                    }
                })
            }
            // Matches only when exactly the center face is on screen.
            !topSideView.isShown && centerSideView.isShown && !bottomSideView.isShown -> {
                animationLauncher.fadeOut(centerSideView, 450, 0, object :
                        AnimationLauncher.AnimationCallbackListener {
                    override fun onAnimationEnd(anim: Animation, view: View) {
                        bottomSideView.visibility = View.VISIBLE
                    }

                    override fun onAnimationStart(anim: Animation, view: View) {
                    }

                    override fun onAnimationRepeat(anim: Animation, view: View) {
                    }
                })
            }
            else -> {
                // Handles the bottom face and also every other combination, such as none or
                // several faces shown. In those cases the click always fades the bottom view and
                // then reveals the top.
                animationLauncher.fadeOut(bottomSideView, 450, 0, object :
                        AnimationLauncher.AnimationCallbackListener {
                    override fun onAnimationEnd(anim: Animation, view: View) {
                        topSideView.visibility = View.VISIBLE
                    }

                    override fun onAnimationStart(anim: Animation, view: View) {
                    }

                    override fun onAnimationRepeat(anim: Animation, view: View) {
                    }
                })
            }
        }
    }
}
