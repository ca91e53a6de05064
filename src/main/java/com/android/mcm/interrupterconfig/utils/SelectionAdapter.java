/*
 * Turns a SelectionDataSource into list rows with a label, an optional leading image and either a
 * check box or a radio button, and writes clicks back to the source. The adapter keeps no check
 * state of its own: getView copies it from the source onto each row, and onClick stores the new
 * state through setChecked. Each row's ViewHolder, kept as the row's tag, carries the item and
 * position so clicks and recycled rows map back to the source. In single-selection mode a click
 * first clears every checked entry, in the source and on screen, before setting the clicked one.
 */
package com.android.mcm.interrupterconfig.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.mcm.com.jrapp.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Adapter for listing content to select
 */
public class SelectionAdapter extends BaseAdapter implements View.OnClickListener {
	// ---------------------------------------------------------------------
	// View Holder
	// ---------------------------------------------------------------------
	private static class ViewHolder {
		public ImageView leadingImage;
		public TextView label;
		public CheckBox checkMark;
		public RadioButton radioButton;
		/**
		 * Item and position bound on the row's last getView call; onClick uses them to address the
		 * data source.
		 */
		public Object item;
		public int position;
	}

	// ---------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------
	private SelectionDataSource dataSource = null;
	private LayoutInflater inflater;
	private boolean allowMultiple = false;
	/**
	 * When false, onClick ignores every click.
	 */
	private boolean clickEnabled = true;
	private boolean showLeadingImage = true;
	private boolean useRadioButtons = false;

	// ---------------------------------------------------------------------
	// Callback Interface
	// ---------------------------------------------------------------------
	public static interface SelectionDataSource {
		/**
		 * getStateCount must describe the same list as getItemCount. getItemCount sizes the list, and
		 * getStateCount bounds the single-selection clearing loop.
		 */
		public int getStateCount();
		public Object getItem(final int position);
		public boolean isItemChecked(final Object item, final int position);
		/**
		 * onClick calls it with true for each position below getStateCount and repaints a row as
		 * unchecked whenever it returns true, so a true return is expected to clear the entry as
		 * well.
		 */
		public boolean consumeChecked(final int position, final boolean dontTest);
		public void setChecked(final Object item, final int position, final boolean isChecked);
		public String getLabel(final Object item, final int position);
		public Drawable getIcon(final Object item, final int position);
		/**
		 * May return null, in which case only the source is cleared and no row is repainted.
		 */
		public ListView getListView();
		public int getItemCount();
	}

	// ---------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------
	public SelectionAdapter(final Context context, final boolean allowMultiple, final boolean showLeadingImage, final boolean useRadioButtons) {
		this.inflater = LayoutInflater.from(context);
		this.allowMultiple = allowMultiple;
		this.showLeadingImage = showLeadingImage;
		this.useRadioButtons = useRadioButtons;
	}

	// ---------------------------------------------------------------------
	// Public method
	// ---------------------------------------------------------------------
	public void setDataSource(final SelectionDataSource dataSource) {
		this.dataSource = dataSource;
	}

	// ---------------------------------------------------------------------
	// Overridden Methods
	// ---------------------------------------------------------------------
	@Override
	public int getCount() {
		// Without a data source the list is empty.
		if (dataSource != null) {
			return dataSource.getItemCount();
		}
		return 0;
	}

	@Override
	public Object getItem(final int position) {
		if (dataSource != null) {
			return dataSource.getItem(position);
		}
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Get the view holder, initialize properties that don't change
		ViewHolder holder;
		// New rows get the layout, the holder and the listeners once; recycled rows reuse all
		// three and only have their data rebound below.
		if (convertView == null) {
			// Create a row
			View rowView = inflater.inflate(R.layout.selectionrow, null);

			// Create a new holder and fill in
			holder = new ViewHolder();
			holder.leadingImage = (ImageView)rowView.findViewById(R.id.leadingImg);
			holder.label = (TextView)rowView.findViewById(R.id.string);;
			holder.checkMark = (CheckBox)rowView.findViewById(R.id.itemSelectedCheckMark);
			holder.radioButton = (RadioButton)rowView.findViewById(R.id.itemSelectedRadioButton);
			if (useRadioButtons) {
				holder.checkMark.setVisibility(View.GONE);
			} else {
				holder.radioButton.setVisibility(View.GONE);
			}
			rowView.setTag(holder);

			// Hide optional items
			if (!showLeadingImage) {
				holder.leadingImage.setVisibility(View.GONE);
			}

			// Set the listeners
			rowView.setOnClickListener(this);
			holder.checkMark.setOnClickListener(this);
			holder.radioButton.setOnClickListener(this);

			convertView = rowView;
		} else {
			// We recycling a view that was created by a converter
			holder = (ViewHolder)convertView.getTag();
		}

		// Update data
		holder.item = getItem(position);
		holder.position = position;
		if (dataSource != null) {
			Drawable icon = dataSource.getIcon(holder.item, position);
			// A null icon clears the image a recycled row showed before.
			holder.leadingImage.setImageDrawable(icon);
			String label = dataSource.getLabel(holder.item, holder.position);
			if (label != null) {
				holder.label.setText(label);
			}
			// The control is reset from the source every time, so a recycled row does not keep the
			// check of the item it showed before.
			boolean isChecked = dataSource.isItemChecked(holder.item, holder.position);
			if (useRadioButtons) {
				holder.radioButton.setChecked(isChecked);
			} else {
				holder.checkMark.setChecked(isChecked);
			}
		}
		return convertView;
	}

	// ---------------------------------------------------------------------
	// Private method
	// ---------------------------------------------------------------------
	private void updateRowCheck(final int position, final boolean isChecked){
		// Parameters check
		if (dataSource == null) {
			return;
		}
		ListView listView = dataSource.getListView();
		if (listView == null) {
			return;
		}
		// Rows outside the visible range have no child view; they pick up the new state from
		// getView when scrolled into view.
		if ((listView.getFirstVisiblePosition() > position) || (listView.getLastVisiblePosition() < position)) {
			return;
		}
		// ListView children are indexed from the first visible row: with first visible position
		// 10, position 12 is child 2.
		int viewPosition = position - listView.getFirstVisiblePosition();
		View view = listView.getChildAt(viewPosition);
		ViewHolder holder = (ViewHolder)view.getTag();
		if (useRadioButtons) {
			holder.radioButton.setChecked(isChecked);
		} else {
			holder.checkMark.setChecked(isChecked);
		}
	}

	// ---------------------------------------------------------------------
	// Callback Interface
	// ---------------------------------------------------------------------
	@Override
	public void onClick(final View view) {
		// Validate click and get the holder
		if (!clickEnabled) {
			return;
		}
		boolean isChecked = false;
		ViewHolder holder;
		// A click on a LinearLayout is taken as a click on the row itself, which toggles nothing,
		// so the new state is the opposite of the control's current one.
		if (view instanceof LinearLayout) {
			holder = (ViewHolder)view.getTag();
			isChecked = !(useRadioButtons ? holder.radioButton.isChecked() : holder.checkMark.isChecked());
		} else if (view instanceof CheckBox) {
			if (!useRadioButtons) {
				// By the time this listener runs the check box has already toggled, so its current
				// state is the new state.
				isChecked = ((CheckBox)view).isChecked();
			}
			// The control's direct parent must be the row view that carries the holder as its tag.
			holder = (ViewHolder)((View)view.getParent()).getTag();
		} else if (view instanceof RadioButton) {
			if (useRadioButtons) {
				isChecked = ((RadioButton)view).isChecked();
			}
			holder = (ViewHolder)((View)view.getParent()).getTag();
		} else {
			return;
		}

		// Single selection
		if (!allowMultiple && (dataSource != null)) {
			// Every entry is cleared, the clicked one included, and then set again below. With
			// check boxes, entry 2 checked and row 5 tapped: entry 2 is cleared and unchecked on
			// screen, then entry 5 is set. Tapping the checked row 2 itself yields isChecked
			// false, so it ends unchecked.
			int count = dataSource.getStateCount();
			for (int i = 0; i != count; ++i) {
				if (dataSource.consumeChecked(i, true)) {
					updateRowCheck(i, false);
				}
			}
		}

		// Perform selection update
		if (useRadioButtons) {
			// A click can never turn a radio button off: the clicked row always ends checked.
			holder.radioButton.setChecked(true);
			isChecked = true;
		} else {
			holder.checkMark.setChecked(isChecked);
		}
		if (dataSource != null) {
			// The source is written after the clearing loop, so the clicked entry's new state is
			// not wiped.
			dataSource.setChecked(holder.item, holder.position, isChecked);
		}
	}
}
