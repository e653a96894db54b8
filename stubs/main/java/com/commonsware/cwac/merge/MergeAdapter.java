/*
 * A small stand-in for the CWAC MergeAdapter (com.commonsware.cwac.merge), written from its callers
 * in this app (the damage records and damage records detail lists); the library itself is not
 * served by any registry here.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters and single views one after the other as one list. A single view is not
 * enabled (it is a heading, not a row to tap), and its item is the view itself. A data change in
 * any added adapter is passed on to this adapter's observers.
 */
public class MergeAdapter extends BaseAdapter {
	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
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

	public void addView(View view) {
		pieces.add(new ViewPiece(view));
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces)
			count += piece.getCount();
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return pieces.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		return pieces.get(at[0]).getItemId(at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return pieces.get(at[0]).getView(at[1], convertView, parent);
	}

	/**
	 * Each piece's view types follow those of the pieces before it.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces)
			count += piece.getViewTypeCount();
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			if (position < piece.getCount()) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= piece.getCount();
			typeOffset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (ListAdapter piece : pieces)
			if (!piece.areAllItemsEnabled())
				return false;
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		return pieces.get(at[0]).isEnabled(at[1]);
	}

	/**
	 * The index of the piece that holds position, and the position within that piece.
	 */
	private int[] locate(int position) {
		for (int i = 0; i < pieces.size(); i++) {
			if (position < pieces.get(i).getCount())
				return new int[] {i, position};
			position -= pieces.get(i).getCount();
		}
		throw new IndexOutOfBoundsException("No item at position " + position);
	}

	/**
	 * One view as a one-item piece; the list does not recycle it.
	 */
	private static class ViewPiece extends BaseAdapter {
		private final View view;

		ViewPiece(View view) {
			this.view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
