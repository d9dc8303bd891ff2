package com.syvetor.gaper.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.syvetor.gaper.R;

/**
 * The adapter of a SwipeRecyclerView: its rows and one last row, which is the loading footer
 * (refresh_footer) when the rows fill the list, and an empty row otherwise.
 */
public abstract class SwipeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/** The rows overflow the list, so the last row is the footer. */
	protected boolean isFullScreen = false;
	/** No page is being loaded. */
	protected boolean isComplete = true;
	protected FooterViewHolder footerHolder;

	public abstract int GetItemCount();

	public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

	@Override
	public int getItemCount() {
		return GetItemCount() + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return onCreateItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindItemViewHolder(holder, position);
	}

	public class FooterViewHolder extends RecyclerView.ViewHolder {
		public RotateImageView footerRiv;

		public FooterViewHolder(View itemView) {
			super(itemView);
			footerRiv = (RotateImageView) itemView.findViewById(R.id.footer_riv);
		}
	}

	public class NullViewHolder extends RecyclerView.ViewHolder {
		public NullViewHolder(View itemView) {
			super(itemView);
		}
	}
}
