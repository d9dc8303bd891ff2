package com.syvetor.gaper.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list with pull to refresh (through the given SwipeRefreshLayout) and load more: scrolled to
 * the bottom while its footer spins, it asks for the next page until completeLoad.
 */
public class SwipeRecyclerView extends RecyclerView {

	public interface OnRefreshAndLoadListener {
		void onRefresh();

		void onUpLoad();
	}

	public SwipeRecyclerView(Context context) {
		super(context);
	}

	public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshAndLoadListener(SwipeRefreshLayout refreshLayout, final OnRefreshAndLoadListener listener) {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				final SwipeRecyclerViewAdapter adapter = (SwipeRecyclerViewAdapter) getAdapter();
				if (adapter == null) {
					return;
				}
				// rows that overflow the list make its last row the footer
				boolean fullScreen = canScrollVertically(-1) || canScrollVertically(1);
				if (fullScreen != adapter.isFullScreen) {
					adapter.isFullScreen = fullScreen;
					post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyItemChanged(adapter.getItemCount() - 1);
						}
					});
				}
				SwipeRecyclerViewAdapter.FooterViewHolder footer = adapter.footerHolder;
				if (dy > 0 && adapter.isComplete && !canScrollVertically(1) && footer != null
						&& footer.footerRiv.getVisibility() == View.VISIBLE) {
					adapter.isComplete = false;
					footer.footerRiv.startRotate();
					listener.onUpLoad();
				}
			}
		});
	}

	/**
	 * The page asked for has come: the footer stops and the next bottom asks again.
	 */
	public void completeLoad() {
		SwipeRecyclerViewAdapter adapter = (SwipeRecyclerViewAdapter) getAdapter();
		if (adapter != null) {
			adapter.isComplete = true;
			if (adapter.footerHolder != null) {
				adapter.footerHolder.footerRiv.clearAnimation();
			}
		}
	}
}
