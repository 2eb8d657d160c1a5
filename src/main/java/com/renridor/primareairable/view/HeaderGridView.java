/*
 * Wraps the caller's adapter in one that puts a row of cells in front of the items for each
 * header. The first cell of a row shows the header, which is sized to the grid's inner width. The
 * other cells in the row are invisible fillers. Headers and adapter can be set in either order,
 * and when either changes, or a measure changes the column count, the grid is notified. Click
 * positions are mapped back so that listeners see the header index or the item index offset by the
 * header count.
 */
package com.renridor.primareairable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header rows above the items, each as wide as the grid. Item click positions
 * count every header as one position before the items, as in a ListView with headers.
 */
public class HeaderGridView extends GridView {
    /**
     * The two lists run in parallel: index i holds the i-th header row and whether it can be
     * tapped.
     */
    private final List<View> headers = new ArrayList<>();
    private final List<Boolean> selectable = new ArrayList<>();
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // Each header is wrapped in a full-width row, so the grid cell it occupies does not limit
        // its width.
        FrameLayout row = new FullWidthRow(getContext());
        row.addView(v);
        headers.add(row);
        selectable.add(isSelectable);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Headers added before or after this call both count, because the wrapper reads the shared
        // header list each time.
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, with 3 columns and 2 headers there are 6 header cells. Position 3
                // reports header 1, and position 8 reports 8 - 6 + 2 = 4, which is the third item
                // after the two headers. Filler cells are never enabled, so they do not produce
                // clicks.
                int headerCells = headers.size() * columns();
                int headerNo = position / columns();
                listener.onItemClick(parent, view,
                        position < headerCells ? headerNo : position - headerCells + headers.size(), id);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The column count is taken before measuring so that a change caused by this measure can
        // be detected.
        int before = columns();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is only known after measuring; the header rows follow it.
        if (headerAdapter != null && columns() != before && !headers.isEmpty()) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        // The count is clamped to at least 1, so the divisions and multiplications here never use
        // zero or a negative column count.
        return Math.max(getNumColumns(), 1);
    }

    /**
     * Measures itself as wide as the grid, so a header spans the whole row.
     */
    private class FullWidthRow extends FrameLayout {
        FullWidthRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's inner width is used instead of the cell's width spec. It is clamped at
            // zero while the grid is still unmeasured.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Each header takes a row: its own cell and one empty cell for each further column.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            if (adapter != null) {
                // Changes in the wrapped adapter are passed on, so the grid also redraws when only
                // the items change.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + (adapter == null ? 0 : adapter.getCount());
        }

        @Override
        public Object getItem(int position) {
            // Header and filler cells have no data, so they return a null item and an id of -1.
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // A header row can only be tapped in its first cell, and only if it was added as
                // selectable.
                return position % columns() == 0 && selectable.get(position / columns());
            }
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // With no wrapped adapter there is a single view type; the header type below is the
            // platform's own, which it does not recycle.
            return adapter == null ? 1 : adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                // The first cell of each header row returns the stored header view itself; the
                // other cells get a new invisible view each time, so the header stays alone in its
                // row.
                if (position % columns() == 0) {
                    return headers.get(position / columns());
                }
                View empty = new View(parent.getContext());
                empty.setVisibility(View.INVISIBLE);
                return empty;
            }
            // The recycled view is passed through unchanged, because header cells use a type that
            // is never recycled into item cells.
            return adapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
