package com.valtarex.adapters;

import android.widget.AbsListView;

/**
 * Scroll listener for paged lists. When the last visible row comes within VISIBLE_THRESHOLD rows
 * of the end it calls onLoadMore with the next page number (the rows first shown count as page
 * 1, so the first call asks for page 2) and the current row count. While that load is pending it
 * does not ask again; the load counts as done once the list grows with the same first row. When
 * the first row changes or the list shrinks, as when a new search replaces the rows, paging starts
 * again from page 1.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private static final int STARTING_PAGE = 1;

    private int currentPage = STARTING_PAGE;
    private int previousTotalItemCount = 0;
    private boolean loading = false;
    private Object firstItem = null;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Object first = totalItemCount > 0 ? view.getItemAtPosition(0) : null;
        if (first != firstItem || totalItemCount < previousTotalItemCount) {
            // The rows were replaced: they are page 1 of a new list.
            firstItem = first;
            currentPage = STARTING_PAGE;
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        if (!loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            previousTotalItemCount = totalItemCount;
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads page number page. Return true if more rows are being loaded, false if there is nothing
     * more to load.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
