/*
 * Forms a tree of GL views. addComponent links a child, and attachToRoot and detachFromRoot walk
 * the subtree so every view shares one GLRoot for redraw requests. Rendering runs parent first,
 * then visible children in the order they were added, at offsets summed from their bounds, so
 * later children draw on top. Touch runs the other way: the last-added visible child under the
 * point gets the down event, and if it accepts, it receives the rest of the gesture even outside
 * its bounds. Events are moved into the child's coordinates for the call and moved back
 * afterwards.
 */
package com.lge.gallery.ui;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.lge.gallery.gl.GLCanvas;

import java.util.ArrayList;

/**
 * A view of the GL tree under a GLRoot. It has bounds relative to its parent, a visibility and
 * children; it renders itself and then its visible children, and hands an input event to the
 * topmost visible child under it before trying onTouch itself.
 */
public class GLView {

    /**
     * Only VISIBLE views are rendered and hit-tested. Any other value hides the view and its
     * subtree.
     */
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    /**
     * The bounds are in the parent's coordinates, and width and height come from them.
     */
    protected final Rect mBounds = new Rect();
    private GLRoot mRoot;
    private GLView mParent;
    private ArrayList<GLView> mComponents;
    /**
     * The child that accepted the current gesture's down event, or null between gestures.
     */
    private GLView mMotionTarget;
    private int mVisibility = VISIBLE;

    public void addComponent(GLView component) {
        // A view that already has a parent is rejected, so one view is never shared by two
        // parents.
        if (component.mParent != null) {
            throw new IllegalStateException("already has a parent");
        }
        if (mComponents == null) {
            mComponents = new ArrayList<GLView>();
        }
        mComponents.add(component);
        component.mParent = this;
        // A child added after its parent was attached is attached at once, so its invalidate
        // reaches the root.
        if (mRoot != null) {
            component.attachToRoot(mRoot);
        }
    }

    public void setVisibility(int visibility) {
        // An unchanged value skips the redraw request.
        if (visibility == mVisibility) return;
        mVisibility = visibility;
        invalidate();
    }

    public int getVisibility() {
        return mVisibility;
    }

    public void attachToRoot(GLRoot root) {
        mRoot = root;
        // Children get the same root, recursively, so the whole subtree requests redraws through
        // it.
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            mComponents.get(i).attachToRoot(root);
        }
    }

    public void detachFromRoot() {
        // Children detach first, then this view.
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            mComponents.get(i).detachFromRoot();
        }
        mRoot = null;
    }

    public int getComponentCount() {
        return mComponents == null ? 0 : mComponents.size();
    }

    public void invalidate() {
        // Before the view is attached to a root, the call does nothing.
        if (mRoot != null) mRoot.requestRender();
    }

    public int getWidth() {
        return mBounds.width();
    }

    public int getHeight() {
        return mBounds.height();
    }

    public Rect bounds() {
        return mBounds;
    }

    public void layout(int left, int top, int right, int bottom) {
        // changed tells onLayout whether any edge moved. From empty bounds, calling layout(0, 0,
        // 100, 50) twice passes true and then false.
        boolean changed = left != mBounds.left || top != mBounds.top
                || right != mBounds.right || bottom != mBounds.bottom;
        mBounds.set(left, top, right, bottom);
        onLayout(changed, left, top, right, bottom);
    }

    /** Places the children; the default leaves them where they are. */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void render(GLCanvas canvas) {
        render(canvas, 0, 0);
    }

    private void render(GLCanvas canvas, int x, int y) {
        renderBackground(canvas, x, y);
        // Children draw after their parent and in list order, so later ones cover earlier ones; an
        // invisible child skips its whole subtree.
        for (int i = 0, n = getComponentCount(); i < n; i++) {
            GLView child = mComponents.get(i);
            if (child.mVisibility == VISIBLE) {
                // The child's origin is the parent's origin plus the child's left and top. A
                // parent drawn at (10, 20) with a child at left 5, top 5 draws the child at (15,
                // 25).
                child.render(canvas, x + child.mBounds.left, y + child.mBounds.top);
            }
        }
    }

    /** Draws this view at (x, y) on the canvas, below its children. */
    protected void renderBackground(GLCanvas canvas, int x, int y) {
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates are cut to whole numbers for hit-testing.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        if (mMotionTarget != null) {
            // A new down while a target is still set means the last gesture never ended, so the
            // old target first gets a made-up cancel event.
            if (action == MotionEvent.ACTION_DOWN) {
                mMotionTarget.cancelTouch(event);
                mMotionTarget = null;
            } else {
                // Once a child has taken the down, the gesture goes to it even outside its bounds,
                // and this view's onTouch is not tried.
                boolean handled = dispatchToChild(mMotionTarget, event, x, y);
                // Up and cancel end the gesture, so the next down hit-tests again.
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    mMotionTarget = null;
                }
                return handled;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            GLView child = findChild(x, y);
            // A child that refuses the down does not become the target, and the event falls to
            // this view's onTouch. Only down events are hit-tested, so moves with no target also
            // go to onTouch.
            if (child != null && dispatchToChild(child, event, x, y)) {
                mMotionTarget = child;
                return true;
            }
        }
        return onTouch(event);
    }

    public boolean dispatchMotionEvent(MotionEvent event) {
        // Generic motion events are never handled by a GL view here.
        return false;
    }

    public boolean dispatchHoverEvent(MotionEvent event) {
        // Hover keeps no target, so each hover event is hit-tested on its own.
        GLView child = findChild((int) event.getX(), (int) event.getY());
        if (child != null && dispatchToChild(child, event, (int) event.getX(),
                (int) event.getY(), true)) {
            return true;
        }
        return onHover(event);
    }

    /** The deepest visible view at (x, y), in this view's coordinates. */
    public GLView getGLViewByPoint(int x, int y) {
        // Recurses with the point moved into each child's coordinates, and stops at the first view
        // with no visible child under the point.
        GLView child = findChild(x, y);
        return child == null ? this
                : child.getGLViewByPoint(x - child.mBounds.left, y - child.mBounds.top);
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    protected boolean onHover(MotionEvent event) {
        return false;
    }

    private void cancelTouch(MotionEvent event) {
        // A copy is sent so the caller's event keeps its own action, and the copy is recycled
        // after use.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private GLView findChild(int x, int y) {
        // The search runs from last to first, so where children overlap, the one drawn on top
        // wins.
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            GLView child = mComponents.get(i);
            if (child.mVisibility == VISIBLE && child.mBounds.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private boolean dispatchToChild(GLView child, MotionEvent event, int x, int y) {
        return dispatchToChild(child, event, x, y, false);
    }

    private boolean dispatchToChild(GLView child, MotionEvent event, int x, int y,
            boolean hover) {
        int left = child.mBounds.left;
        int top = child.mBounds.top;
        // The event moves into the child's coordinates: a point (50, 40) over a child at left 30,
        // top 10 arrives as (20, 30). The finally block moves it back even if the child throws.
        event.offsetLocation(-left, -top);
        try {
            return hover ? child.dispatchHoverEvent(event) : child.dispatchTouchEvent(event);
        } finally {
            event.offsetLocation(left, top);
        }
    }
}
