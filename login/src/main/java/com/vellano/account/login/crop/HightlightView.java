/*
 * Draws the crop frame over an image. Everything outside the frame rectangle is dimmed with
 * translucent grey, the frame gets a thin light-grey outline, and when resizing is allowed a
 * stretch-point drawable is painted at the four corners. The frame rectangle comes from outside
 * and must be set before the first draw. Each draw also stores the four corner handle rectangles,
 * and the isOnTouch tests read those stored rectangles, so hit testing follows the last draw.
 */
package com.vellano.account.login.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.dian91.account.R;

/**
 * 注释：显示的截取图片
 */
public class HightlightView extends View {

    /**
     * Stored by reference in setHightlightFrameRect, so changes the caller makes to the same RectF
     * appear on the next draw.
     */
    private RectF mHightlightFrameRect;//截取框的RECT
    /**
     * Added to every side of a handle zone in the hit tests, so each zone grows by 40 pixels in
     * width and in height.
     */
    private int mTouchSize = 20;//触摸的像素区域，宽，高均这么大

    private final Paint mFocusPaint = new Paint(); // 选中截取框后的蒙版设置
    /**
     * Both mask paints get the same translucent grey, so focus does not change the shading.
     */
    private final Paint mNoFocusPaint = new Paint();// 未选中截取的蒙板设置
    private final Paint mOutlinePaint = new Paint();// 画笔
    /**
     * A stroke width of 0 makes Android draw a one-pixel hairline whatever the canvas scale.
     */
    private static final long mOutlinePaintSize = 0;// 画线的笔粗
    private boolean isAllowResize = true;//是否允许改变截取框的大小

    private Drawable mResizeDrawableWidth;// 角点的左右伸缩的图
    private Drawable mResizeDrawableHeight;// 角点的上下伸缩的图
    //四个拉伸区域的矩形
    private Rect leftResizeZoneRect = new Rect();
    private Rect topResizeZoneRect = new Rect();
    private Rect rightResizeZoneRect = new Rect();
    private Rect bottomResizeZoneRect = new Rect();

    public HightlightView(Context context) {
        super(context);
        setup();
    }

    public void setup() {
        //这是触摸的时候蒙版的颜色
        mFocusPaint.setARGB(125, 50, 50, 50);
        //这是正常模式的蒙版颜色
        mNoFocusPaint.setARGB(125, 50, 50, 50);

        //设置边框的
        mOutlinePaint.setStrokeWidth(mOutlinePaintSize);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);

        Resources resources = getContext().getResources();
        mResizeDrawableWidth = resources.getDrawable(R.drawable.crop_stretch_point);
        // Both handle fields point to the same drawable, so every corner shows the same image, and
        // each setBounds call in onDraw moves that one object before it is drawn.
        mResizeDrawableHeight = mResizeDrawableWidth;
    }

    protected void onDraw(Canvas canvas) {
        // The save/restore pair limits the clip below to the mask. The outline and handles are
        // drawn after restore so they are not clipped away.
        canvas.save();//保留canvas

        Rect viewDrawingRect = new Rect();
        getDrawingRect(viewDrawingRect);//获取区域

        float padding = 0;//留出的边框
        Path path = new Path();
        path.addRect(mHightlightFrameRect.left + padding, mHightlightFrameRect.top + padding,
                mHightlightFrameRect.right - padding, mHightlightFrameRect.bottom - padding, Path.Direction.CW);

        mOutlinePaint.setColor(0xffdcdcdc);

        try {
            // DIFFERENCE removes the frame interior from the clip, so the drawRect that follows
            // fills only the area outside the frame.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(viewDrawingRect, hasFocus() ? mFocusPaint : mNoFocusPaint);
        } catch (Exception e) {
            Log.e("HightlightView", e.toString());
        }

        canvas.restore();

        canvas.drawPath(path, mOutlinePaint);
        if(isAllowResize) {
            int left = (int) mHightlightFrameRect.left;//左边
            int right = (int) mHightlightFrameRect.right;//右边
            int top = (int) mHightlightFrameRect.top;//上边
            int bottom = (int) mHightlightFrameRect.bottom;//底边

            // Half of the drawable's intrinsic size, so each handle rectangle is centred on its
            // corner. With a 30x30 drawable, every zone spans the corner plus or minus 15.
            int widthWidth = mResizeDrawableWidth.getIntrinsicWidth() / 2;
            int widthHeight = mResizeDrawableWidth.getIntrinsicHeight() / 2;

            int heightHeight = mResizeDrawableHeight.getIntrinsicHeight() / 2;
            int heightWidth = mResizeDrawableHeight.getIntrinsicWidth() / 2;

            int xMiddle = (int) (mHightlightFrameRect.left + (mHightlightFrameRect.right - mHightlightFrameRect.left) / 2);
            int yMiddle = (int) (mHightlightFrameRect.top + (mHightlightFrameRect.bottom - mHightlightFrameRect.top) / 2);

            // Handle centred on the top-left corner.
            leftResizeZoneRect.left = left - widthWidth;
            leftResizeZoneRect.top = top - widthHeight;
            leftResizeZoneRect.right = left + widthWidth;
            leftResizeZoneRect.bottom = top + widthHeight;
            mResizeDrawableWidth.setBounds(leftResizeZoneRect);
            mResizeDrawableWidth.draw(canvas);

            // This handle is centred on the bottom-right corner.
            rightResizeZoneRect.left = right - widthWidth;
            rightResizeZoneRect.top = bottom - widthHeight;
            rightResizeZoneRect.right = right + widthWidth;
            rightResizeZoneRect.bottom = bottom + widthHeight;
            mResizeDrawableWidth.setBounds(rightResizeZoneRect);
            mResizeDrawableWidth.draw(canvas);

            // This handle is centred on the top-right corner.
            topResizeZoneRect.left = right - heightWidth;
            topResizeZoneRect.top = top - heightHeight;
            topResizeZoneRect.right = right + heightWidth;
            topResizeZoneRect.bottom = top + heightHeight;
            mResizeDrawableHeight.setBounds(topResizeZoneRect);
            mResizeDrawableHeight.draw(canvas);

            // This handle is centred on the bottom-left corner.
            bottomResizeZoneRect.left = left - heightWidth;
            bottomResizeZoneRect.top = bottom - heightHeight;
            bottomResizeZoneRect.right = left + heightWidth;
            bottomResizeZoneRect.bottom = bottom + heightHeight;
            mResizeDrawableHeight.setBounds(bottomResizeZoneRect);
            mResizeDrawableHeight.draw(canvas);
        }
    }


    public void setHightlightFrameRect(RectF frameRect) {
        this.mHightlightFrameRect = frameRect;
    }

    public void setAllowResize(boolean allowResize) {
        isAllowResize = allowResize;
    }


    /**
     * Scratch rectangle shared by the four hit tests; each test overwrites all four sides before
     * using it.
     */
    private Rect temp = new Rect();

    /**
     * 左边的触点处理
     */
    public boolean isOnTouchLeftResize(float x, float y) {
        // Grows the top-left handle zone by mTouchSize on every side and tests the point truncated
        // to int. With a zone of 85..115, the accepted x range is 65 to 134, because Rect.contains
        // excludes the right and bottom edges. Before any draw with resizing allowed, the zone is
        // still all zeros, so the test covers -20 to 19 around the origin.
        temp.left = leftResizeZoneRect.left - mTouchSize;
        temp.right = leftResizeZoneRect.right + mTouchSize;
        temp.top = leftResizeZoneRect.top - mTouchSize;
        temp.bottom = leftResizeZoneRect.bottom + mTouchSize;
        return temp.contains((int) x, (int) y);
    }

    /**
     * 顶部的触点处理
     */
    public boolean isOnTouchTopResize(float x, float y) {
        // Same test for the zone stored in topResizeZoneRect, which onDraw places at the top-right
        // corner.
        temp.left = topResizeZoneRect.left - mTouchSize;
        temp.right = topResizeZoneRect.right + mTouchSize;
        temp.top = topResizeZoneRect.top - mTouchSize;
        temp.bottom = topResizeZoneRect.bottom + mTouchSize;
        return temp.contains((int) x, (int) y);
    }

    /**
     * 右边的触点处理
     */
    public boolean isOnTouchRightResize(float x, float y) {
        // Same test for the bottom-right handle.
        temp.left = rightResizeZoneRect.left - mTouchSize;
        temp.right = rightResizeZoneRect.right + mTouchSize;
        temp.top = rightResizeZoneRect.top - mTouchSize;
        temp.bottom = rightResizeZoneRect.bottom + mTouchSize;
        return temp.contains((int) x, (int) y);
    }

    /**
     * 底部的触点处理
     */
    public boolean isOnTouchBottomResize(float x, float y) {
        // Same test for the bottom-left handle.
        temp.left = bottomResizeZoneRect.left - mTouchSize;
        temp.right = bottomResizeZoneRect.right + mTouchSize;
        temp.top = bottomResizeZoneRect.top - mTouchSize;
        temp.bottom = bottomResizeZoneRect.bottom + mTouchSize;
        return temp.contains((int) x, (int) y);
    }

    public int getTouchSize(){
        // Handle drawable width plus the margin on both sides; a 30-pixel-wide drawable gives 30 +
        // 2*20 = 70.
        return mResizeDrawableWidth.getIntrinsicWidth() + mTouchSize*2;
    }
}
