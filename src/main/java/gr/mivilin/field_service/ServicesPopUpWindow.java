/*
 * Popup attached to one row of a services list, offering two actions for the row at the stored
 * position. Remove takes the item out of the adapter, refreshes the list and closes the popup.
 * Make-primary closes the popup, moves the marker image to the anchor row and records the position
 * in the adapter. Anchor, list and position are fixed at construction, so each popup acts on
 * exactly one row.
 */
package gr.mivilin.field_service;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gr.mivilin.field_serviceAdapters.ServicesAdapter;
import gr.mivilin.popupwindow.CustomPopUpWindow;

public class ServicesPopUpWindow extends CustomPopUpWindow
{
	private View anchor;
	private ListView parent;
	private int position;
	private ServicesAdapter adapter;

	public ServicesPopUpWindow(ListView parent, View anchor, int position, ServicesAdapter adapter)
	{
		super(anchor);
		this.parent = parent;
		this.anchor = anchor;
		this.position = position;
		this.adapter = adapter;
	}

	@Override
	protected void onCreate()
	{
		TextView tv;

		setContentView(R.layout.services_fragment_popup_window);

		tv = (TextView) root.findViewById(R.id.ServicesPopUpRemoveBtn);
		tv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Removes by the position captured when the popup was built, then notifies the
				// adapter so the list redraws without the row.
				adapter.remove(position);
				adapter.notifyDataSetChanged();
				ServicesPopUpWindow.this.dismiss();
			}
		});

		tv = (TextView) root.findViewById(R.id.ServicesPopUpMakePrimaryBtn);
		tv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ServicesPopUpWindow.this.dismiss();
				selectMainTask();
			}
		});
	}

	// Marks the anchored row as the primary service and hides the marker on all other rows
	private void selectMainTask()
	{
		// getChildCount counts only the rows currently laid out, so rows off screen are not
		// changed here and only the adapter keeps the choice for them.
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View image = parent.getChildAt(i).findViewById(R.id.ServicesListItemImage);
			image.setVisibility(View.INVISIBLE);
		}
		View image = anchor.findViewById(R.id.ServicesListItemImage);
		image.setVisibility(View.VISIBLE);
		adapter.setSelectedService(position);

	}
}
