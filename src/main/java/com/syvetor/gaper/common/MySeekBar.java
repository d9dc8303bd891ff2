/*
 * Marks map linearly onto the width between one radius from each edge, so xOf and markAt invert
 * each other up to rounding and clamping. On DOWN a touch picks the nearer thumb, which then
 * follows the MOVEs. Each thumb is clamped by the other, so the two may meet but never cross.
 */
package com.syvetor.gaper.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.MarketUtils;

/**
 * The age range bar: two thumbs on the marks 18 to 99. Dragging the nearer thumb moves it (the
 * left one stays at or below the right one); lifting the finger, or placing them, reports both.
 */
public class MySeekBar extends View {
	private static final int MIN_MARK = 18;
	private static final int MAX_MARK = 99;

	private final CircleIndicator left = new CircleIndicator(MIN_MARK);
	private final CircleIndicator right = new CircleIndicator(MAX_MARK);
	private CircleIndicator moving;
	private OnSeekFinishListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int radius;

	public interface OnSeekFinishListener {
		void seekPos(CircleIndicator left, CircleIndicator right);
	}

	public static class Point {
		private int mark;

		public int getMark() {
			return mark;
		}
	}

	public static class CircleIndicator {
		private final Point point = new Point();

		CircleIndicator(int mark) {
			point.mark = mark;
		}

		public Point getPoint() {
			return point;
		}
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = MarketUtils.dip2px(context, 12);
		paint.setTextSize(MarketUtils.dip2px(context, 12));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListener(OnSeekFinishListener listener) {
		this.listener = listener;
	}

	/**
	 * Places the thumbs on marks 18 + left and 18 + right, and reports them.
	 */
	public void setPos(int leftPos, int rightPos) {
		// Both arguments are offsets from 18, and the right mark is kept between the left mark and
		// 99. For example, setPos(10, 5) gives 28 and 28, and setPos(0, 100) gives 18 and 99.
		left.point.mark = Math.max(MIN_MARK, MIN_MARK + leftPos);
		right.point.mark = Math.min(MAX_MARK, Math.max(left.point.mark, MIN_MARK + rightPos));
		invalidate();
		if (listener != null) {
			listener.seekPos(left, right);
		}
	}

	private float xOf(int mark) {
		// Mark 18 sits at radius and mark 99 at width minus radius. With width 850 and radius 25,
		// mark 58 lands at 25 + 800·40/81, about 420.
		return radius + (getWidth() - 2f * radius) * (mark - MIN_MARK) / (MAX_MARK - MIN_MARK);
	}

	private int markAt(float x) {
		// The inverse of xOf, rounded to the nearest mark and clamped to 18..99, so touches past
		// either end snap to the end mark.
		int mark = MIN_MARK + Math.round((x - radius) * (MAX_MARK - MIN_MARK) / (getWidth() - 2f * radius));
		return Math.max(MIN_MARK, Math.min(MAX_MARK, mark));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Four radii high: the numbers sit near the top and the track and thumbs three radii down.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), radius * 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = radius * 3;
		paint.setStrokeWidth(MarketUtils.dip2px(getContext(), 3));
		paint.setColor(getResources().getColor(R.color.bg_gray_2));
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(getResources().getColor(R.color.textcolor_blue));
		// The colored stretch runs only between the two thumbs.
		canvas.drawLine(xOf(left.point.mark), y, xOf(right.point.mark), y, paint);
		for (CircleIndicator thumb : new CircleIndicator[]{left, right}) {
			float x = xOf(thumb.point.mark);
			canvas.drawCircle(x, y, radius * 0.8f, paint);
			canvas.drawText(String.valueOf(thumb.point.mark), x, radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int mark = markAt(event.getX());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Equal distances go to the left thumb.
				moving = Math.abs(mark - left.point.mark) <= Math.abs(mark - right.point.mark) ? left : right;
				// When both thumbs share a mark, the distances cannot choose. A touch left of them
				// moves the left thumb, and any other touch moves the right one.
				if (left.point.mark == right.point.mark) {
					moving = mark < left.point.mark ? left : right;
				}
				// fall through: the thumb jumps to the finger
			case MotionEvent.ACTION_MOVE:
				if (moving == left) {
					// Clamping against the other thumb keeps left at or below right at every step.
					left.point.mark = Math.min(mark, right.point.mark);
				} else {
					right.point.mark = Math.max(mark, left.point.mark);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.seekPos(left, right);
				}
				return true;
		}
		// Other actions, such as CANCEL, go to View's default handling and report nothing.
		return super.onTouchEvent(event);
	}
}
