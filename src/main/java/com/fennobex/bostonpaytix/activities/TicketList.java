/*
 * Shows the queued tickets stored through Sugar ORM in a pull-to-refresh RecyclerView. Tapping a
 * row opens TicketInquiryFromList with that ticket's number, city name and client code. Pulling to
 * refresh runs TicketRefreshTask over a copy of the list. The task asks the server about each
 * ticket on a background thread and marks the rows it reports as found "Available". It then
 * reloads every row and installs a new adapter on the main thread. Swiping a row either way
 * deletes its record, removes it from the shared tickets list and cancels any alarm stored for
 * that ticket number.
 */
package com.fennobex.bostonpaytix.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.TicketListAdapter;

import app.payment.TicketInquiryClient;

import models.NotificationEntity;
import models.QueuedTicket;

import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;

import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketList extends AppCompatActivity {

    /**
     * Replaced by a new instance each time a refresh finishes, so code that uses it must read this
     * field at the time it runs.
     */
    private TicketListAdapter adapter;
    RecyclerView recyclerView;
    String ticketNumber;
    String clientCode;
    String cityName;
    /**
     * Holds the rows in the order Select returns them; the adapter reads this list, swipes remove
     * from it and a finished refresh replaces it.
     */
    private List<QueuedTicket> tickets = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ticket_list);
        tickets = Select.from(QueuedTicket.class).list();
        adapter = new TicketListAdapter(this, tickets);
        adapter.setOnItemClickListener(new TicketListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the adapter and indexes the same tickets list the
                // adapter was built on.
                QueuedTicket queuedTicket = tickets.get(position);ticketNumber = queuedTicket.ticketNumber;
                cityName = queuedTicket.cityName;
                clientCode = queuedTicket.clientCode;
                Intent intent = new Intent(TicketList.this, TicketInquiryFromList.class);
                Bundle extras = new Bundle();
                extras.putString("ticket_number", ticketNumber);
                extras.putString("city_name", cityName);
                extras.putString("client_code", clientCode);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        // Builds the swipe handling here, but it only takes effect once it is attached to the
        // RecyclerView below.
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("TICKET LIST");
        }
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayoutTicketList);
        recyclerView = findViewById(R.id.recyclerViewTicketList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With nothing queued no task runs, so the spinner that the gesture started is
                // stopped here directly.
                if (!tickets.isEmpty()) {
                    // The task iterates a copy, so a swipe during the refresh can't upset its loop.
                    new TicketRefreshTask().execute(new ArrayList<>(tickets));
                } else {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    private class TicketRefreshTask extends AsyncTask<List<QueuedTicket>, Integer, List<QueuedTicket>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<QueuedTicket> doInBackground(List<QueuedTicket>... lists) {
            // lists[0] is the copy passed to execute; one request is made per ticket, one after
            // another.
            List<QueuedTicket> newTicketList = lists[0];
            for (QueuedTicket ticket: newTicketList) {
                TicketInquiryClient client = new TicketInquiryClient();
                String response = null;
                // A JSONException from the request leaves response null, which falls through to
                // the "not found" branch below.
                try {
                    response = client.inquireTicket(ticket.ticketNumber, ticket.clientCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String invoiceAmount = "";
                String ticketNumber = "";
                String plate = "";
                if (response != null) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        String ticketData = responseJSON.getString("inquiryDataV2");
                        JSONArray lineOfTicketData = new JSONArray(ticketData);
                        // Each row overwrites the three values, so only the last row of
                        // inquiryDataV2 decides the outcome.
                        for (int x = 0; x < lineOfTicketData.length(); x++) {
                            JSONObject ticketJSON = lineOfTicketData.getJSONObject(x);
                            if (ticketJSON != null) {
                                ticketNumber = ticketJSON.getString("ticketNo");
                                invoiceAmount = ticketJSON.getString("ticketAmount");
                                // These discarded reads still require their keys: a missing key
                                // throws, ends parsing and keeps the values already read.
                                ticketJSON.getString("voilationCode");
                                ticketJSON.getString("issueDate");
                                plate = ticketJSON.getString("plate");
                                ticketJSON.getString("totalAmount");
                                ticketJSON.getString("totalSurcharge");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // There are three outcomes: an empty ticket number with a plate and amount "0.00"
                // is logged as zero; an empty number and an empty plate are logged as not found;
                // anything else marks the row Available. For example, ticketNo "", plate "ABC" and
                // ticketAmount "0.00" take the first branch. A parse that stops after ticketNo is
                // read but before plate leaves a number with no plate and reaches the last branch.
                if (ticketNumber.equals("") && !plate.equals("") && invoiceAmount.equals("0.00")) {
                    Log.d("TICKET_LIST", "Amount is zero.");
                } else if (ticketNumber.equals("") && plate.equals("")) {
                    Log.d("TICKET_LIST", "Ticket not found.");
                } else {
                    // Empty when the ticket was swiped away while its request ran.
                    List<QueuedTicket> tickets = SugarRecord.find(QueuedTicket.class, "ticketid = ?", ticket.queueId);
                    // Re-reads the stored row by the ticket's queueId in the ticketid column
                    // before updating its status.
                    QueuedTicket queuedTicket = tickets.isEmpty() ? null : tickets.get(0);
                    if (queuedTicket != null) {
                        queuedTicket.status = "Available";
                        queuedTicket.save();
                    }
                }
            }
            // onPostExecute ignores this list and reloads every row from the database instead.
            return newTicketList;
        }

        @Override
        protected void onPostExecute(List<QueuedTicket> ticketList) {
            // Runs on the main thread, so clearing the list the current adapter holds and swapping
            // in a new adapter below happen before any redraw.
            tickets.clear();
            tickets = Select.from(QueuedTicket.class).list();
            adapter = new TicketListAdapter(TicketList.this, tickets);
            // A new adapter starts without a click listener, so the same handler as in onCreate is
            // set again.
            adapter.setOnItemClickListener(new TicketListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    QueuedTicket queuedTicket = tickets.get(position);
                    ticketNumber = queuedTicket.ticketNumber;
                    cityName = queuedTicket.cityName;
                    clientCode = queuedTicket.clientCode;
                    Intent intent = new Intent(TicketList.this, TicketInquiryFromList.class);
                    Bundle extras = new Bundle();
                    extras.putString("ticket_number", ticketNumber);
                    extras.putString("city_name", cityName);
                    extras.putString("client_code", clientCode);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
            // Stops the pull-to-refresh spinner only after the reloaded rows are in place.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Drag flags of 0 with LEFT|RIGHT swipe flags let rows be swiped either way but not dragged.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            QueuedTicket queuedTicket;
            String swipedTicketNumber = "";
            //Pull position
            List<QueuedTicket> tickets = Select.from(QueuedTicket.class).list();
            if (tickets != null && tickets.size() > 0 && !tickets.isEmpty()) {
                int position = viewHolder.getAdapterPosition();
                queuedTicket = tickets.get(position);
                if (queuedTicket != null) {
                    swipedTicketNumber = queuedTicket.ticketNumber;
                    queuedTicket.delete();
                    tickets.clear();
                    // Updates the in-memory list and the adapter with the same position, so the
                    // row animates out without a full reload.
                    TicketList.this.tickets.remove(position);
                    adapter.notifyItemRemoved(position);
                }
            }
            //check for pending notifications and delete them
            List<NotificationEntity> notifications = SugarRecord.find(NotificationEntity.class, "notificationticketnumber = ?", swipedTicketNumber);
            if (!notifications.isEmpty()) {
                NotificationEntity entity = notifications.get(0);
                if (entity != null) {
                    Intent intent = new Intent(TicketList.this, PayTixAlarmReceiver.class);
                    // Rebuilds a PendingIntent that matches the scheduled one: same receiver class
                    // and same request code (the alarm time cast to int, as the reboot receiver
                    // does). Extras are ignored when matching, so the cancel finds the alarm
                    // without them.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(TicketList.this, (int) entity.alarmTime, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    // Removing the entity keeps the reboot receiver from scheduling this alarm
                    // again.
                    entity.delete();
                }
            }
        }
    };

}
