/*
 * Serves as the common base for the app's screens. onCreate applies the theme and sets the layout
 * from getLayoutId. It then binds ButterKnife views, calls initData and then setListener, and
 * registers the activity with AIAppManager. onDestroy unregisters it and unbinds the views.
 * setContentView also wires an optional toolbar: it shows a logo when the intent carries the
 * launcher extra, and otherwise a back button with an enlarged touch area. Title changes go to a
 * custom title view when the layout has one.
 */
package com.quanetia.ai.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quanetia.ai.AIAppManager;
import com.quanetia.ai.R;

public abstract class AIBaseActivity extends AppCompatActivity {
    protected Unbinder unbinder;
    protected Activity mActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view is inflated, or the
        // layout is built with the manifest theme.
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding follows setContentView so the views exist. initData runs after binding, so
        // subclasses can use bound fields there.
        unbinder = ButterKnife.bind(this);
        mActivity = this;
        initData();
        setListener();
        AIAppManager.getInstance().addActivity(this);
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after every setContentView call, so mToolbar always refers to the current layout's
        // toolbar or is null.
        initToolbar();
    }

    protected abstract void setListener();

    protected abstract void initData();

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // setTitle leads here, so a subclass calling setTitle updates the toolbar title too.
        super.onTitleChanged(title, color);
        setToolbarTitle(title);
    }

    protected void setToolbarTitle(CharSequence title) {
        if (mToolbar != null) {
            TextView titleView = mToolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // The action bar exists here because initToolbar called setSupportActionBar
                // whenever mToolbar is not null. Its own title is hidden so only the custom text
                // view shows.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                titleView.setText(title);
            } else {
                mToolbar.setTitle(title);
            }
        }
    }


    protected void setLeftButtonText(CharSequence title) {
        if (mToolbar != null) {
            View view = mToolbar.findViewById(R.id.toolbar_navigation);
            TextView leftView = mToolbar.findViewById(R.id.tv_toolbar_left);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            // The left text view is optional, and when it is present the default title is hidden
            // for the same reason as in setToolbarTitle.
            if (leftView != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                leftView.setText(title);
            }
        }
    }

    /**
     * The listener is attached only when the layout has the right-button container, and taps go to
     * onRightButtonClick, which does nothing unless a subclass overrides it.
     */
    public void showRightButtonIcon(Drawable icon) {
        if (mToolbar != null) {
            LinearLayout rightButton = mToolbar.findViewById(R.id.lly_toolbar_right);
            ImageView rightIv = mToolbar.findViewById(R.id.iv_toolbar_right);
            if (rightButton != null) {
                rightButton.setVisibility(View.VISIBLE);
                if (rightIv != null && icon != null) {
                    rightIv.setVisibility(View.VISIBLE);
                    rightIv.setImageDrawable(icon);
                }
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRightButtonClick();
                    }
                });
            }
        }
    }

    protected void onRightButtonClick(){

    }

    /**
     * This is null for layouts without a toolbar view, and every toolbar helper then does nothing.
     */
    private Toolbar mToolbar;

    protected void initTheme() {
        //设置主题
        setTheme(R.style.ZKTheme_NoActionBar);
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("android.intent.category.LAUNCHER")) {
                showLogo();
            } else {
                showNavigationIcon();
            }
        }
    }

    public void showLogo() {
        // The logo is set only in landscape, so a launcher-started screen in portrait shows
        // neither logo nor back button.
        if (mToolbar != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mToolbar.setLogo(R.mipmap.ic_launcher);
        }
    }

    public void showNavigationIcon() {
        if (mToolbar != null) {
            View navButtonView = mToolbar.findViewById(R.id.toolbar_navigation);
            if (navButtonView != null) {
                // Values are in pixels, in the order top, bottom, left, right, so the hit area
                // grows 8 px vertically on each side and 4 px horizontally.
                expandViewTouchDelegate(navButtonView,
                        8,
                        8,
                        4,
                        4);
                navButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                navButtonView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void expandViewTouchDelegate(final View view, final int top,
                                         final int bottom, final int left, final int right) {

        ((View) view.getParent()).post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.setEnabled(true);
                // The hit rect is in the parent's coordinates. A 48×48 view at (10,10) gives
                // (10,10,58,58), which the lines below widen to (6,2,62,66).
                view.getHitRect(bounds);

                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);

                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity is unregistered after super.onDestroy, and the views are unbound last, so
        // nothing may use bound views after this point.
        AIAppManager.getInstance().removeActivity(this);
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
