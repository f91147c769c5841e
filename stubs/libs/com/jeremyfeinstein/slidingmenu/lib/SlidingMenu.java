// Stand-in for the SlidingMenu library (not served by any registry): a plain FrameLayout that
// holds the activity's window content and a left and a right menu, and shows or hides a menu
// on call. No gestures, animation or shadow; only the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int TOUCHMODE_NONE = 2;

    private int mode = LEFT;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private View menu;
    private View secondaryMenu;
    // Covers the content while a menu is open; a tap on it closes the menu.
    private final View scrim;

    public SlidingMenu(Context context)
    {
        super(context);
        scrim = new View(context);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setAlpha(0f);
        scrim.setVisibility(View.GONE);
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showContent();
            }
        });
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    // The stand-in draws no shadow.
    public void setShadowWidthRes(int resId)
    {
    }

    public void setShadowDrawable(int resId)
    {
    }

    // The menus leave this much of the content uncovered.
    public void setBehindOffsetRes(int resId)
    {
        int offset = getResources().getDimensionPixelSize(resId);
        setBehindWidth(getResources().getDisplayMetrics().widthPixels - offset);
    }

    // How much the content is darkened while a menu is open (0 to 1).
    public void setFadeDegree(float degree)
    {
        scrim.setAlpha(degree);
    }

    /**
     * Moves the window's decor content (action bar included) into this view and puts this view
     * in the decor in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle)
    {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes)
    {
        menu = AddMenu(layoutRes, menu, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutRes)
    {
        secondaryMenu = AddMenu(layoutRes, secondaryMenu, Gravity.RIGHT);
    }

    // There are no gestures, so every touch mode behaves as TOUCHMODE_NONE.
    public void setTouchModeAbove(int mode)
    {
    }

    public void setBehindWidth(int width)
    {
        behindWidth = width;
        FitMenu(menu, Gravity.LEFT);
        FitMenu(secondaryMenu, Gravity.RIGHT);
    }

    public View getMenu()
    {
        return menu;
    }

    public View getSecondaryMenu()
    {
        return secondaryMenu;
    }

    public void showMenu()
    {
        Show(menu, secondaryMenu);
    }

    public void showSecondaryMenu()
    {
        if (mode == LEFT_RIGHT)
            Show(secondaryMenu, menu);
    }

    public void showContent()
    {
        showContent(true);
    }

    public void showContent(boolean animate)
    {
        if (menu != null)
            menu.setVisibility(View.GONE);
        if (secondaryMenu != null)
            secondaryMenu.setVisibility(View.GONE);
        scrim.setVisibility(View.GONE);
    }

    private void Show(View shown, View other)
    {
        if (shown == null)
            return;
        if (other != null)
            other.setVisibility(View.GONE);
        scrim.setVisibility(View.VISIBLE);
        shown.setVisibility(View.VISIBLE);
        shown.bringToFront();
    }

    private View AddMenu(int layoutRes, View old, int gravity)
    {
        if (old != null)
            removeView(old);
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        view.setVisibility(View.GONE);
        // Touches on an open menu must not reach the content below it.
        view.setClickable(true);
        addView(view);
        FitMenu(view, gravity);
        return view;
    }

    private void FitMenu(View view, int gravity)
    {
        if (view != null)
            view.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity | Gravity.TOP));
    }
}
