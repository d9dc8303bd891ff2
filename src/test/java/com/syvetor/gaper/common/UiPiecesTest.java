/*
 * Checks several small UI pieces inside one Robolectric activity: the Dialog_Model builder, paging
 * in SwipeRecyclerView, drag reordering in XGridView, the two-thumb MySeekBar, Dialog_DanXuan,
 * PopWindow_Orientation and the window offset of Dialog_Loading_1. layout() gives a view a real
 * pixel size, and touch() feeds it synthetic motion events, so scroll positions and hit tests
 * behave as on a device. Each test logs callbacks into a list and compares its string form.
 */
package com.syvetor.gaper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiPiecesTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Hosts the view in a fresh FrameLayout set as the content and forces an exact measure and
	 * layout. This gives child positions that later touches can target.
	 */
	private void layout(View view, int width, int height) {
		FrameLayout root = new FrameLayout(activity);
		// A view can have only one parent, so it is detached from the previous root first. This
		// lets a test lay out the same view again after its data changes.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		root.addView(view, new FrameLayout.LayoutParams(width, height));
		activity.setContentView(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the event goes straight to the view's
		// dispatchTouchEvent with meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void modelDialogButtonsReachTheirListenersAndTheNegativeOneIsOptional() {
		final List<Integer> clicks = new ArrayList<>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Records which button fired, then dismisses as a real listener would.
				clicks.add(which);
				dialog.dismiss();
			}
		};
		Dialog_Model.Builder builder = new Dialog_Model.Builder(activity);
		builder.setTitle("Delete this post?");
		builder.setTitleColor(R.color.bg_red);
		builder.setMessage("Really?");
		builder.setNegativeButton("Cancel", listener);
		builder.setPositiveButton("Yes", listener);
		Dialog dialog = builder.create();
		dialog.show();
		assertEquals("Delete this post?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		// setTitleColor takes a color resource id; the title's text color is that resource's
		// resolved value.
		assertEquals(activity.getResources().getColor(R.color.bg_red), ((TextView) dialog.findViewById(R.id.tv_title)).getCurrentTextColor());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		// A second dialog from the same builder is clicked without being shown, and its OK still
		// reaches the listener, so clicks holds negative then positive.
		builder.create().findViewById(R.id.btn_ok).performClick();
		assertEquals("[" + DialogInterface.BUTTON_NEGATIVE + ", " + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());

		Dialog_Model.Builder single = new Dialog_Model.Builder(activity);
		single.setMessage("Only one");
		single.setPositiveButton("OK", listener);
		Dialog only = single.create();
		// With no negative button and no title set, both views are GONE.
		assertEquals(View.GONE, only.findViewById(R.id.btn_cancel).getVisibility());
		assertEquals(View.GONE, only.findViewById(R.id.tv_title).getVisibility());
	}

	/**
	 * Rows reports count data rows; the assertions below show the base adapter's getItemCount is
	 * one more (3 gives 4, 30 gives 31), the extra being the last position.
	 */
	private class Rows extends SwipeRecyclerViewAdapter {
		int count;

		@Override
		public int GetItemCount() {
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// The last position gets type 1, a real footer, when isFullScreen is set, otherwise
			// -1, an empty holder; all other rows are type 10. With count 3, position 3 is the
			// last.
			return position + 1 == getItemCount() ? (isFullScreen ? 1 : -1) : 10;
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 1) {
				// Kept in footerHolder so footer() can reach its footerRiv view later.
				footerHolder = new FooterViewHolder(activity.getLayoutInflater().inflate(R.layout.refresh_footer, parent, false));
				return footerHolder;
			}
			TextView row = new TextView(activity);
			// Rows are 100 px tall, so 3 rows (300 px) leave a 1000 px list unfilled while 30 rows
			// (3000 px) overflow it.
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
			return viewType == -1 ? new NullViewHolder(row) : new RecyclerView.ViewHolder(row) {};
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		View footer() {
			// Valid only after a type-1 holder has been created, i.e. once the list has counted as
			// full screen.
			return footerHolder.footerRiv;
		}
	}

	@Test
	public void swipeListAsksForMoreOnceAtTheBottomAndRefreshesOnPull() throws Exception {
		final List<String> asked = new ArrayList<>();
		SwipeRefreshLayout refresh = new SwipeRefreshLayout(activity);
		SwipeRecyclerView list = new SwipeRecyclerView(activity);
		refresh.addView(list);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// Passing the SwipeRefreshLayout here is what routes its refresh to onRefresh below.
		list.setOnRefreshAndLoadListener(refresh, new SwipeRecyclerView.OnRefreshAndLoadListener() {
			public void onRefresh() {
				asked.add("refresh");
			}

			public void onUpLoad() {
				asked.add("more");
			}
		});
		Rows rows = new Rows();
		rows.count = 3;
		list.setAdapter(rows);
		layout(refresh, 300, 1000);
		assertEquals(4, rows.getItemCount());
		list.scrollBy(0, 500);
		ShadowLooper.idleMainLooper();
		// With 300 px of rows in 1000 px, scrolling cannot trigger a load.
		assertTrue("a short list has no footer and loads nothing", asked.isEmpty());

		rows.count = 30;
		rows.notifyDataSetChanged();
		layout(refresh, 300, 1000);
		// The 1 px nudge and the idle let pending layout and scroll work run before the count is
		// checked.
		list.scrollBy(0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(31, rows.getItemCount());
		list.scrollBy(0, 5000);
		// The 5000 px jump reaches the bottom, and the extra 50 px produces exactly one load
		// request.
		list.scrollBy(0, 50);
		ShadowLooper.idleMainLooper();
		assertEquals("[more]", asked.toString());
		// After completeLoad, moving off the bottom and back asks for more again.
		list.completeLoad();
		list.scrollBy(0, -50);
		list.scrollBy(0, 50);
		assertEquals("[more, more]", asked.toString());

		// With the footer view GONE, the same completeLoad and scroll make no third request.
		rows.footer().setVisibility(View.GONE);
		list.completeLoad();
		list.scrollBy(0, -50);
		list.scrollBy(0, 50);
		assertEquals("nothing more once the footer is gone", 2, asked.size());

		// a pull hands SwipeRefreshLayout's refresh to the list's listener
		java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
		// mListener is SwipeRefreshLayout's private listener field; calling it directly stands in
		// for a pull gesture that is not simulated.
		pulled.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pulled.get(refresh)).onRefresh();
		assertEquals("refresh", asked.get(asked.size() - 1));
	}

	@Test
	public void gridReportsADragFromTheLongPressedCellToTheCellItIsDroppedOn() {
		final List<String> moves = new ArrayList<>();
		XGridView grid = new XGridView(activity);
		// Six cells in 3 columns make two rows, so child 5 is the bottom right cell.
		grid.setNumColumns(3);
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < 6; i++) cells.add("p" + i);
		grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, cells));
		grid.setOnItemChangeListener(new XGridView.OnItemChangeListener() {
			public void onChange(int from, int to) {
				moves.add(from + ">" + to);
			}
		});
		layout(grid, 300, 600);
		View first = grid.getChildAt(0);
		View last = grid.getChildAt(5);

		grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
		assertTrue("no drag while drag is off", moves.isEmpty());

		grid.setDrag(true);
		// With drag on, the long press is consumed. Moving to and releasing over cell 5 reports
		// 0>5, and the dragged cell's alpha is 1 afterwards.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0));
		touch(grid, MotionEvent.ACTION_MOVE, last.getLeft() + 5, last.getTop() + 5);
		touch(grid, MotionEvent.ACTION_UP, last.getLeft() + 5, last.getTop() + 5);
		assertEquals("[0>5]", moves.toString());
		assertEquals(1f, first.getAlpha(), 0f);

		grid.getOnItemLongClickListener().onItemLongClick(grid, last, 5, 0);
		// Releasing over the cell that was pressed reports nothing, so moves keeps one entry.
		touch(grid, MotionEvent.ACTION_UP, last.getLeft() + 5, last.getTop() + 5);
		assertEquals("a drop on its own cell is no move", 1, moves.size());
	}

	@Test
	public void ageBarReportsBothMarksAndKeepsTheLeftOneBelowTheRightOne() {
		final List<String> marks = new ArrayList<>();
		MySeekBar bar = new MySeekBar(activity, null);
		bar.setListener(new MySeekBar.OnSeekFinishListener() {
			public void seekPos(MySeekBar.CircleIndicator left, MySeekBar.CircleIndicator right) {
				marks.add(left.getPoint().getMark() + "-" + right.getPoint().getMark());
			}
		});
		int radius = 12; // dp at mdpi
		// The bar is the 810 px track plus a 12 px radius at each end, assuming 12 dp equals 12 px
		// at mdpi. Touch x values are therefore offset by radius.
		layout(bar, 810 + 2 * radius, 100);
		// This gesture logs two reports: the first 25-40, the second 30-40 after the left thumb is
		// dragged right.
		bar.setPos(7, 22);
		touch(bar, MotionEvent.ACTION_DOWN, radius + 70, 50);
		touch(bar, MotionEvent.ACTION_MOVE, radius + 120, 50);
		touch(bar, MotionEvent.ACTION_UP, radius + 120, 50);
		assertEquals("[25-40, 30-40]", marks.toString());

		touch(bar, MotionEvent.ACTION_DOWN, radius + 230, 50);
		// Grabbing the right thumb and dragging it left past the left one stops it at the left
		// mark, giving 30-30 rather than a crossed pair.
		touch(bar, MotionEvent.ACTION_MOVE, radius + 10, 50);
		touch(bar, MotionEvent.ACTION_UP, radius + 10, 50);
		assertEquals("30-30", marks.get(2));

		// A touch far past the track end puts the right mark at 99.
		touch(bar, MotionEvent.ACTION_DOWN, 5000, 50);
		touch(bar, MotionEvent.ACTION_UP, 5000, 50);
		assertEquals("30-99", marks.get(3));
	}

	@Test
	public void singleChoiceAndOrientationPopUpHandBackTheChoice() {
		String[] options = activity.getResources().getStringArray(R.array.orientation_content);
		final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(activity, options, 0);
		final List<String> picked = new ArrayList<>();
		builder.setChoiseButton(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				picked.add(builder.getChoiseIndex() + ":" + builder.getChoiseContent());
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.layout_xuanxiang);
		// The recorded index is 3 for options[2], so getChoiseIndex counts from 1 while the
		// content comes from the options array.
		rows.getChildAt(4).performClick(); // the third option; lines sit between the options
		assertEquals("[3:" + options[2] + "]", picked.toString());

		// The orientation string has one character per option with 1 for ticked. Starting from
		// "1000", ticking the second and unticking the first broadcasts "0100".
		PopWindow_Orientation pop = new PopWindow_Orientation(activity, "1000");
		pop.showPopupWindow(activity.getWindow().getDecorView());
		LinearLayout info = (LinearLayout) latestPopup().findViewById(R.id.layout_info);
		info.getChildAt(1).findViewById(R.id.img_check).performClick();
		info = (LinearLayout) latestPopup().findViewById(R.id.layout_info);
		info.getChildAt(0).findViewById(R.id.img_check).performClick();
		latestPopup().findViewById(R.id.tv_save).performClick();
		List<Intent> sent = Shadows.shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent choice = sent.get(sent.size() - 1);
		assertEquals("com.syvetor.gaper.choiseorientation", choice.getAction());
		assertEquals("0100", choice.getStringExtra("orientation"));
		// Saving a choice dismisses the popup.
		assertFalse(pop.isShowing());

		PopWindow_Orientation none = new PopWindow_Orientation(activity, "1000");
		none.showPopupWindow(activity.getWindow().getDecorView());
		((LinearLayout) latestPopup().findViewById(R.id.layout_info)).getChildAt(0).findViewById(R.id.img_check).performClick();
		latestPopup().findViewById(R.id.tv_save).performClick();
		assertTrue("nothing chosen keeps it open", none.isShowing());

		// Starting from an empty string, ticking the first option and saving broadcasts "1000".
		PopWindow_Orientation unsaved = new PopWindow_Orientation(activity, "");
		unsaved.showPopupWindow(activity.getWindow().getDecorView());
		((LinearLayout) latestPopup().findViewById(R.id.layout_info)).getChildAt(0).findViewById(R.id.img_check).performClick();
		latestPopup().findViewById(R.id.tv_save).performClick();
		sent = Shadows.shadowOf(activity.getApplication()).getBroadcastIntents();
		assertEquals("1000", sent.get(sent.size() - 1).getStringExtra("orientation"));
	}

	@Test
	public void aLoadingDialogMovedDownKeepsItsThemesWindow() {
		WindowManager.LayoutParams lp = new Dialog_Loading_1.Builder(activity, 100).create().getWindow().getAttributes();
		// The second builder argument becomes the window's y offset, while the gravity stays
		// CENTER.
		assertEquals(100, lp.y);
		assertEquals(Gravity.CENTER, lp.gravity);
	}

	private View latestPopup() {
		// Content view of the most recent popup window shown in the application.
		return Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
	}
}
