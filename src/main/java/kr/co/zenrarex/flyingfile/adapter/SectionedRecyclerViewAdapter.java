package kr.co.zenrarex.flyingfile.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import java.util.Map;
import java.util.TreeMap;

/**
 * A RecyclerView adapter whose rows are grouped in sections, each opened by a header row.
 * Subclasses give the number of sections, the number of items per section and bind headers and
 * items; this class maps adapter positions to (section, position in section, item index).
 *
 * View types: VIEW_TYPE_HEADER (-2) for headers, VIEW_TYPE_ITEM (-1) for items. The item index
 * ("absolutePosition") passed to onBindViewHolder counts items only, across all sections, so it
 * can index a flat list of the items. A section with no items shows no header unless
 * shouldShowHeadersForEmptySections() says so. With a GridLayoutManager given to setLayoutManager,
 * headers span the whole row.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public static final int VIEW_TYPE_HEADER = -2;
	public static final int VIEW_TYPE_ITEM = -1;

	/** adapter position of each shown header -> its section */
	private final TreeMap<Integer, Integer> headerLocationMap = new TreeMap<Integer, Integer>();
	private GridLayoutManager layoutManager;

	public abstract int getSectionCount();

	public abstract int getItemCount(int section);

	public abstract void onBindHeaderViewHolder(VH holder, int section);

	public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

	/**
	 * Headers of sections without items are hidden unless this returns true.
	 */
	public boolean shouldShowHeadersForEmptySections() {
		return false;
	}

	/**
	 * Makes headers span all columns of the grid.
	 */
	public final void setLayoutManager(GridLayoutManager manager) {
		this.layoutManager = manager;
		if (manager == null) {
			return;
		}
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (isHeader(position)) {
					return layoutManager.getSpanCount();
				}
				return 1;
			}
		});
	}

	public boolean isHeader(int position) {
		if (headerLocationMap.isEmpty()) {
			// Builds the map when no getItemCount call has been made yet.
			getItemCount();
		}
		return headerLocationMap.containsKey(position);
	}

	/**
	 * Section of an adapter position, for a header or an item.
	 */
	public int getSectionIndex(int position) {
		return getSectionIndexAndRelativePosition(position)[0];
	}

	/**
	 * {section, position in section}; the position is -1 for a header.
	 */
	public int[] getSectionIndexAndRelativePosition(int position) {
		Map.Entry<Integer, Integer> header = headerLocationMap.floorEntry(position);
		if (header == null) {
			return new int[]{-1, -1};
		}
		if (header.getKey() == position) {
			return new int[]{header.getValue(), -1};
		}
		return new int[]{header.getValue(), position - header.getKey() - 1};
	}

	@Override
	public final int getItemCount() {
		int count = 0;
		headerLocationMap.clear();
		int sections = getSectionCount();
		for (int s = 0; s < sections; s++) {
			int itemCount = getItemCount(s);
			if (shouldShowHeadersForEmptySections() || itemCount > 0) {
				headerLocationMap.put(count, s);
				count += itemCount + 1;
			}
		}
		return count;
	}

	/**
	 * View type of a header; VIEW_TYPE_HEADER unless overridden.
	 */
	public int getHeaderViewType(int section) {
		return VIEW_TYPE_HEADER;
	}

	/**
	 * View type of an item; VIEW_TYPE_ITEM unless overridden. Overrides must not return the
	 * negative values used for headers.
	 */
	public int getItemViewType(int section, int relativePosition, int absolutePosition) {
		return VIEW_TYPE_ITEM;
	}

	@Override
	public final int getItemViewType(int position) {
		if (isHeader(position)) {
			return getHeaderViewType(headerLocationMap.get(position));
		}
		int[] sectionAndPos = getSectionIndexAndRelativePosition(position);
		return getItemViewType(sectionAndPos[0], sectionAndPos[1], itemIndex(position, sectionAndPos[0]));
	}

	/**
	 * Index of the item at an adapter position among all items, headers not counted.
	 */
	private int itemIndex(int position, int section) {
		// Every section with items has exactly one header before its items.
		int headersBefore = headerLocationMap.headMap(position).size();
		return position - headersBefore;
	}

	@Override
	public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

	@Override
	public final void onBindViewHolder(VH holder, int position) {
		StaggeredGridLayoutManager.LayoutParams layoutParams = null;
		if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
			layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
		}
		if (isHeader(position)) {
			if (layoutParams != null) {
				layoutParams.setFullSpan(true);
			}
			onBindHeaderViewHolder(holder, headerLocationMap.get(position));
		} else {
			if (layoutParams != null) {
				layoutParams.setFullSpan(false);
			}
			int[] sectionAndPos = getSectionIndexAndRelativePosition(position);
			onBindViewHolder(holder, sectionAndPos[0], sectionAndPos[1], itemIndex(position, sectionAndPos[0]));
		}
	}
}
