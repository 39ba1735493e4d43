/*
 * Base activity that wraps any content passed to setContentView in a vertical root: a BqActionBar
 * on top and, below it, a layer holding the content with a mask frame drawn over it. Construction
 * gets a model from BqModelFactory and registers the activity with it; onDestroy unregisters it. A
 * tap on the action bar's back button finishes the activity, and changes to the bar's color reach
 * the onActionBarBackgroundChanged hook. Request methods pass through to the model, and the post
 * methods go to a Handler.
 */
package com.dalritec.bquick;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Map;

public abstract class BqActivity extends FragmentActivity {
    protected Handler handler;
    protected BqModel model;
    protected View contentView;
    protected LinearLayout rootView;
    protected BqActionBar actionBar;
    protected FrameLayout contentMaskView;
    protected RelativeLayout contentRootView;

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the layout root's size attributes are not applied; full-size
        // params are set on the view later anyway.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // All three overloads end here. The action bar exists only after this runs, so the
        // setActionBarBackground methods need an earlier setContentView.
        contentView = view;

        // 根布局
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView = new LinearLayout(this);
        rootView.setLayoutParams(lp);
        rootView.setOrientation(LinearLayout.VERTICAL);

        // Action Bar
        actionBar = new BqActionBar(this);
        actionBar.setOnBackClickListener(backClickListener);
        actionBar.setOnBackgroundChangedListener(onActionBarBackgroundChangedListener);
        rootView.addView(actionBar);

        // 内容布局
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentRootView = new RelativeLayout(this);
        contentRootView.setLayoutParams(llp);

        // 内容
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(rlp);
        contentRootView.addView(contentView);

        // 内容遮罩
        rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentMaskView = new FrameLayout(this);
        contentMaskView.setLayoutParams(rlp);
        // Added after the content, so the mask covers the same area and draws over it.
        contentMaskView.setBackgroundResource(R.drawable.group_header_mask);
        contentRootView.addView(contentMaskView);
        rootView.addView(contentRootView);

        // 设置根布局
        super.setContentView(rootView);

        // Action Bar 默认标题
        CharSequence title = getTitle();
        // Falls back to an empty title when the activity has none.
        actionBar.setTitle((title == null) ? "" : title);
    }

    public void setActionBarBackgroundColor(int color) {
        actionBar.setBackgroundColor(color);
    }

    public void setActionBarBackgroundResource(int resid) {
        // The bar overrides only setBackgroundColor, so a resource or drawable background neither
        // recolors the system bars nor calls onActionBarBackgroundChanged.
        actionBar.setBackgroundResource(resid);
    }

    public void setActionBarBackground(Drawable background) {
        actionBar.setBackground(background);
    }

    protected void onActionBarBackgroundChanged(int newColor) {
        // empty
    }

    public BqActivity() {
        // Created on the constructing thread, so posted runnables run on that thread's looper.
        this.handler = new Handler();
        // Runs during construction, before a subclass's own field initializers, so an override of
        // onBindModelWithClassName must not depend on subclass fields. If the factory returns no
        // model for the name, BqDefaultModel is used instead.
        this.model = BqModelFactory.getModelWithName(onBindModelWithClassName(), true);
        if (this.model == null) {
            this.model = BqModelFactory.getModelWithName(BqDefaultModel.class.getName(), true);
        }
        this.model.appendActivity(this);
    }

    /**
     * Empty hooks for subclasses to override; nothing in this class calls them.
     */
    public void onRequestStart(String action) {
        // empty
    }

    public void onRequestProgressUpdate(String action, long completed, long total) {
        // empty
    }

    public void onRequestCompleted(String action, int status, String result) {
        // empty
    }

    public void onRequestCanceled(String action) {
        // empty
    }

    public void startRequest(String action, int method, String url, Map<String, String> params) {
        model.startRequest(action, method, url, params);
    }

    public void cancelRequest(String action) {
        model.cancelRequest(action);
    }

    public void postRunnable(Runnable runnable) {
		// A null runnable is ignored rather than posted.
		if (handler != null && runnable != null) {
			handler.post(runnable);
		}
    }
    
    public void postRunnableDelayed(Runnable runnable, long delayMillis) {
		if (handler != null && runnable != null) {
			handler.postDelayed(runnable, delayMillis);
		}
    }

    /**
     * The constructor passes this name to BqModelFactory and switches to BqDefaultModel when no
     * model comes back.
     */
    protected String onBindModelWithClassName() {
        return null;
    }

    public static class BqDefaultModel extends BqModel {
    }

    private BqActionBar.OnBackgroundChangedListener onActionBarBackgroundChangedListener =
            new BqActionBar.OnBackgroundChangedListener() {
        @Override
        public void onBackgroundChanged(int newColor) {
            onActionBarBackgroundChanged(newColor);
        }
    };
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BqActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches appendActivity in the constructor, so the model stops holding this activity.
		model.removeActivity(this);
	}
}
