/*
 * Lists the logbook's trips for the current period filter, together with the period, total
 * distance and total time, and lets the user open a trip on the map or delete it. onCreateView
 * binds the views, fades in the map button, applies the saved period filter to the LogBook
 * singleton and calls updateList. updateList re-reads the LogBook, builds a new adapter with click
 * handlers and fills in the totals, but does so at most once per second through lastListUpdate. A
 * long press opens a popup and then a confirmation dialog. Once a trip is deleted, LogBook's read
 * flag is cleared and a refresh is forced.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookTrip;
import com.jalnerio.frederic.roadsafetymate.gui.LogBookListViewAdapter;

import java.util.ArrayList;

public class LogBookFragment extends Fragment implements LogBookUpdatableFragment {


    private Handler timerHandler = new Handler();


    Animation animationProgressBarFadeIn;

    ArrayList<LogBookTrip> listOfTrips = null;

    ListView listview = null;
    LogBookListViewAdapter adapter = null;

    TextView distanceView = null;
    TextView timeView = null;
    TextView periodView = null;


    TextView displayMapTextView = null;
    ImageButton  iconMapImageButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logbook_fragment, container, false);

        listview = (ListView) view.findViewById(R.id.logBookEventListView);

        periodView = (TextView) view.findViewById(R.id.textViewPeriod);
        distanceView = (TextView) view.findViewById(R.id.textViewDistance);
        timeView = (TextView) view.findViewById(R.id.textViewTime);
        iconMapImageButton = (ImageButton) view.findViewById(R.id.iconMapImageView);



        // Loaded here so it can be started on the map button right after its listener is set.
        animationProgressBarFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_slow_progress_bar_fadein);

        iconMapImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RoadSafetyMateActivity)getActivity()).displayMapFragment();
            }
        });
        iconMapImageButton.startAnimation(animationProgressBarFadeIn);

        // The filter is set before updateList so the first read already uses the period the user
        // last chose.
        LogBook.getLogBook().setPeriodFilter(UserConfiguration.getUserConf().getLastLogBookFilterIndex());
        updateList();


        ((RoadSafetyMateActivity)getActivity()).configureAsBack(RoadSafetyMateActivity.NAV_LOG_BOOK_MODE);
        ((RoadSafetyMateActivity)getActivity()).setCurrentFragment(this);

        return view;
    }

    /**
     * Starting at 0 makes the first call always pass the one-second check, since the current time
     * is far above 1000 ms.
     */
    long lastListUpdate = 0;
    public void updateList()
    {
        // refreshes the displayed data, at most once per second
        if (System.currentTimeMillis()-lastListUpdate >= 1000)
        {
            lastListUpdate = System.currentTimeMillis();

            LogBook.getLogBook().readLogBook();


            // Taken after the read so the filter set on the LogBook applies to fresh data.
            listOfTrips = LogBook.getLogBook().getListOfFilteredTrips();

            // A new adapter is built on every refresh; the listeners below read the adapter field,
            // so they always use the newest one.
            adapter = new LogBookListViewAdapter(getActivity(), R.layout.listview_item_log_event, listOfTrips, listview);
            listview.setAdapter(adapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position indexes into the current adapter, and the chosen trip is shown
                    // on its own in the map fragment.
                    LogBookTrip trip = adapter.getItem(position);
                    ((RoadSafetyMateActivity)getActivity()).displayMapFragmentSingleTrip(trip);

                }
            });

            listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {

                    // The trip is taken from the adapter shown now, so a refresh while the dialog
                    // is open does not change which trip gets deleted.
                    final LogBookTrip tripItem = adapter.getItem(position);

                    // Anchored to the row that was long-pressed.
                    PopupMenu popup = new PopupMenu(LogBookFragment.this.getActivity(), view);
                    popup.getMenuInflater().inflate(R.menu.logbook_trip_popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {

                            int id = item.getItemId();

                            switch (id)
                            {
                                case R.id.delete:


                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Suppression")
                                            .setMessage("Voulez-vous supprimer ce trajet ?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // If deleteTrip returns false, nothing is reloaded
                                                    // and no toast is shown.
                                                    if (LogBook.deleteTrip(tripItem)) {

                                                        // the list of logbook trips has been changed, we force a reload
                                                        LogBook.getLogBook().logBookWasRead = false;
                                                        Toast.makeText(getActivity(), "Trajet supprimé.", Toast.LENGTH_LONG).show();

                                                        // The once-a-second limit is lifted so the deleted
                                                        // trip and the old totals do not stay shown.
                                                        lastListUpdate = 0;
                                                        updateList();
                                                    }
                                                }})
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }})
                                            .setIcon(R.drawable.add_zone_icon)
                                            .show();

                                    break;



                                default:
                                    break;
                            }
                            // Every menu item is reported as handled, including ones not matched
                            // by the switch.
                            return true;
                        }
                    });
                    popup.show();


                    // Returning true consumes the long press, so the normal item click does not
                    // also open the map.
                    return true;

                }

            });


            periodView.setText(LogBook.getLogBook().getPeriodAsString());

            // The total distance is shown with " km" appended.
            distanceView.setText(LogBook.getLogBook().getTotalDistanceInKm()+" km");
            timeView.setText(LogBook.getLogBook().getTotalTimeAsString());
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        ((RoadSafetyMateActivity)getActivity()).selectNavDrawerMenuItem(R.id.id_log_book);

    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }

}
