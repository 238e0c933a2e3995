// Stand-in for the clans FloatingActionButton library's menu (no reachable registry serves it): a
// menu button that shows and hides the FloatingActionButtons laid out inside it, playing the icon
// toggle animation on each toggle.
package com.github.clans.fab;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Vertical layout whose own image button flips an open flag when clicked, or on a touch-down while
 * open with close-on-outside set, showing or hiding its FloatingActionButton children and starting
 * any given animator set.
 */
public class FloatingActionMenu extends LinearLayout {
    private final ImageButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;
    private AnimatorSet iconToggleSet;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menuButton = new ImageButton(context);
        menuButton.setImageResource(android.R.drawable.ic_menu_search);
        menuButton.setContentDescription("Filter");
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuButton);
        showButtons();
    }

    private void showButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FloatingActionButton) {
                getChildAt(i).setVisibility(opened ? VISIBLE : GONE);
            }
        }
    }

    private void toggle() {
        opened = !opened;
        showButtons();
        if (iconToggleSet != null) iconToggleSet.start();
    }

    public ImageView getMenuIconView() {
        return menuButton;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    public void setIconToggleAnimatorSet(AnimatorSet toggleAnimatorSet) {
        iconToggleSet = toggleAnimatorSet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (opened && closedOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            toggle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
