/*
 * Shows a picture and lets the user drag a crop rectangle over it. loadImage decodes the file at a
 * reduced sample size, rotates it upright by its stored degree, scales it to fit the measured
 * view, centres it and places a square crop box in its middle. On touch-down the touch point is
 * classified into a handle code. Each later move sends the pointer delta to the matching edge,
 * corner or move method, which edits cutRect and the tracked box size and then falls back on
 * checkRectRange. onDraw paints the bitmap, outlines the box and dims everything outside it.
 * loadImage needs onMeasure to have run first, because it divides by width and height.
 */
package com.dalritec.bquick.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalritec.bquick.util.Utils;

public class BqAvatarCutView extends View {
	
	/**
	 * onTouchEvent switches on these codes.
	 */
	public final int TouchCutBar_None        = 0;
	/**
	 * Single-edge codes 11 to 14 are only produced when keepSquare is false, and corner codes 21
	 * to 24 only when it is true.
	 */
	public final int TouchCutBar_Left        = 11;
	public final int TouchCutBar_Right       = 12;
	public final int TouchCutBar_Top         = 13;
	public final int TouchCutBar_Bottom      = 14;
	public final int TouchCutBar_TopLeft     = 21;
	public final int TouchCutBar_TopRight    = 22;
	public final int TouchCutBar_BottomLeft  = 23;
	public final int TouchCutBar_BottomRight = 24;
	public final int TouchCutBar_Move        = 30;
	
	// 方形裁剪框最小尺寸
	public int CutRectMinWidth = 0;
	/**
	 * Both minimums are overwritten with 60dp on every loadImage call, so a value assigned before
	 * loading does not survive it.
	 */
	public int CutRectMinHeight = 0;
	
	/**
	 * Outline paint for the crop box and fill paint for the dimmed area around it, both built in
	 * init.
	 */
	private Paint cutRectPaint;
	private Paint cutRectOtherPaint;
	
	/**
	 * 当前显示的Bitmap
	 */
	private Bitmap showBitmap = null;
	
	/**
	 * 当前View大小
	 */
	private int width = 0;
	/**
	 * Measured view size cached by onMeasure and used by loadImage for sampling, scaling and
	 * centring.
	 */
	private int height = 0;
	
	/**
	 * 更新showBitmap之后对应的原始图片大小
	 */
	private int imgWidth = 0;
	/**
	 * For 90 or 270 degrees these hold the swapped raw dimensions, so they describe the upright
	 * image.
	 */
	private int imgHeight = 0;
	
	/**
	 * showBitmap的大小
	 */
	private int imgW = 0;
	/**
	 * Size of showBitmap after decoding, rotating and scaling, which is also its size on screen.
	 */
	private int imgH = 0;
	
	/**
	 * 最终图片在原始图片中的缩放比例
	 */
	private float showZoom = 0.0f;
	
	/**
	 * showBitmap在View中居中对齐时的位置
	 */
	private int imgX = 0;
	/**
	 * cutRect is stored relative to the bitmap, so imgX and imgY are added wherever view
	 * coordinates are needed.
	 */
	private int imgY = 0;
	
	/**
	 * Displayed bitmap bounds in view coordinates; because they are built from imgX and imgY,
	 * checkRectRange effectively keeps cutRect inside 0..imgW and 0..imgH.
	 */
	private int cutMinLeft = 0;
	private int cutMinTop = 0;
	private int cutMaxRight = 0;
	private int cutMaxBottom = 0;
	
	/**
	 * 当前图片的旋转角度
	 */
	private int imgDegree = 0;
	
	/**
	 * 当前方形裁剪框的宽度和高度
	 */
	private int cutRectWidth = 0;
	/**
	 * Tracked separately from cutRect; moveCutRect and checkRectRange rebuild right and bottom
	 * from these, so every edge change must also adjust them.
	 */
	private int cutRectHeight = 0;
	
	/**
	 * 当前方形裁剪框的信息，相对于showBitmap的位置
	 */
	private Rect cutRect = new Rect();

	/**
	 * 是否保持方形裁剪框
	 */
	private boolean keepSquare = true;
	
	/**
	 * 裁剪框调整时操作条的大小
	 */
	private int updateCutRectBarWidth = 0;
	
	/**
	 * 当前触摸裁剪框作用的位置类型
	 */
	private int touchingCutBar = TouchCutBar_None;
	
	/**
	 * 触屏前一刻的位置
	 */
	private float touchOldX = 0.0f;
	/**
	 * Overwritten on every move event, so each delta is measured from the previous event, not from
	 * touch-down.
	 */
	private float touchOldY = 0.0f;

	/**
	 * Every constructor runs init, so the paints exist and the view is clickable whichever one
	 * inflation uses.
	 */
	public BqAvatarCutView(Context context) {
		super(context);
		init(context);
	}

	public BqAvatarCutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BqAvatarCutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * 当前图片显示缩放比例
	 * @return
	 */
	public float getShowZoom() {
		// Ratio of upright original size to view size, e.g. 4000x3000 in a 1000x1000 view gives
		// max(4, 3) = 4; it stays 0 until a bitmap decodes.
		return showZoom;
	}
	
	/**
	 * 设置是否裁剪框为方形
	 */
	public void setKeepSquare(boolean keep) {
		// Only read by touchCutRectType, so it changes which handles react from the next
		// touch-down and does not reshape the current box.
		keepSquare = keep;
	}
	
	/**
	 * 根据Uri加载图片
	 * @param uri
	 */
	public void loadImage(Uri uri) {
		if (uri != null) {
			// Reads the MediaStore DATA column of the first row as a file path; a null cursor
			// returns with state unchanged, while an empty one passes null on.
			Cursor cursor = getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor == null) return;
			String imgPath = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
			loadImage(imgPath);
		}
	}
	
	/**
	 * 根据文件路径加载图片
	 * @param path
	 */
	public void loadImage(String path) {
		// 初始化各参数默认值
		showBitmap = null;
		imgWidth = 0;
		imgHeight = 0;
		imgW = 0;
		imgH = 0;
		imgX = 0;
		imgY = 0;
		imgDegree = 0;
		showZoom = 0.0f;
		// Handle band width and minimum box size are recomputed from dp each load.
		updateCutRectBarWidth = Utils.dp2px(getContext(), 20.0f);
		CutRectMinWidth = CutRectMinHeight = Utils.dp2px(getContext(), 60.0f);
		
		// If Utils.isEmpty rejects the path, the reset above leaves showBitmap null and onDraw
		// draws nothing.
		if (!Utils.isEmpty(path)) {
			imgDegree = Utils.readPictureDegree(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;// 不去真的解析图片，只是获取图片的头部信息
			Bitmap tmp = BitmapFactory.decodeFile(path, opts);
			imgWidth = (imgDegree == 0 || imgDegree == 180)?opts.outWidth:opts.outHeight;
			imgHeight = (imgDegree == 0 || imgDegree == 180)?opts.outHeight:opts.outWidth;
			
			// 根据this的大小调整并获取图片
			if (imgWidth > imgHeight) {
				opts.inSampleSize = imgWidth / width;
			} else {
				opts.inSampleSize = imgHeight / height;
			}
			// An image smaller than the view gives 0 here, so it is raised to 1 for
			// full-resolution decoding.
			if (opts.inSampleSize < 1) opts.inSampleSize = 1;
			opts.inJustDecodeBounds = false;// 获取真实图片数据
			showBitmap = BitmapFactory.decodeFile(path, opts);
			if (showBitmap != null) {
				// 将图片旋转至正确角度
				Matrix matrix = new Matrix();
				matrix.postRotate(imgDegree);
				// createBitmap can hand back its source, so the old bitmap is recycled only when a
				// new one was made.
				tmp = Bitmap.createBitmap(showBitmap, 0, 0, 
						showBitmap.getWidth(),
						showBitmap.getHeight(),
						matrix, true);
				if (tmp != showBitmap) showBitmap.recycle();
				showBitmap = tmp;
				invalidate();
				
				// 计算缩放参数
				showZoom = Math.max((float)imgWidth / width, (float)imgHeight / height);
				
				// 缩放到View大小
				if (showBitmap != null) {
					imgW = showBitmap.getWidth();
					imgH = showBitmap.getHeight();
					// Fits to width first and switches to height if too tall; e.g. 600x900 in
					// 1000x1000 gives zoom 1.667 and height 1500, so zoom becomes 1.111 and the
					// size 666x1000.
					float zoom = (float) width / imgW;
					int newWidth = (int) (imgW * zoom);
					int newHeight = (int) (imgH * zoom);
					if (newHeight > height) {
						zoom = (float) height/ imgH;
						newWidth = (int) (imgW * zoom);
						newHeight = (int) (imgH * zoom);
					}
					tmp = Bitmap.createScaledBitmap(showBitmap, newWidth, newHeight, true);
					if (tmp != showBitmap) showBitmap.recycle();
					showBitmap = tmp;
					imgW = showBitmap.getWidth();
					imgH = showBitmap.getHeight();
					
					// 位置初始化
					imgX = (width - imgW) / 2;
					imgY = (height - imgH) / 2;
					
					// 区域限制初始化
					cutMinLeft = imgX;
					cutMinTop = imgY;
					cutMaxRight = cutMinLeft + imgW;
					cutMaxBottom = cutMinTop + imgH;
					
					// 当前方形裁剪框的宽度和高度初始化
					cutRectHeight = cutRectWidth = Math.min((imgW > imgH)?(imgW / 2):(imgH / 2), Math.min(imgW, imgH));

					// 当前方向裁剪框的信息初始化
					cutRect.left = (imgW - cutRectWidth) / 2;
					cutRect.top = (imgH - cutRectHeight) / 2;
					cutRect.right = cutRect.left + cutRectWidth;
					cutRect.bottom = cutRect.top + cutRectHeight;
				}
				
				// 重新绘制图片
				invalidate();
			} else {
				// 图片解码失败
				Toast.makeText(getContext(), "图片不存在", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchOldX = event.getX();
			touchOldY = event.getY();
			// The handle is chosen once per gesture and kept until up or cancel.
			touchingCutBar = touchCutRectType(touchOldX, touchOldY);
			break;
		case MotionEvent.ACTION_MOVE:
			int mx = (int) (event.getX() - touchOldX);
			int my = (int) (event.getY() - touchOldY);
			switch (touchingCutBar) {
			case TouchCutBar_Left:
				updateCutRectWithLeftBar(mx, my);
				break;
			case TouchCutBar_Right:
				updateCutRectWithRightBar(mx, my);
				break;
			case TouchCutBar_Top:
				updateCutRectWithTopBar(mx, my);
				break;
			case TouchCutBar_Bottom:
				updateCutRectWithBottomBar(mx, my);
				break;
			case TouchCutBar_TopLeft:
				updateCutRectWithTopLeftBar(mx, my);
				break;
			case TouchCutBar_TopRight:
				updateCutRectWithTopRightBar(mx, my);
				break;
			case TouchCutBar_BottomLeft:
				updateCutRectWithBottomLeftBar(mx, my);
				break;
			case TouchCutBar_BottomRight:
				updateCutRectWithBottomRightBar(mx, my);
				break;
			case TouchCutBar_Move:
				moveCutRect(mx, my);
				break;
			default:
				break;
			}
			touchOldX = event.getX();
			touchOldY = event.getY();
			// Redraws after every move, even when the delta was rejected.
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			touchingCutBar = TouchCutBar_None;
			break;
		default:
			break;
		}
		// init makes the view clickable, so super returns true and later move and up events keep
		// arriving.
		return super.onTouchEvent(event);
	}
	
	/**
	 * 检测更新后矩形位置的合法性
	 * @param mx
	 * @param my
	 */
	private void checkRectRange(int mx, int my) {
		// When either horizontal side leaves the bitmap, only the horizontal delta is undone and
		// right and bottom are rebuilt from the tracked size; the vertical check below works the
		// same way.
		if (cutRect.left + imgX < cutMinLeft || cutRect.right + imgX > cutMaxRight) {
			cutRect.left = cutRect.left - mx;
			cutRect.right = cutRect.left + cutRectWidth;
			cutRect.bottom = cutRect.top + cutRectHeight;
		}
		if (cutRect.top + imgY < cutMinTop || cutRect.bottom + imgY > cutMaxBottom) {
			cutRect.top = cutRect.top - my;
			cutRect.right = cutRect.left + cutRectWidth;
			cutRect.bottom = cutRect.top + cutRectHeight;
		}
	}
	
	private void moveCutRect(int mx, int my) {
		// A move shifts the box without resizing it, so right and bottom come from the tracked
		// size.
		cutRect.left = cutRect.left + mx;
		cutRect.top = cutRect.top + my;
		cutRect.right = cutRect.left + cutRectWidth;
		cutRect.bottom = cutRect.top + cutRectHeight;
		// 检测更新后矩形位置的合法性
		checkRectRange(mx, my);
	}
	
	private void updateCutRectWithLeftBar(int mx, int my) {
		cutRect.left = cutRect.left + mx;
		// The left edge must stay at or right of 0 and leave at least CutRectMinWidth; otherwise
		// the step is undone, else the width shrinks by mx.
		boolean out = cutRect.left >= 0 && cutRect.left <= (cutRect.right - CutRectMinWidth)?false:true;
		if (out) {
			cutRect.left = cutRect.left - mx;
		} else {
			// 裁剪框宽度
			cutRectWidth = cutRectWidth - mx;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithRightBar(int mx, int my) {
		cutRect.right = cutRect.right + mx;
		// The right edge must stay within imgW and at least CutRectMinWidth past left; an accepted
		// step widens the box by mx.
		boolean out = (cutRect.right > imgW || cutRect.right < cutRect.left + CutRectMinWidth)?true:false;
		if (out) {
			cutRect.right = cutRect.right - mx;
		} else {
			// 裁剪框宽度
			cutRectWidth = cutRectWidth + mx;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithTopBar(int mx, int my) {
		cutRect.top = cutRect.top + my;
		// Same rule as the left bar on the vertical axis, using CutRectMinHeight.
		boolean out = cutRect.top >= 0 && cutRect.top <= (cutRect.bottom - CutRectMinHeight)?false:true;
		if (out) {
			cutRect.top = cutRect.top - my;
		} else {
			// 裁剪框高度
			cutRectHeight = cutRectHeight - my;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithBottomBar(int mx, int my) {
		cutRect.bottom = cutRect.bottom + my;
		// The bottom edge may not pass imgH nor come closer than CutRectMinHeight to top.
		boolean out = (cutRect.bottom > imgH || cutRect.bottom < cutRect.top + CutRectMinHeight)?true:false;
		if (out) {
			cutRect.bottom = cutRect.bottom - my;
		} else {
			// 裁剪框高度
			cutRectHeight = cutRectHeight + my;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithTopLeftBar(int mx, int my) {
		// The larger-magnitude delta moves both edges so the box stays square; mx 8 and my -3 give
		// mv 8, moving left and top by 8 and shrinking both sides by 8.
		int mv = (Math.abs(mx) > Math.abs(my))?mx:my;
		cutRect.left = cutRect.left + mv;
		cutRect.top = cutRect.top + mv;
		boolean lr = cutRect.left >= 0 && cutRect.left <= (cutRect.right - CutRectMinWidth)?false:true;
		boolean tb = cutRect.top >= 0 && cutRect.top <= (cutRect.bottom - CutRectMinHeight)?false:true;
		if (lr || tb) {
			cutRect.left = cutRect.left - mv;
			cutRect.top = cutRect.top - mv;
		} else {
			cutRectWidth = cutRectWidth - mv;
			cutRectHeight = cutRectHeight - mv;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithTopRightBar(int mx, int my) {
		int mv = (Math.abs(mx) > Math.abs(my))?mx:my;
		// md flips the sign when the vertical delta dominates; my -10 gives mv*md = 10, so right
		// grows by 10 and top rises by 10, enlarging the box.
		int md = (Math.abs(mx) > Math.abs(my))?1:-1;
		cutRect.right = cutRect.right + mv * md;
		cutRect.top = cutRect.top - mv * md;
		boolean lr = (cutRect.right > imgW || cutRect.right < cutRect.left + CutRectMinWidth)?true:false;
		boolean tb = (cutRect.top < 0 || cutRect.top > (cutRect.bottom - CutRectMinHeight))?true:false;
		if (lr || tb) {
			cutRect.right = cutRect.right - mv * md;
			cutRect.top = cutRect.top + mv * md;
		} else {
			cutRectWidth = cutRectWidth + mv * md;
			cutRectHeight = cutRectHeight + mv * md;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithBottomLeftBar(int mx, int my) {
		int mv = (Math.abs(mx) > Math.abs(my))?mx:my;
		// Dragging left or down both enlarge the box: mx -10 gives -10, and my 10 with md -1 also
		// gives -10, so left moves out and bottom moves down.
		int md = (Math.abs(mx) > Math.abs(my))?1:-1;
		cutRect.left = cutRect.left + mv * md;
		cutRect.bottom = cutRect.bottom - mv * md;
		boolean lr = (cutRect.left < 0 || cutRect.left > (cutRect.right - CutRectMinWidth))?true:false;
		boolean tb = (cutRect.bottom > imgH || cutRect.bottom < cutRect.top + CutRectMinHeight)?true:false;
		if (lr || tb) {
			cutRect.left = cutRect.left - mv * md;
			cutRect.bottom = cutRect.bottom + mv * md;
		} else {
			cutRectWidth = cutRectWidth - mv * md;
			cutRectHeight = cutRectHeight - mv * md;
			checkRectRange(mx, my);
		}
	}
	
	private void updateCutRectWithBottomRightBar(int mx, int my) {
		// Dragging outward in either direction adds mv to right and bottom alike, growing the
		// square.
		int mv = (Math.abs(mx) > Math.abs(my))?mx:my;
		cutRect.right = cutRect.right + mv;
		cutRect.bottom = cutRect.bottom + mv;
		boolean lr = (cutRect.right > imgW || cutRect.right < cutRect.left + CutRectMinWidth)?true:false;
		boolean tb = (cutRect.bottom > imgH || cutRect.bottom < cutRect.top + CutRectMinHeight)?true:false;
		if (lr || tb) {
			cutRect.right = cutRect.right - mv;
			cutRect.bottom = cutRect.bottom - mv;
		} else {
			cutRectWidth = cutRectWidth + mv;
			cutRectHeight = cutRectHeight + mv;
			checkRectRange(mx, my);
		}
	}
	
	private int touchCutRectType(float tdX, float tdY) {
		// Square mode only offers corners: each is an L-shaped zone, a band of
		// updateCutRectBarWidth centred on a side and covering the half of that side nearest the
		// corner, tested in the order top-left, top-right, bottom-left, bottom-right.
		if (keepSquare) {
			if ((tdX >= cutRect.left + imgX - updateCutRectBarWidth / 2 && tdX <= cutRect.left + imgX + updateCutRectBarWidth / 2
						&& tdY >= cutRect.top + imgY && tdY <= cutRect.top + imgY + cutRectHeight / 2) 
				|| (tdY >= cutRect.top + imgY - updateCutRectBarWidth / 2 && tdY <= cutRect.top + imgY + updateCutRectBarWidth / 2
						&& tdX >= cutRect.left + imgX && tdX <= cutRect.left + imgX + cutRectWidth / 2)) 
				// TouchCutBar_TopLeft
				return TouchCutBar_TopLeft;
			if ((tdX >= cutRect.right + imgX - updateCutRectBarWidth / 2 && tdX <= cutRect.right + imgX + updateCutRectBarWidth / 2
						&& tdY >= cutRect.top + imgY && tdY <= cutRect.top + imgY + cutRectHeight / 2) 
				|| (tdY >= cutRect.top + imgY - updateCutRectBarWidth / 2 && tdY <= cutRect.top + imgY + updateCutRectBarWidth / 2
						&& tdX >= cutRect.left + imgX + cutRectWidth / 2 && tdX <= cutRect.right + imgX)) 
				// TouchCutBar_TopRight
				return TouchCutBar_TopRight;
			if ((tdX >= cutRect.left + imgX - updateCutRectBarWidth / 2 && tdX <= cutRect.left + imgX + updateCutRectBarWidth / 2
						&& tdY >= cutRect.top + imgY + cutRectHeight / 2 && tdY <= cutRect.bottom + imgY) 
				|| (tdY >= cutRect.bottom + imgY - updateCutRectBarWidth / 2 && tdY <= cutRect.bottom + imgY + updateCutRectBarWidth / 2
						&& tdX >= cutRect.left + imgX && tdX <= cutRect.left + imgX + cutRectWidth / 2)) 
				// TouchCutBar_BottomLeft
				return TouchCutBar_BottomLeft;
			if ((tdX >= cutRect.right + imgX - updateCutRectBarWidth / 2 && tdX <= cutRect.right + imgX + updateCutRectBarWidth / 2
						&& tdY >= cutRect.top + imgY + cutRectHeight / 2 && tdY <= cutRect.bottom + imgY) 
				|| (tdY >= cutRect.bottom + imgY - updateCutRectBarWidth / 2 && tdY <= cutRect.bottom + imgY + updateCutRectBarWidth / 2
						&& tdX >= cutRect.left + imgX + cutRectWidth / 2 && tdX <= cutRect.right + imgX)) 
				// TouchCutBar_BottomRight
				return TouchCutBar_BottomRight;
		} else {
			// Free mode offers the four edges as bands spanning the full side; where bands overlap
			// at corners, left and right are tested first and win.
			if (tdX >= cutRect.left + imgX - updateCutRectBarWidth / 2 && tdX <= cutRect.left + imgX + updateCutRectBarWidth / 2
				&& tdY >= cutRect.top + imgY && tdY <= cutRect.bottom + imgY) 
				// TouchCutBar_Left
				return TouchCutBar_Left;
			if (tdX >= cutRect.right + imgX - updateCutRectBarWidth / 2 && tdX <= cutRect.right + imgX + updateCutRectBarWidth / 2
				&& tdY >= cutRect.top + imgY && tdY <= cutRect.bottom + imgY) 
				// TouchCutBar_Right
				return TouchCutBar_Right;
			if (tdY >= cutRect.top + imgY - updateCutRectBarWidth / 2 && tdY <= cutRect.top + imgY + updateCutRectBarWidth / 2
				&& tdX >= cutRect.left + imgX && tdX <= cutRect.right + imgX) 
				// TouchCutBar_Top
				return TouchCutBar_Top;
			if (tdY >= cutRect.bottom + imgY - updateCutRectBarWidth / 2 && tdY <= cutRect.bottom + imgY + updateCutRectBarWidth / 2
				&& tdX >= cutRect.left + imgX && tdX <= cutRect.right + imgX) 
				// TouchCutBar_Bottom
				return TouchCutBar_Bottom;
		}
		// A touch inside the box that hit no handle moves the whole box.
		if (tdX >= cutRect.left + imgX && tdX <= cutRect.right + imgX &&
				tdY >= cutRect.top + imgY && tdY <= cutRect.bottom + imgY) 
			// TouchCutBar_Move
			return TouchCutBar_Move;
		// TouchCutBar_None
		return TouchCutBar_None;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Cached only; an image already loaded is not rescaled when the size changes later.
		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBitmap != null) {
			canvas.drawBitmap(showBitmap, imgX, imgY, null);
			if (cutRectPaint != null) {
				canvas.drawRect(cutRect.left + imgX, cutRect.top + imgY, 
						cutRect.right + imgX, cutRect.bottom + imgY, cutRectPaint);
				// Four strips around the box get the dim fill: full-height strips on the left and
				// right, then strips above and below spanning the box width.
				canvas.drawRect(imgX, imgY, cutRect.left + imgX, imgY + imgH, cutRectOtherPaint);
				canvas.drawRect(cutRect.right + imgX, imgY, imgX + imgW, imgY + imgH, cutRectOtherPaint);
				canvas.drawRect(cutRect.left + imgX, imgY, cutRect.right + imgX, cutRect.top + imgY, cutRectOtherPaint);
				canvas.drawRect(cutRect.left + imgX, cutRect.bottom + imgY, cutRect.right + imgX, imgY + imgH, cutRectOtherPaint);
			}
		}
	}
	
	private void init(Context context) {
		// Lets onDraw run and makes super.onTouchEvent consume the gesture.
		setWillNotDraw(false);
		setClickable(true);
		
		// 裁剪框边框画笔
		cutRectPaint = new Paint();
		cutRectPaint.setAntiAlias(true);
		cutRectPaint.setColor(0xff33b5e5);
		cutRectPaint.setStyle(Paint.Style.STROKE);
		cutRectPaint.setStrokeWidth(3.0f);
		
		// 裁剪框外部蒙上半透明黑色遮罩
		cutRectOtherPaint = new Paint();
		cutRectOtherPaint.setAntiAlias(true);
		// The alpha byte makes this black fill semi-transparent so the image shows through.
		cutRectOtherPaint.setColor(0xaa000000);
		cutRectOtherPaint.setStyle(Paint.Style.FILL);
	}
}
