/*
 * Runs short animations on views passed in by callers: staggered card entry, toolbar, drawer and
 * FAB entrances, press and focus scaling, a shake for errors and a dismiss slide that ends in a
 * callback. Each method returns at once on a null view. Most work through View.animate(); the
 * RecyclerView method uses a layout animation loaded from resources with the stored context, and
 * the success and loading methods hand off to AnimationUtils. Entrance methods set their own start
 * alpha, offset or scale first, so a view already on screen jumps to that state before animating
 * in.
 */
package crash.liuyao.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import crash.liuyao.R;
import crash.liuyao.utils.AnimationUtils;

/**
 * Material Design 动画助手
 * 提供统一的动画效果和过渡动画
 */
public class MaterialAnimationHelper {
    
    /**
     * Used only by animateRecyclerView to load the animation resource.
     */
    private Context context;
    
    public MaterialAnimationHelper(Context context) {
        this.context = context;
    }
    
    /**
     * 为卡片添加进入动画
     * @param cards 要添加动画的卡片视图
     */
    public void animateCardAppearance(View... cards) {
        if (cards == null || cards.length == 0) return;
        
        // Null entries are skipped but keep their index, so the delay gap stays; cards at index 0,
        // 1 and 2 start after 0, 100 and 200 ms, and each runs for 400 ms.
        for (int i = 0; i < cards.length; i++) {
            View card = cards[i];
            if (card == null) continue;
            
            // 设置初始状态
            card.setAlpha(0f);
            // Each card starts 100 px below its resting place, at 90% size and fully transparent.
            card.setTranslationY(100f);
            card.setScaleX(0.9f);
            card.setScaleY(0.9f);
            
            // 延迟不同时长实现错落进入效果
            card.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400)
                .setStartDelay(i * 100)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        }
    }
    
    /**
     * 工具栏淡入动画
     * @param toolbar 工具栏视图
     */
    public void animateToolbarAppearance(View toolbar) {
        if (toolbar == null) return;
        
        toolbar.setAlpha(0f);
        toolbar.setTranslationY(-100f);
        
        toolbar.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }
    
    /**
     * 按钮点击动画
     * @param button 要添加动画的按钮
     */
    public void animateButtonPress(View button) {
        if (button == null) return;
        
        // 添加涟漪效果
        AnimationUtils.rippleEffect(button);
        
        // 缩放动画
        button.animate()
            .scaleX(0.95f)
            .scaleY(0.95f)
            .setDuration(100)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(() -> {
                // Second half of the press: runs when the 100 ms shrink to 0.95 ends and scales
                // back to full size, with the overshoot briefly going past 1.
                button.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
            })
            .start();
    }
    
    /**
     * RecyclerView 列表项进入动画
     * @param recyclerView 要添加动画的 RecyclerView
     */
    public void animateRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        
        // 设置布局动画
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, 
            R.anim.layout_animation_slide_from_bottom);
        
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        recyclerView.setLayoutAnimation(controller);
        // Setting the controller alone does not animate items already shown; this requests the
        // animation on the next layout pass.
        recyclerView.scheduleLayoutAnimation();
    }
    
    /**
     * 浮动操作按钮动画
     * @param fab 浮动操作按钮
     */
    public void animateFAB(View fab) {
        if (fab == null) return;
        
        // The FAB waits 500 ms, then grows from zero size and full transparency to normal over 300
        // ms.
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fab.setAlpha(0f);
        
        fab.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(300)
            .setStartDelay(500)
            .setInterpolator(new OvershootInterpolator())
            .start();
    }
    
    /**
     * 导航抽屉动画
     * @param drawerContent 抽屉内容视图
     */
    public void animateNavigationDrawer(View drawerContent) {
        if (drawerContent == null) return;
        
        drawerContent.setAlpha(0f);
        drawerContent.setTranslationX(-100f);
        
        drawerContent.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(200)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }
    
    /**
     * 文本输入框焦点动画
     * @param inputLayout 输入框布局
     */
    public void animateTextInputFocus(View inputLayout) {
        if (inputLayout == null) return;
        
        // Sets no start scale, so the view grows from whatever scale it has now to 1.02;
        // animateTextInputBlur returns it to 1.
        inputLayout.animate()
            .scaleX(1.02f)
            .scaleY(1.02f)
            .setDuration(150)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }
    
    /**
     * 文本输入框失焦动画
     * @param inputLayout 输入框布局
     */
    public void animateTextInputBlur(View inputLayout) {
        if (inputLayout == null) return;
        
        inputLayout.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(150)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }
    
    /**
     * 错误状态动画
     * @param view 包含错误信息的视图
     */
    public void animateErrorState(View view) {
        if (view == null) return;
        
        // 左右抖动动画
        view.animate()
            .translationX(20f)
            .setDuration(50)
            .withEndAction(() -> {
                // Runs when the first 50 ms step to +20 px ends; this step moves to -20 px and its
                // own end action returns to 0, so the shake takes 150 ms in all.
                view.animate()
                    .translationX(-20f)
                    .setDuration(50)
                    .withEndAction(() -> {
                        view.animate()
                            .translationX(0f)
                            .setDuration(50)
                            .start();
                    })
                    .start();
            })
            .start();
    }
    
    /**
     * 成功状态动画
     * @param view 包含成功信息的视图
     */
    public void animateSuccessState(View view) {
        if (view == null) return;
        
        AnimationUtils.bounceAnimation(view);
    }
    
    /**
     * 加载状态动画
     * @param view 加载指示器
     * @param isLoading 是否正在加载
     */
    public void animateLoadingState(View view, boolean isLoading) {
        if (view == null) return;
        
        if (isLoading) {
            AnimationUtils.loadingAnimation(view);
        } else {
            // clearAnimation removes a view Animation set on the view; it does not cancel
            // animations started through animate().
            view.clearAnimation();
        }
    }
    
    /**
     * 卡片移除动画
     * @param card 要移除的卡片
     * @param onComplete 动画完成后的回调
     */
    public void animateCardDismiss(View card, Runnable onComplete) {
        if (card == null) return;
        
        // The slide distance is the card's width at the moment of the call, so a card not yet laid
        // out has width 0 and only fades; onComplete runs after the 300 ms fade and slide.
        card.animate()
            .alpha(0f)
            .translationX(card.getWidth())
            .setDuration(300)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(onComplete)
            .start();
    }
    
    /**
     * 数值变化动画
     * @param view 包含数值的视图
     */
    public void animateValueChange(View view) {
        if (view == null) return;
        
        // A 10% pulse: up to 1.1 over 100 ms, then back to 1 over another 100 ms.
        view.animate()
            .scaleX(1.1f)
            .scaleY(1.1f)
            .setDuration(100)
            .withEndAction(() -> {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
    }
}
