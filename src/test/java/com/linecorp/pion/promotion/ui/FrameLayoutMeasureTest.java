/*
 * Checks under Robolectric how the promotion frame layouts size themselves. WebViewFrameLayout and
 * LandscapeWebViewFrameLayout each ask for a set height for a given width, cut down only by an
 * AT_MOST height spec. A frame inflated from either full-board layout keeps the exact height it is
 * given. LandscapeCustomConstraintLayout takes its first child's width plus padding. childHeight
 * drives the first test: it fills the frame with one match-parent child, then measures and lays
 * out the frame.
 */
package com.linecorp.pion.promotion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FrameLayoutMeasureTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lays the frame out 300 px wide (10 px padding each side) and gives its child's height. */
    private int childHeight(WebViewFrameLayout frame, int heightSpec) {
        View child = new View(context);
        // The same frame goes through this helper several times, so old children are dropped first
        // and the frame always holds exactly one child.
        frame.removeAllViews();
        frame.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Side padding of 10 px is why the child's width must come to 300 - 10 - 10 = 280.
        frame.setPadding(10, 0, 10, 0);
        frame.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), heightSpec);
        // Only layout sets getWidth and getHeight; measure alone fills in just the measured sizes,
        // which would leave the child's width and height at 0.
        frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
        assertEquals(280, child.getWidth());
        // Top and bottom padding are 0, so the child must be exactly as tall as the frame.
        assertEquals(child.getHeight(), frame.getHeight());
        return child.getHeight();
    }

    @Test
    public void webViewFramesKeepTheirRatioCappedToTheHeightGiven() {
        WebViewFrameLayout portrait = new WebViewFrameLayout(context);
        // With 280 px inside the padding, the portrait frame asks for 400 px; a 1000 px cap leaves
        // that as is, a 250 px cap cuts it to 250, and an unspecified spec still gives 400.
        assertEquals(400, childHeight(portrait, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
        assertEquals(250, childHeight(portrait, MeasureSpec.makeMeasureSpec(250, MeasureSpec.AT_MOST)));
        assertEquals(400, childHeight(portrait, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));

        LandscapeWebViewFrameLayout landscape = new LandscapeWebViewFrameLayout(context);
        // At the same 280 px width the landscape frame asks for 490 px, and again a 250 px cap
        // wins.
        assertEquals(490, childHeight(landscape, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
        assertEquals(250, childHeight(landscape, MeasureSpec.makeMeasureSpec(250, MeasureSpec.AT_MOST)));
    }

    @Test
    public void aFullBoardKeepsTheSizeItIsGiven() {
        for (String layout : new String[] {"pion_pr_full_board", "pion_pr_full_board_landscape"}) {
            // Each layout is looked up by name in the app's package and inflated with no parent.
            View root = LayoutInflater.from(context).inflate(context.getResources().getIdentifier(layout, "layout", context.getPackageName()), null);
            WebViewFrameLayout frame = root.findViewById(StandIns.id(context, "promotion_webview_framelayout"));
            // Both inflated frames must carry isFullBoard, since the test never sets it itself.
            assertTrue(frame.isFullBoard);
            frame.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
            // The exact 800 px height spec comes through unchanged.
            assertEquals(800, frame.getMeasuredHeight());
        }
    }

    @Test
    public void landscapeCustomLayoutIsAsWideAsItsFirstChild() {
        LandscapeCustomConstraintLayout layout = new LandscapeCustomConstraintLayout(context);
        layout.addView(new View(context), new ViewGroup.LayoutParams(120, 50));
        layout.setPadding(5, 0, 5, 0);
        layout.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // The width is the 120 px child plus 5 px padding on each side, 130, not the 500 px exact
        // spec; the exact 300 px height is kept.
        assertEquals(130, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
    }
}
