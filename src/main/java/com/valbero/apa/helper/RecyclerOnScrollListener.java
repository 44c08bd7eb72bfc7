package com.valbero.apa.helper;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMoreData with the next page number (2, 3, ...) when the last row comes into view,
 * once a page: the next call waits until the list has grown.
 */
public abstract class RecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	private LinearLayoutManager layoutManager = null;
	private int previousTotal = 0;
	private boolean loading = true;
	private int currentPage = 1;

	public RecyclerOnScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		int totalItemCount = layoutManager.getItemCount();
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if (!loading && layoutManager.findLastVisibleItemPosition() == totalItemCount - 1) {
			loading = true;
			currentPage++;
			onLoadMoreData(currentPage);
		}
	}

	public abstract void onLoadMoreData(int currentPage);
}
