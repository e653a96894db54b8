/*
 * A pop-up for editing the quantity of one spare part that a SparePartsAdapter holds at a given
 * position. The quantity field is shared state: the text watcher, the plus and minus buttons and
 * updateEditTextInfo all change it, and the OK button writes it back to the adapter's item.
 * updateEditTextInfo finds its views through root, so the layout set in onCreate must already be
 * in place. Both OK and Remove refresh the list and then close the window.
 */
package gr.mivilin.field_service;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import gr.mivilin.field_serviceAdapters.SparePartsAdapter;
import gr.mivilin.field_serviceClasses.SparePart;
import gr.mivilin.popupwindow.CustomPopUpWindow;

public class SparePartsPopUpWindow extends CustomPopUpWindow {

	/**
	 * Index into adapter.getData() of the part being edited; Remove and OK both use it.
	 */
	private int position;
	private Activity context;
	private float quantity;
	/**
	 * Upper bound checked by the plus button, by updateEditTextInfo and by OK.
	 */
	private float max_quantity;
	private SparePartsAdapter adapter;
	
	// Keeps quantity in sync with the typed value; input that is not a number is ignored
	private TextWatcher inputWatch = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				quantity = Float.valueOf(s.toString());
			} catch(Exception e) {
				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public SparePartsPopUpWindow(Activity context, View parent, float quantity,
			float max_quantity, SparePartsAdapter adapter, int position) {
		super(parent);
		this.quantity = quantity;
		this.max_quantity = max_quantity;
		this.context = context;
		this.adapter = adapter;
		this.position = position;
	}
	
	public float getQuantity() {
		return quantity;
	}
	
	/**
	 * Fills the quantity field from quantity and only afterwards attaches the watcher, so this
	 * setText does not pass through it. For example, quantity 7 with max_quantity 5 shows 5 and
	 * sets quantity to 5.
	 */
	public void updateEditTextInfo() {
		EditText quantityETxt = (EditText) root.findViewById(R.id.SparePartsPopUpQuantityEditText);
		// A quantity above max_quantity takes the max that the field shows.
		if (quantity > max_quantity) {
			quantity = max_quantity;
			quantityETxt.setText(String.valueOf(max_quantity));
			Toast.makeText(context, R.string.SparePartsFragmentMaxQuantityReached, Toast.LENGTH_SHORT).show();
		} else {
			quantityETxt.setText(String.valueOf(quantity));
		}
		quantityETxt.addTextChangedListener(inputWatch);
	}
	
	@Override
	protected void onCreate() {
		setContentView(R.layout.spare_parts_fragment_popup_window);
		((TextView)root.findViewById(R.id.SparePartsPopUpAddBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An increment that would pass max_quantity is refused. Typed values are checked on
				// OK.
				if(quantity + 1 > max_quantity) {
					Toast.makeText(context, R.string.SparePartsFragmentMaxQuantityReached, Toast.LENGTH_SHORT).show();
				} else {
					quantity++;
					((EditText)root.findViewById(R.id.SparePartsPopUpQuantityEditText)).setText(String.valueOf(quantity));
				}
			}
		});
		((TextView)root.findViewById(R.id.SparePartsPopUpMinusBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The minus button stops at exactly 1: from 3 it goes to 2, then 1, and further
				// presses do nothing.
				if (quantity == 1) {
					return;
				}
				quantity--;
				((EditText)root.findViewById(R.id.SparePartsPopUpQuantityEditText)).setText(String.valueOf(quantity));
			}
		});
		((TextView)root.findViewById(R.id.SparePartsPopUpRemoveBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes by position, so position must still point at this part when Remove is
				// pressed.
				adapter.remove(position);
				adapter.notifyDataSetChanged();
				dismiss();
			}
		});
		((TextView)root.findViewById(R.id.SparePartsPopUpOKBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Out-of-range values, such as a typed 0 or a number above max_quantity, show a
				// toast and close the window with the item unchanged.
				if (quantity > max_quantity) {
					Toast.makeText(context, R.string.SparePartsFragmentMaxQuantityReached, Toast.LENGTH_SHORT).show();
					dismiss();
					return;
				} else if (quantity <= 0) {
					Toast.makeText(context, R.string.SparePartsFragmentZeroQuantityReached, Toast.LENGTH_SHORT).show();
					dismiss();
					return;
				}
				
				// Changes the adapter's item in place; notifyDataSetChanged makes the list redraw
				// it.
				SparePart sp = adapter.getData().get(position);
				sp.setQtya(quantity);
				adapter.notifyDataSetChanged();
				dismiss();
			}
		});
		return;
	}
}
