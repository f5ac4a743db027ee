/*
 * Binds a list of LogBookTrip items to rows inflated from listview_item_log_event. A view holder
 * is stored in each row's tag, so recycled rows skip the findViewById lookups. Each row shows the
 * date, start time, start and end city and address, distance and elapsed time from the trip's
 * getters. The adapter is also a popup-menu click listener but handles no item.
 */
package com.jalnerio.frederic.roadsafetymate.gui;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookTrip;

import java.util.ArrayList;

public class LogBookListViewAdapter  extends ArrayAdapter<LogBookTrip> implements PopupMenu.OnMenuItemClickListener {
	
	private Activity activity;
	/**
	 * The same list passed to the ArrayAdapter superclass, so getCount and getView index the same
	 * items.
	 */
	private ArrayList<LogBookTrip> listOfTrips;
	private ListView listView = null;
	/**
	 * Resolved once in the constructor from the app_name string resource.
	 */
	private String app_name = "";
	
	public LogBookListViewAdapter(Activity _act, int _resource, ArrayList<LogBookTrip> _trips, ListView _listview) {
		super(_act, _resource, _trips);
		this.activity = _act;
		this.listOfTrips = _trips;
		this.listView = _listview;
		app_name = activity.getResources().getString(R.string.app_name);
	}
	
	/**
	 * Caches one row's child views so rebinding a recycled row only calls setText.
	 */
	public class LogBookEventViewHolder {
		public TextView tripLocationEndAddress;
		public TextView tripLocationStartAddress;
		public TextView tripLocationEnd;
		public TextView tripLocationStart;
		public TextView tripDate;
		public TextView tripStartTime;
		public TextView distance;
		public TextView tripElaspedTime;
		public ImageView imgView;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LogBookEventViewHolder holder = null;

		// position comes from the ListView and is within the adapter count, which is the size of
		// this same list.
		LogBookTrip trip = listOfTrips.get(position);

		if (convertView == null) {

			holder = new LogBookEventViewHolder();
			// attachToRoot is false because the ListView adds the returned row itself; parent is
			// passed only so the layout params resolve.
			convertView = activity.getLayoutInflater().inflate(
                    R.layout.listview_item_log_event, parent, false);
	
			holder.tripDate = (TextView) convertView.findViewById(R.id.tripDate);
			holder.tripStartTime = (TextView) convertView.findViewById(R.id.tripStartTime);

			holder.tripLocationStart = (TextView) convertView.findViewById(R.id.tripLocationStartCity);
			holder.tripLocationEnd = (TextView) convertView.findViewById(R.id.tripLocationEndCity);

			holder.tripLocationStartAddress = (TextView) convertView.findViewById(R.id.tripLocationStartAddress);
			holder.tripLocationEndAddress = (TextView) convertView.findViewById(R.id.tripLocationEndAddress);

			holder.distance = (TextView) convertView.findViewById(R.id.tripDistance);
			holder.tripElaspedTime = (TextView) convertView.findViewById(R.id.tripElapsedTime);

			holder.imgView = (ImageView) convertView.findViewById(R.id.tripImage);
			
			// The tag is what lets the else branch recover the holder when this row is recycled.
			convertView.setTag(holder);
		
		} else {
			// A recycled row already has all its views looked up, so only the text below is
			// rebound.
			holder = (LogBookEventViewHolder) convertView.getTag();
		}
		
		// Every text field is overwritten, so a recycled row shows nothing from the trip it held
		// before.
		holder.tripDate.setText(trip.getTripDate());
		holder.tripStartTime.setText(trip.getTripStartTime());

		holder.tripLocationStart.setText(trip.getTripLocationStart());
		holder.tripLocationEnd.setText(trip.getTripLocationEnd());

		holder.tripLocationStartAddress.setText(trip.getTripLocationStartAddress());
		holder.tripLocationEndAddress.setText(trip.getTripLocationEndAddress());

		holder.distance.setText(trip.getDistance());
		holder.tripElaspedTime.setText(trip.getTripElapsedTime());
		
		return convertView;
	}
	

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning false leaves the click unconsumed, so other handlers may still process it.
		return false;
	}
}
