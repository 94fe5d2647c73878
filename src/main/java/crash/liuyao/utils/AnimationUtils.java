/*
 * Stateless helpers that start short animations on a given view: a brief fade, a bounce back to
 * normal size, and an endless spin.
 */
package crash.liuyao.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * 通用视图动画
 */
public class AnimationUtils {

    /**
     * 涟漪效果：短暂变淡后恢复
     */
    public static void rippleEffect(View view) {
        // Takes about 200 ms in all: 80 ms down to 60% opacity, then the end action runs 120 ms
        // back to full.
        view.animate().alpha(0.6f).setDuration(80)
                .withEndAction(() -> view.animate().alpha(1f).setDuration(120).start())
                .start();
    }

    /**
     * 弹跳动画：放大后弹回原尺寸
     */
    public static void bounceAnimation(View view) {
        // The scale is set directly first, so the bounce always starts from 115% whatever the
        // current scale is.
        view.setScaleX(1.15f);
        view.setScaleY(1.15f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(400)
                .setInterpolator(new BounceInterpolator())
                .start();
    }

    /**
     * 加载动画：绕中心持续旋转，直到 clearAnimation()
     */
    public static void loadingAnimation(View view) {
        // Pivots at half the view's own width and height; the linear interpolator keeps a steady
        // speed of one turn per second across repeats.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }
}
