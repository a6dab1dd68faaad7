/*
 * Lays out a source image view and a full-size overlay view, and keeps editFrameRect, the crop
 * frame in this view's coordinates, inside the image's laid-out bounds. On the first layout after
 * setup or after relayoutEditZone, the image is shrunk to fit a padded area and centered. The
 * frame is then set to the largest centered rectangle of editZoneWHRate, or to the whole image in
 * free mode, and handed to the overlay. Touches that start on an edge handle reported by the
 * overlay resize the frame, and other drags move it. saveCropBitmap maps the frame back into
 * bitmap pixels through the display scale, draws that region into a new bitmap stored in
 * CropActivity.poBitmap, and saves it.
 */
package com.vellano.account.login.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellano.account.login.UserInfoActivity;
import com.felink.sdk.common.CommonUtil;

public class CropImageView extends FrameLayout {
	private ImageView srcBitmapView;
	private HightlightView mHightlightView;//编辑框视图
	
	/**
	 * While true, the next onLayout refits the image view and reinitializes the edit frame, then
	 * clears the flag; relayoutEditZone sets it again.
	 */
	private boolean isFirstLayoutImageView = true;
	private boolean isFirstLayoutImageBgView = true;
	
	//handle
	private float lastDownX;
	private float lastDownY;
	
	private boolean isMultiTouch = false;
	private boolean isNotActionTouch = false;
	private static final float MULTI_DIST = 10.0f;
	private float lastMultiTouchDist;
	
	//参数 edit zone
	private float editZoneWHRate = 1.0f;//编辑框宽高比，默认1:1
	/**
	 * The crop frame in this view's coordinates; it is given to the overlay on first layout, and
	 * every change to it is followed by invalidating the overlay.
	 */
	private RectF editFrameRect = new RectF();
	//图片 初始值
	private int srcBitmapWidth;
	private int srcBitmapHeight;
	/**
	 * Width over height of the source bitmap; it is compared with the available area's ratio to
	 * choose which axis limits the fit.
	 */
	private float srcBitmapWHRate;
	//总体旋转方向
	private int rotateDegree = 0;
	
	private boolean isDiyEditFrame = false;//自定义
	
	private boolean onResizeEditFrameState = false;// 判断是否在拖动状态
	
	/**
	 * At most one of these flags is true, chosen on ACTION_DOWN, and each handle moves one corner:
	 * left moves left and top, top moves right and top, right moves right and bottom, bottom moves
	 * left and bottom.
	 */
	private boolean onTouchEditFrameLeftResize = false;
	private boolean onTouchEditFrameTopResize = false;
	private boolean onTouchEditFrameRightResize = false;
	private boolean onTouchEditFrameBottomResize = false;
	
	/**
	 * Margin in pixels kept on every side of the fitted image.
	 */
	private int bitmapPadding = 10;//按照此值去做缩放，以防止 到达边界不可达
	
	/**
	 * x and y hold the child's offset inside this view; onLayout casts every child's params to
	 * this class, so each child added here must carry these params.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public int x;
		public int y;
		
		public LayoutParams (int width, int height) {
			super (width, height);
		}
	}
	
	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSrcBitmapView(ImageView view, int w, int h) {
		setBackgroundColor(Color.BLACK);
		srcBitmapView = view;
		srcBitmapWidth = w;
		srcBitmapHeight = h;
		srcBitmapWHRate = srcBitmapWidth * 1.0f / srcBitmapHeight;
	}
	
	public void setHightlightView(HightlightView view) {
		mHightlightView = view;
		// pointSize takes the overlay's touch size and acts as the minimum distance between
		// opposite frame edges while resizing.
		pointSize = view.getTouchSize();
	}
	
	public void setEditZoneXYRate(float r) {
		editZoneWHRate = r;
	}
	
	/**
	 * Makes the image fit and the frame init run again on the next layout; a ratio set through
	 * setEditZoneXYRate only reshapes the frame on that pass.
	 */
	public void relayoutEditZone() {
		isFirstLayoutImageView = true;
		isFirstLayoutImageBgView = true;
		requestLayout();
		mHightlightView.invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			
			// The overlay is resized to cover the whole view on every layout pass.
			if (child == mHightlightView) {//编辑框视图铺满整个区域
				lp.x = 0;
				lp.y = 0;
				lp.width = r - l;
				lp.height = b - t;
			}
			
			// The image params are computed once, so later passes keep the image where the frame's
			// coordinates expect it.
			if (child == srcBitmapView && isFirstLayoutImageView) {
				//重新设置 imageview 的位置
				initLayoutParamsForImageView(lp, l, t, r, b);//img,x,y,width,height
				isFirstLayoutImageView = false;
				//重绘后就需要重新绘制编辑框
				//初始化编辑框
				initEditFrame(lp);
				mHightlightView.setHightlightFrameRect(editFrameRect);
				
				Log.e("CropTag", "布局=h"+lp.height +" w="+lp.width);
			}
			
			//按自定义布局参数摆放子view
			child.layout(lp.x, lp.y, (lp.x + lp.width), (lp.y + lp.height));
		}
		
		invalidate();
	}
	//初始化编辑框
	private void initEditFrame(LayoutParams lp) {
		//根据布局设置
		float whRate = lp.width * 1f/ lp.height;
		if (isDiyEditFrame) {
			editFrameRect.set(lp.x, lp.y, lp.x+lp.width, lp.y+lp.height);
			return ;
		}
		
		//editZoneWHRate： 宽：高
		if (editZoneWHRate > whRate) {//编辑框比图片更宽，以图片宽为准
			// When the frame ratio is wider than the image, the frame takes the full image width
			// and is centered vertically. Example: an image of 400x600 at (10,100) with ratio 1
			// gives 1 > 0.667, so h=400, y=(600-400)/2+100=200, and the frame is
			// (10,200)-(410,600).
			float h = lp.width / editZoneWHRate;
			float y = (lp.height - h) / 2 + lp.y;
			editFrameRect.set(lp.x, y, lp.x+ lp.width, y+h);
		} else {
			// Otherwise the frame takes the full image height and is centered horizontally.
			float w = lp.height * editZoneWHRate;
			float x = (lp.width - w) / 2 + lp.x;
			editFrameRect.set(x, lp.y, x+w, lp.y+lp.height);
		}
	}
	//图片布局，四周留出bitmapPadding的边距
	private void initLayoutParamsForImageView(LayoutParams lp, int l, int t, int r, int b) {
		int w = 0;
		int h = 0;

		// The available area is the view minus bitmapPadding on each side; the positions set below
		// add the padding back.
		w = r - l - bitmapPadding*2;
		h = b - t - 2*bitmapPadding;
		//image处理, 居中，支持缩放
		float whRate = w *1.0f / h;
		
		float scale = 1.0f;
		if (srcBitmapWHRate > whRate) {//图片比可用区域更宽
			Log.e("CropTag", "以宽为准");
			// The image is only ever shrunk; one smaller than the area keeps its bitmap size and
			// is centered. Example: a 1000x500 bitmap in a 720x1000 view has an area of 700x980
			// with ratio 0.714 < 2, so it gets width 700, height 350, x=10 and
			// y=(980-350)/2+10=325.
			if (srcBitmapWidth > w) {//缩放
				Log.e("CropTag", "缩放");
				//缩放比率
				scale = w*1.0f/ srcBitmapWidth;
				lp.x = 0 + bitmapPadding;
				lp.width = w;
				lp.height = (int) (lp.width / srcBitmapWHRate);
				lp.y = (h - lp.height) / 2 + bitmapPadding;//上下居中
			} else {
				Log.e("CropTag", "不缩放");
				lp.x = (w - srcBitmapWidth) / 2+ bitmapPadding;
				lp.width = srcBitmapWidth;
				lp.height = srcBitmapHeight;
				lp.y = (h - srcBitmapHeight) / 2+ bitmapPadding;//居中
			}
		} else {
			Log.e("CropTag", "以高为准");
			if (srcBitmapHeight > h) {//缩放
				Log.e("CropTag", "缩放");
				scale = h*1.0f/ srcBitmapHeight;
				lp.y = 0 + bitmapPadding;
				lp.height = h;
				lp.width = (int) (lp.height * srcBitmapWHRate);
				lp.x = (w - lp.width) / 2 + bitmapPadding;//横向居中
			} else { //原生就满足了
				lp.x = (w - srcBitmapWidth) / 2 + bitmapPadding;
				lp.width = srcBitmapWidth;
				lp.height = srcBitmapHeight;
				lp.y = (h - srcBitmapHeight) / 2 + bitmapPadding;
				Log.e("CropTag", "不缩放");
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//判断是否在编辑边框内，或者是否在角落，做缩放处理
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		
		// Only the first pointer's coordinates are read; masking the action drops the pointer
		// index.
		switch( action & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
			isNotActionTouch = false;
			isMultiTouch = false;
			lastDownX = x;
			lastDownY = y;
			//是否需要开启缩放的状态
			getEditFrameResizeDirection(x,y);
			break;
		case MotionEvent.ACTION_MOVE:
			LayoutParams lp = (LayoutParams) srcBitmapView.getLayoutParams();
			
			// A drag that began on a handle resizes the frame; any other drag moves the whole
			// frame, even one that started outside it.
			boolean isResize = handleResizeEditFrame(x, y);//判断是否可以进行缩放
			if (!isResize) {//边框不能缩放，则考虑边框是否可以移动
				//未去做释放事件中边框吸附的处理
				moveEditFrame(x, y);
			}//otherwise resize edit frame
			// The deltas are measured per event, so the last position is updated after every move.
			lastDownX = x;
			lastDownY = y;
			break;
		case MotionEvent.ACTION_UP:
			isNotActionTouch = true;
			break;
		default:
       	break;
		}
		
		// Returning true claims the gesture, so the later MOVE and UP events reach this view.
		return true;
	}

	/**
	 * In free mode the frame init covers the whole image, and resizing skips both the ratio lock
	 * and the direction check.
	 */
	public void setDiyEditFrame(boolean b) {
		isDiyEditFrame = b;
		mHightlightView.setAllowResize(true);
	}
	//判断改变的都是编辑框的那个方向
	private void getEditFrameResizeDirection(float x, float y) {
		//检查是否在编辑框左右上下的半径处
		onTouchEditFrameLeftResize = false;
		onTouchEditFrameTopResize = false;
		onTouchEditFrameRightResize = false;
		onTouchEditFrameBottomResize = false;
		onResizeEditFrameState = false;
		// The checks run in this order, so where handle zones overlap, left wins over top, top
		// over right and right over bottom.
		if (mHightlightView.isOnTouchLeftResize(x, y)) {
			onTouchEditFrameLeftResize = true;
			onResizeEditFrameState = true;
		} else if (mHightlightView.isOnTouchTopResize(x, y)) {
			onTouchEditFrameTopResize = true;
			onResizeEditFrameState = true;
		} else if (mHightlightView.isOnTouchRightResize(x, y)) {
			onTouchEditFrameRightResize = true;
			onResizeEditFrameState = true;
		} else if (mHightlightView.isOnTouchBottomResize(x, y)) {
			onTouchEditFrameBottomResize = true;
			onResizeEditFrameState = true;
		}
	}

	private int pointSize = 50;
	private boolean handleResizeEditFrame(float x, float y) {//判断是否要改动
		boolean isResize = false;
		LayoutParams bmpLp = (LayoutParams) srcBitmapView.getLayoutParams();
		
		// dx and dy are the finger movement since the last event; each active handle clamps them
		// so the moved edges stay inside the image bounds and at least pointSize from the opposite
		// edges.
		float dx = x - lastDownX;
		float dy = y - lastDownY;
		//长度校验
		if (onTouchEditFrameLeftResize) {
			// A move in a direction that cannot keep the ratio still counts as a resize, so the
			// frame does not move either.
			if (!checkValid(dx, dy)) {
				return true;
			}
			
			if (!isDiyEditFrame) {
				// In locked mode the horizontal change is derived from the vertical one: dragging
				// the top-left corner down by 10 with ratio 1 moves the left edge right by 10.
				dx = (dy * editZoneWHRate);
			}
			float l = editFrameRect.left + dx;
			float t = editFrameRect.top + dy;
			
			if (l < bmpLp.x) {
				dx = bmpLp.x - editFrameRect.left;
			} else if (l > editFrameRect.right - pointSize) {
				dx = editFrameRect.right - pointSize - editFrameRect.left;
			}
			
			if (t < bmpLp.y ) {
				dy = bmpLp.y - editFrameRect.top;
			} else if (t > editFrameRect.bottom - pointSize) {
				dy = editFrameRect.bottom - pointSize- editFrameRect.top;
			}
			
			// After clamping, the larger delta is cut to match the other so the ratio still holds.
			// Example with ratio 1: clamped dx=-4 and dy=-10 give |dx|=4, which is not above 10,
			// so dy becomes -4.
			if (!isDiyEditFrame) {
				if (Math.abs(dx) > (Math.abs(dy) * editZoneWHRate)) {
					dx = dy * editZoneWHRate;
				} else {
					dy = dx / editZoneWHRate;
				}
			}
			
			isResize = true;
			editFrameRect.left += dx;
			editFrameRect.top += dy;
		}

		if (onTouchEditFrameTopResize) {
			if (!checkValid(dx, dy)) {
				Log.e("CropTag", "无效");
				return true;
			} else {
				checkValid(dx, dy);
				Log.e("CropTag", "有效");
			}
			
			if (!isDiyEditFrame) {
				// This handle moves the top-right corner, so the right edge moves opposite to the
				// top edge: dy=-10 at ratio 1 gives dx=10, which widens the frame.
				dx = -dy * editZoneWHRate;
			}
			
			float l = editFrameRect.right + dx;
			float t = editFrameRect.top + dy;
			
			if (l > (bmpLp.x + bmpLp.width)) {
				dx = bmpLp.x + bmpLp.width - editFrameRect.right;
			} else if (l < editFrameRect.left + pointSize) {
				dx = editFrameRect.left + pointSize - editFrameRect.right;
			}

			if (t < bmpLp.y) {
				dy = bmpLp.y - editFrameRect.top;
			} else if (t > editFrameRect.bottom - pointSize) {
				dy = editFrameRect.bottom - pointSize- editFrameRect.top;
			}
			
			if (!isDiyEditFrame) {
				if (Math.abs(dx) > (Math.abs(dy) * editZoneWHRate)) {
					dx = -dy * editZoneWHRate;
				} else {
					dy = -dx / editZoneWHRate;
				}
			}
			
			isResize = true;
			editFrameRect.right += dx;
			editFrameRect.top += dy;
		}
		
		if (onTouchEditFrameRightResize) {
			if (!checkValid(dx, dy)) {
				Log.e("CropTag", "无效");
				return true;
			} else {
				checkValid(dx, dy);
				Log.e("CropTag", "有效");
			}
			
			if (!isDiyEditFrame) {
				// The bottom-right corner moves both edges in the same direction, so dx keeps the
				// sign of dy.
				dx = dy * editZoneWHRate;
			}
			
			float l = editFrameRect.right + dx;
			float t = editFrameRect.bottom + dy;
			
			if (l > (bmpLp.x + bmpLp.width)) {
				dx = bmpLp.x + bmpLp.width - editFrameRect.right;
			} else if (l < editFrameRect.left + pointSize) {
				dx = editFrameRect.left + pointSize - editFrameRect.right;
			}

			if (t > bmpLp.y + bmpLp.height) {
				dy = bmpLp.y + bmpLp.height - editFrameRect.bottom;
			} else if (t < editFrameRect.top + pointSize) {
				dy = editFrameRect.top + pointSize - editFrameRect.bottom;
			}
			
			if (!isDiyEditFrame) {
				if (Math.abs(dx) > (Math.abs(dy) * editZoneWHRate)) {
					dx = dy * editZoneWHRate;
				} else {
					dy = dx / editZoneWHRate;
				}
			}
			
			isResize = true;
			editFrameRect.right += dx;
			editFrameRect.bottom += dy;
		}

		if (onTouchEditFrameBottomResize) {
			if (!checkValid(dx, dy)) {
				Log.e("CropTag", "无效");
				return true;
			} else {
				checkValid(dx, dy);
				Log.e("CropTag", "有效");
			}
			
			if (!isDiyEditFrame) {
				// The bottom-left corner moves its edges in opposite directions, so dx takes the
				// opposite sign of dy.
				dx = -dy * editZoneWHRate;
			}
			
			float l = editFrameRect.left + dx;
			float t = editFrameRect.bottom + dy;
			
			if (l < bmpLp.x) {
				dx = bmpLp.x - editFrameRect.left;
			} else if (l > editFrameRect.right - pointSize) {
				dx = editFrameRect.right - pointSize - editFrameRect.left;
			}
			
			if (t > bmpLp.y + bmpLp.height) {
				dy = bmpLp.y + bmpLp.height - editFrameRect.bottom;
			} else if (t < editFrameRect.top + pointSize) {
				dy = editFrameRect.top + pointSize - editFrameRect.bottom;
			}
			
			if (!isDiyEditFrame) {
				if (Math.abs(dx) > (Math.abs(dy) * editZoneWHRate)) {
					dx = -dy * editZoneWHRate;
				} else {
					dy = -dx / editZoneWHRate;
				}
			}
			
			isResize = true;
			editFrameRect.left += dx;
			editFrameRect.bottom += dy;
		}
		
		if (isResize) {
			mHightlightView.invalidate();
		}
		
		return isResize;
	}
	
	/**
	 * 检查有效性
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean checkValid(float x, float y) {
		// In locked mode only moves along the handle's corner diagonal pass: the left and right
		// handles need dx and dy of the same sign, the top and bottom handles need opposite signs,
		// and a zero on either axis fails.
		if (isDiyEditFrame) {
			return true;
		}
		if (onTouchEditFrameLeftResize) {
			return (x > 0 && y > 0) || (y < 0 && x < 0);
		} else if (onTouchEditFrameRightResize) {
			return (x > 0 && y > 0) || (y < 0 && x < 0);
		} else if (onTouchEditFrameTopResize) {
			return (x > 0 && y < 0) || (x < 0 && y > 0);
		} else if (onTouchEditFrameBottomResize) {
			return (x > 0 && y < 0) || (x < 0 && y > 0);
		} else {
			return true;
		}
	}

	private boolean moveEditFrame(float x, float y) {
		//判断是否可以移动
		boolean isResize = true;
		LayoutParams bmpLp = (LayoutParams) srcBitmapView.getLayoutParams();
		
		float dx = x - lastDownX;
		float dy = y - lastDownY;
		
		// Each delta is clamped so the frame stops at the image edge, and the frame size stays
		// unchanged. Example: with the frame's right edge at 400 and the image's right edge at
		// 410, dx=25 becomes 10.
		if (dx > 0) {
			dx = editFrameRect.right+dx >= (bmpLp.x+bmpLp.width) ? (bmpLp.x+bmpLp.width-editFrameRect.right) : dx;
		} else {
			dx = editFrameRect.left+dx < (bmpLp.x) ? (bmpLp.x - editFrameRect.left) : dx;
		}
		
		if (dy > 0) {
			dy = editFrameRect.bottom+dy >= (bmpLp.y+bmpLp.height) ? (bmpLp.y+bmpLp.height-editFrameRect.bottom): dy;
		} else {
			dy = editFrameRect.top+dy < (bmpLp.y) ? (bmpLp.y-editFrameRect.top) : dy;
		}
		
		editFrameRect.left += dx;
		editFrameRect.right += dx;
		editFrameRect.bottom += dy;
		editFrameRect.top += dy;
		
		if (isResize) {
			mHightlightView.invalidate();
		}
		
		return isResize;
	}
	
	/**
	 * 把编辑框保留下来，周边的去掉
	 */
	public boolean saveCropBitmap() {
		try {
			LayoutParams lp = (LayoutParams) srcBitmapView.getLayoutParams();
			//获取到裁剪需要的相应属性值
			float rate = lp.width * 1.0f / srcBitmapWidth;
			
			//lp是图片布局的坐标, editFrameRect是和屏幕一致的坐标系
			int x = lp.x >= editFrameRect.left ? 0 : (int) ((editFrameRect.left - lp.x) / rate);
			int y = lp.y <= editFrameRect.top  ? (int) ((editFrameRect.top - lp.y) / rate) : 0;
			int width = lp.width <= editFrameRect.width() ? srcBitmapWidth:  Math.min(srcBitmapWidth, (int) (editFrameRect.width() / rate));
			int height = Math.min(srcBitmapHeight, (int) (editFrameRect.height() / rate));
			
			// If the frame starts left of the image, the source is drawn shifted right by that gap
			// in the output.
			int dstX = lp.x >= editFrameRect.left ? (int) ((lp.x - editFrameRect.left) / rate) : 0;
			int dstY = 0;
			int dstWidth = lp.x >= editFrameRect.left ? (int) (lp.width / rate) : (int) (editFrameRect.width() / rate);
			int dstHeight = (int) (editFrameRect.height() / rate);
			
			Bitmap oldBitmap = CropActivity.poBitmap;
			// The output is the frame's size in bitmap pixels; white fills any part the source
			// does not cover.
			CropActivity.poBitmap = Bitmap.createBitmap((int) (editFrameRect.width() / rate)
					, (int) (editFrameRect.height() / rate), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(CropActivity.poBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(oldBitmap, new Rect(x, y, width+x,height+y)
					, new RectF(dstX, dstY, dstWidth+dstX,dstHeight+dstY), null);
			
			// The file is written before both bitmaps are recycled below, so poBitmap must not be
			// drawn after this returns.
			boolean saved = CommonUtil.saveImageFile(UserInfoActivity.BASE_DIR,UserInfoActivity.CUSTOM_IMAGE_FILE, CropActivity.poBitmap);
			
			oldBitmap.recycle();
			CropActivity.poBitmap.recycle();
			System.gc();
			
			rotateDegree = 0;
			return saved;
		} catch (Exception e) {
			// Any exception, such as createBitmap failing on a zero-width frame, is printed and
			// the method returns false, so CropActivity leaves its result unset.
			e.printStackTrace();
		}
		return false;
	}
	
}
