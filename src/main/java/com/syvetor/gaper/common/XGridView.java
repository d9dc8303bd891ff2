/*
 * Drag reordering runs in three steps: setDrag(true) lets the long-press listener record and dim
 * the pressed cell, and onTouchEvent then swallows every event until the finger lifts or the
 * gesture is cancelled. On lift it restores the cell, cancels the grid's own touch handling and,
 * when the finger ends over a different cell, reports both positions. The grid moves no data
 * itself; the listener must reorder the adapter.
 */
package com.syvetor.gaper.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose cells can be reordered: while drag is on, a long press picks a cell up and
 * lifting the finger over another cell reports the move from the one to the other.
 */
public class XGridView extends GridView {
	private boolean drag = false;
	private int dragPosition = AdapterView.INVALID_POSITION;
	private View dragView;
	private OnItemChangeListener onItemChangeListener;

	public interface OnItemChangeListener {
		void onChange(int from, int to);
	}

	public XGridView(Context context) {
		this(context, null);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!drag) {
					return false;
				}
				dragPosition = position;
				dragView = view;
				view.setAlpha(0.5f);
				// Keeps a scrolling parent from taking over the rest of the gesture while a cell
				// is held.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		});
	}

	public void setDrag(boolean drag) {
		this.drag = drag;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		this.onItemChangeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == AdapterView.INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragPosition;
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Cleared before the listener runs, so the next touch goes back to normal grid
			// handling.
			dragPosition = AdapterView.INVALID_POSITION;
			dragView.setAlpha(1f);
			// A synthetic cancel clears the grid's pressed and long-press state, so the lift is
			// not also taken as a click.
			super.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0));
			if (action == MotionEvent.ACTION_UP && to != AdapterView.INVALID_POSITION && to != from
					&& onItemChangeListener != null) {
				onItemChangeListener.onChange(from, to);
			}
		}
		return true;
	}
}
