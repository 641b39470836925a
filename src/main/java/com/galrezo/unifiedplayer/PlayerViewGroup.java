/*
 * Hosts a player view and an optional black shutter inside a full-size FrameLayout placed among a
 * parent's children, and restacks a Qt layout, its Qt surface and a WebView found in that parent.
 * repositionQtLayout is the entry point: its first calls schedule a delayed full swap that
 * detaches and re-adds the Qt layout with new Z values and surface flags, and once that swap has
 * finished, later calls only schedule a lighter surface step. Delayed work goes through a
 * main-looper handler and is dropped when a newer request replaces its timestamp. Methods that
 * post work cast the stored context to Activity.
 */
package com.galrezo.unifiedplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Date;

import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;

public class PlayerViewGroup extends FrameLayout {

    /**
     * Set only by the one- and two-argument constructors; methods that post work cast it to
     * Activity, so it must be one.
     */
    private Context mContext;
    private static String TAG = "PlayerViewGroup";

    private int zIndex = 1;

    /**
     * Set by repositionQtLayout and by the delayed layout swap; doRepositionQtSurface searches it
     * for the surface, so that step needs it set first.
     */
    private QtLayout mQtLayout;
    /**
     * Becomes true only when a delayed layout swap runs to the end; from then on
     * repositionQtLayout takes the surface-only path.
     */
    private boolean mQtLayoutRepositioned = false;

    private View.OnAttachStateChangeListener mQtLayoutAttachListener;

    private View mShutterView;

    /**
     * Bound to the main looper, so delayed runnables run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Time of the latest request for each kind of reposition; a delayed run goes ahead only if its
     * own timestamp still equals this one. For example, requests at 1000 ms and 1500 ms with a
     * 1000 ms delay: the first run, at 2000 ms, sees 1500 rather than 1000 and skips, so only the
     * later request acts. Two requests in the same millisecond share a timestamp and both run.
     */
    private long lastLayoutReposition = new Date().getTime();
    private long lastSurfaceReposition = new Date().getTime();

    /**
     * Last position and size accepted by storeScreenSize.
     */
    int mX, mY, mWidth, mHeight;


    /**
     * Leaves mContext null; only the other two constructors record it after delegating here.
     */
    public PlayerViewGroup(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

    }

    public PlayerViewGroup(Context context) {

        this(context, null);
        mContext = context;
    }

    public PlayerViewGroup(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        mContext = context;

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {


        super.onLayout(changed, left, top, right, bottom);



    }

    /**
     * Returns the first PlayerViewGroup already among parentView's direct children, so repeated
     * calls reuse one instance; otherwise creates a full-size one and inserts it at index 0, first
     * in child order.
     */
    public static PlayerViewGroup getPlayerViewGroup(ViewGroup parentView, Context context)
    {
        Log.d(TAG, "getPlayerViewGroup");

        for (int i=0; i<parentView.getChildCount(); i++)
        {
            if (parentView.getChildAt(i) instanceof PlayerViewGroup) {
                Log.d(TAG, "getPlayerViewGroup - return existing view");
                return (PlayerViewGroup) parentView.getChildAt(i);
            }
        }


        PlayerViewGroup groupView = new PlayerViewGroup(context);
        groupView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        groupView.setId(generateViewId());


        // setZ stores Z minus elevation as translationZ, so with zero elevation both calls leave Z
        // at 1, above siblings left at zero.
        groupView.setTranslationZ(1f);
        groupView.setZ(1f);

        Log.d(TAG, "getPlayerViewGroup - returning newly created view group");
        parentView.addView(groupView, 0);



        return groupView;
    }

    /**
     * Adds an opaque black full-size view at Z 4, which draws above a player view added at default
     * Z whatever the child order, and leaves it hidden until showShutter. Calling it twice adds a
     * second shutter, and only the newer one stays reachable through mShutterView.
     */
    public void addShutterView()
    {
        mShutterView = new View(getContext());
        mShutterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(mShutterView);
        mShutterView.setZ(4f);
        mShutterView.setBackgroundColor(0xff000000);


        hideShutter();


    }


    /**
     * Does nothing before addShutterView has run.
     */
    public void showShutter()
    {
        if (mShutterView != null)
        {
            mShutterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the shutter keeps its size in layout.
     */
    public void hideShutter()
    {
        if (mShutterView != null)
            mShutterView.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends the view after existing children, filling this group; its stacking against the
     * shutter is set by Z, not by index.
     */
    public void addPlayerView(View playerView)
    {
        playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.addView(playerView);
    }



    /**
     * Checks only direct children and returns the first QtLayout. The NoClassDefFoundError catch
     * turns a Qt class that cannot be loaded at run time into a null result instead of a crash.
     */
    public QtLayout getQtLayout(ViewGroup parentView)
    {
        try {
            for (int i = 0; i < parentView.getChildCount(); i++) {

                if (parentView.getChildAt(i) instanceof QtLayout) {

                    return (QtLayout) parentView.getChildAt(i);
                }
            }
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
        return null;
    }


    /**
     * Same scan for a QtSurface, returned through a SurfaceView cast; null when none is found or
     * the class cannot be loaded.
     */
    public SurfaceView getQtSurface(ViewGroup parentView)
    {
        try {
            for (int i = 0; i < parentView.getChildCount(); i++) {
                if (parentView.getChildAt(i) instanceof QtSurface) {
                    return (SurfaceView) parentView.getChildAt(i);
                }
            }
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
        return null;
    }

    /**
     * First direct-child WebView, or null; there is no deeper search.
     */
    public WebView getWebView(ViewGroup parentView)
    {
        for (int i=0; i<parentView.getChildCount(); i++)
        {
            if (parentView.getChildAt(i) instanceof WebView)
            {
                Log.d(TAG, "getWebView: found: "+ parentView.getChildAt(i));

                return ((WebView)parentView.getChildAt(i));
            }


        }

        return null;
    }


    /**
     * Debounces the layout swap by one second: the run only calls doRepositionLayout if no later
     * call has replaced lastLayoutReposition in the meantime.
     */
    public void removeAndAddQtLayout(final FrameLayout parentView, final boolean shouldPutWebViewFront) {

        Log.d(TAG, "removeAndAddQtLayout");


        final long currReposition = new Date().getTime();
        lastLayoutReposition = currReposition;

        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                //lastLayoutReposition coud change at any time
                if (currReposition == lastLayoutReposition) {

                    doRepositionLayout(parentView, shouldPutWebViewFront);

                }
                else {
                    Log.d(TAG, "Canceling repositioning, new reposition in progress");
                }
            }
        }, 1000);
    }

    /**
     * Finds the Qt layout, its surface and any WebView, detaches the layout, sets the surface
     * flags and Z values (surface 9, WebView 10, layout 11), then re-adds the layout as the
     * parent's last child. SurfaceView z-order flags are documented to need setting before the
     * surface is attached to its window, which is why the layout is taken out first. A missing
     * layout or surface ends the pass early and leaves mQtLayoutRepositioned unchanged.
     */
    private void doRepositionLayout(final FrameLayout  parentView, final boolean shouldPutWebViewFront)
    {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "doRepositionLayout");

                mQtLayout = getQtLayout(parentView);
                // Dumps the parent's view tree to the log so the missing layout can be traced.
                if (mQtLayout == null) {
                    Log.d(TAG, "Error at doRepositionLayout: no qtLayout found 2");
                    getViewHierarcy(parentView);
                    return;
                }

                final SurfaceView qtSurface = getQtSurface(mQtLayout);
                WebView webView = getWebView(mQtLayout);

                if (qtSurface == null) {
                    Log.d(TAG, "Error at doRepositionLayout: could not find qt surface");
                    return;
                }

                Log.d(TAG, "remove view");

                parentView.removeView(mQtLayout);

                Log.d (TAG, "after remove view");

                if (shouldPutWebViewFront)
                    Log.d (TAG, "shouldPutWebViewFront is TRUE: not setting up surface to the top");

                // With shouldPutWebViewFront false both flags are true and the surface sits above
                // the window; with true both are false, so the WebView can show over it.
                qtSurface.setZOrderMediaOverlay(!shouldPutWebViewFront);
                qtSurface.setZOrderOnTop(!shouldPutWebViewFront);




                Log.d(TAG,"doRepositionLayout: settingZ");

                qtSurface.setZ(9);

                if (webView != null)
                    webView.setZ(10);

                Log.d(TAG,"doRepositionLayout: setWindowAttachListeners");
                // Each pass registers another listener on the same surface, so after several swaps
                // each attach or detach is logged several times.
                setWindowAttachListeners("qtSurface", qtSurface, 9);

                Log.d(TAG,"doRepositionLayout: settingZ");

                mQtLayout.setZ(11);

                Log.d(TAG, "re-add view");

                parentView.addView(mQtLayout);

                Log.d (TAG, "after re-add view");

                Log.d(TAG,"doRepositionLayout: setVisibility GONE and VISIBLE");

                // Toggling the parent's visibility makes it lay out and redraw with the new child
                // order.
                parentView.setVisibility(View.GONE);
                parentView.setVisibility(View.VISIBLE);

                Log.d(TAG,"doRepositionLayout: refreshDrawableState");

                ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content).refreshDrawableState();

                // Reached only after a complete pass; repositionQtLayout reads this to choose its
                // path.
                mQtLayoutRepositioned = true;

            }
        });
    }





    /**
     * Same debounce as removeAndAddQtLayout, with its own timestamp. The delay is 1000 ms up to
     * Android 10 (Q) and 0 above, e.g. 0 on API 30.
     */
    public void removeAndAddQtSurface() {

        Log.d(TAG, "removeAndAddQtSurface");



        final long currReposition = new Date().getTime();
        lastSurfaceReposition = currReposition;

        int delay = 1000;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q)
            delay = 0;


        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                //lastSurfaceReposition coud change at any time
                if (currReposition == lastSurfaceReposition) {

                    doRepositionQtSurface();

                }
                else {
                    Log.d(TAG, "Canceling repositioning of qt surface, new reposition in progress");
                }
            }
        }, delay);
    }


    /**
     * Up to Android 10 the surface is detached from mQtLayout, given the media-overlay and on-top
     * flags and Z 9, then appended to mQtLayout again; above Android 10 it only gets
     * setZOrderOnTop(true) in place.
     */
    private void doRepositionQtSurface() {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "doRepositionQtSurface");

                // Relies on mQtLayout from an earlier repositionQtLayout or layout swap.
                SurfaceView qtSurface = getQtSurface(mQtLayout);

                if (qtSurface == null) {
                    Log.d(TAG, "Error doRepositionQtSurface : could not find qt surface");
                    return;
                }

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {

                    Log.d(TAG, "doRepositionQtSurface: removing Qt view");
                    // The surface was found among mQtLayout's children, so this parent is
                    // mQtLayout.
                    ViewGroup parentView = (ViewGroup) qtSurface.getParent();
                    parentView.removeView(qtSurface);

                    Log.d(TAG, "doRepositionQtSurface: setZOrderMediaOverlay");
                    qtSurface.setZOrderMediaOverlay(true);

                }

                qtSurface.setZOrderOnTop(true);

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {

                    Log.d(TAG, "doRepositionQtSurface: settingZ");
                    qtSurface.setZ(9);
                    Log.d(TAG, "doRepositionQtSurface: adding Qt view");
                    mQtLayout.addView(qtSurface);
                }

                Log.d(TAG, "doRepositionQtSurface finished");

            }
        });

    }





    //---------------------------------------------
    // Debugging
    public static void getViewHierarcy(ViewGroup parent)
    {
        // Writes an indented dump of parent and all its descendants into one buffer and logs it as
        // a single entry.
        Log.d(TAG, "getViewHierarchy " + parent);
        StringBuffer sbuf = new StringBuffer();
        printViews(parent, sbuf, 0);
        Log.d(TAG, sbuf.toString());
    }


    /**
     * Depth-first walk: a group line gives class, child count, id and visibility, a leaf line
     * gives class and id, and each level indents two more spaces. For example, a root at level 0
     * holding a group that holds a button prints the button indented four spaces.
     */
    private static String printViews(ViewGroup parent, StringBuffer sbuf, int level) {
        Log.d(TAG, "printviews l=" + level + " " + parent);

        int cnt = parent.getChildCount();

        indent(sbuf, level);
        sbuf.append(parent.getClass().getName()).append(" children:").append(cnt);
        sbuf.append("  id:" + parent.getId());
        sbuf.append("  visible:" + parent.getVisibility());
        sbuf.append("\n");

        for (int i = 0; i < cnt; i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                printViews((ViewGroup) v, sbuf, level + 1);
            } else {
                indent(sbuf, level + 1);
                sbuf.append(v.getClass().getName()).append("  id:" + v.getId()).append("\n");
            }
        }
        return sbuf.toString();
    }

    private static void indent(StringBuffer sbuf, int level) {
        for (int j = 0; j < level; j++) {
            sbuf.append("  ");
        }
    }




    /**
     * Needs a QtLayout among parentLayout's direct children with a Qt surface inside it; otherwise
     * it returns after logging. Until a swap has completed, each call schedules the full layout
     * swap, and a second call within the one-second delay replaces the first through the timestamp
     * check; afterwards it only schedules the surface step.
     */
    public void repositionQtLayout(FrameLayout parentLayout)
    {
        Log.d(TAG, "repositionQtLayout");
        mQtLayout = getQtLayout(parentLayout);
        if (mQtLayout == null) {

            Log.d(TAG, "Error: no qtLayout found 1");
            return;
        }

        Log.d(TAG, "Reposition qt layout 1.1");

        SurfaceView qtSurface = getQtSurface(mQtLayout);

        if (qtSurface == null) {
            Log.d(TAG, "Error: no qtSurface found 1");
            return;
        }

        if (mQtLayoutRepositioned) {
            Log.d(TAG, "Allready repositioned");
            removeAndAddQtSurface();
            return;
        }

        removeAndAddQtLayout(parentLayout, false);



        // The null check keeps the logging listener from being added more than once.
        if (mQtLayoutAttachListener == null) {

            mQtLayoutAttachListener = new View.OnAttachStateChangeListener() {


                @Override
                public void onViewAttachedToWindow(View v) {
                    Log.d(TAG, "on view added to qtlayout " + v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Log.d(TAG, "on view removed from qt layout" + v);
                }
            };


            mQtLayout.addOnAttachStateChangeListener(mQtLayoutAttachListener);

        }





    }


    private void setWindowAttachListeners(final String name, View view, float z)
    {

        view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {



            @Override
            public void onViewAttachedToWindow(View v) {


                Log.d(TAG, "onViewAttachedToWindow on View " + name + ": " + v);

                switch (name)
                {

                    case "playerSurface":
                        Log.d(TAG, "onViewAttachedToWindow set player surface zOrderOnTop false");
                        break;

                    case "qtSurface":
                        Log.d(TAG, "onViewAttachedToWindow set qt Surface setZOrderOnTop true");
                        break;
                }

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d(TAG, "onViewDetachedToWindow from View " + name + ": " + v);
            }
        });

    }


    public void onRenderedFirstFrame()
    {
    }



    /**
     * Reads the current params on the calling thread, so the group must already carry
     * FrameLayout.LayoutParams, as getPlayerViewGroup sets. On the UI thread it clamps negative x
     * and y to 0 for the margins and copies width and height unchanged; for example (-20, 50, 640,
     * 360) gives margins 0 and 50 and a 640 by 360 size.
     */
    public void setSizeAndPosition(final int x, final int y, final int width, final int height) {

        Log.d(TAG, "setSizeAndPosition " + x +", "+ y + ", " + width + ", " + height);

        FrameLayout.LayoutParams currentParams = (FrameLayout.LayoutParams) getLayoutParams();

        Log.d(TAG, "setSizeAndPosition at enter current settings " + currentParams.leftMargin + ", " + currentParams.topMargin + ", " + currentParams.width + ", " + currentParams.height);

        final   PlayerViewGroup v = this;

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final int viewX = Math.max(0, x);
                final int viewY = Math.max(0, y);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

                Log.d(TAG, "setSizeAndPosition current settings " + params.leftMargin + ", " + params.topMargin + ", " + params.width + ", " + params.height);

                params.leftMargin = viewX;
                params.topMargin = viewY;
                params.width = width;
                params.height = height;



                v.setLayoutParams(params);
                Log.d(TAG, "setSizeAndPosition  now set to " + x +", "+ y + ", " + width + ", " + height);
                Log.d(TAG, "setSizeAndPosition  now set to " + viewX +", "+ viewY + ", " + width + ", " + height);



                // Stores the clamped values; since viewY is never negative here, only a width of 1
                // stops the store.
                storeScreenSize(viewX, viewY, width, height);

            }

        });


    }

    /**
     * True only when all four values differ from the stored ones; a change of width alone returns
     * false.
     */
    private boolean isSizeChanged(int x, int y, int width, int height)
    {
        if (x != mX && y != mY &&  width != mWidth  && height != mHeight )
            return true;
        else
            return false;
    }


    /**
     * Ignores input whose y is -1 or whose width is 1, keeping the previous values.
     */
    public void storeScreenSize(int x, int y, int width, int  height)
    {
        if (y != -1 && width != 1)
        {
            Log.d(TAG, "Storing size at " + x + ", " + y + ", " + width + ", " + height);

            mX = x; mY = y; mWidth = width; mHeight = height;
        }
    }

    /**
     * GONE removes the group from layout as well as hiding it, and show restores VISIBLE. Both
     * post to the UI thread, so they can be called from any thread.
     */
    public void hide() {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });

    }

    public void show() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        });


    }


}
