/*
 * Exercises the queued-ticket list: showing saved QueuedTicket rows, opening an inquiry from a
 * row, pull-to-refresh status checks against the harness server, and swipe-to-delete. open() saves
 * tickets "a" and "b" before the screen starts, so its first load includes them. rows() runs
 * pending tasks, then reads each visible row's number, city and status. refresh() and swipe()
 * fetch the listeners a user gesture would reach from the support library's private fields through
 * reflection and call them directly, so no touch events are simulated.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennobex.bostonpaytix.activities.*;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;
import com.orm.query.Select;

import java.lang.reflect.Field;
import java.util.List;

import models.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TicketListTest extends AppHarness {

    private TicketList list;
    private RecyclerView rows;

    private void open() {
        new QueuedTicket("a", "123456789", "Boston, MA", "10", "Not Available").save();
        new QueuedTicket("b", "111222333", "Boston, MA", "10", "Not Available").save();
        list = Robolectric.buildActivity(TicketList.class).setup().get();
        rows = list.findViewById(R.id.recyclerViewTicketList);
    }

    /**
     * Runs tasks first so a pending load or refresh has reached the adapter before the visible
     * child views are read.
     */
    private String rows() {
        runTasks();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[] {R.id.textViewRowTicketNumber, R.id.textViewRowCity, R.id.textViewRowStatus}) {
                s.append(((TextView) rows.getChildAt(i).findViewById(id)).getText()).append('|');
            }
        }
        return s.toString();
    }

    /**
     * Consumes the started activity and returns its number, city and code separated by spaces.
     */
    private String tap(int row) {
        rows.getChildAt(row).performClick();
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals(TicketInquiryFromList.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("ticket_number") + " " + i.getStringExtra("city_name") + " " + i.getStringExtra("client_code");
    }

    private void refresh() throws Exception {
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayoutTicketList);
        // Turns the indicator on as a pull would, then invokes the layout's private mListener so
        // the screen's refresh runs; a later check sees the screen turn the indicator off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, swipe, "mListener")).onRefresh();
    }

    private void swipe(int row) throws Exception {
        // Item decoration 0 is cast to ItemTouchHelper, whose private mCallback holds the screen's
        // swipe handling. onSwiped is called as if the row were swiped left.
        ItemTouchHelper.Callback swiped = (ItemTouchHelper.Callback) field(ItemTouchHelper.class, rows.getItemDecorationAt(0), "mCallback");
        swiped.onSwiped(rows.findViewHolderForAdapterPosition(row), ItemTouchHelper.LEFT);
    }

    /**
     * Reads the private field declared on class c from object o, bypassing access checks.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void listsQueuedTicketsAndTapOpensInquiry() {
        open();
        assertEquals("123456789|Boston, MA|Not Available|111222333|Boston, MA|Not Available|", rows());
        assertEquals("111222333 Boston, MA 10", tap(1));
    }

    @Test
    public void pullToRefreshMarksTicketsTheServerKnowsAvailable() throws Exception {
        open();
        refresh();
        // The server knows only 123456789, so only that row becomes Available.
        assertEquals("123456789|Boston, MA|Available|111222333|Boston, MA|Not Available|", rows());
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayoutTicketList)).isRefreshing());
        assertEquals("123456789 Boston, MA 10", tap(0));
    }

    @Test
    public void swipeDeletesTicketItsAlarmAndReminder() throws Exception {
        open();
        AlarmManager alarms = list.getSystemService(AlarmManager.class);
        String[][] tickets = {{"a", "123456789"}, {"b", "111222333"}};
        for (int i = 0; i < 2; i++) {
            // The reminders get alarmTime 1 and 2, and the alarms below use those same numbers as
            // request codes, so each alarm matches its ticket's reminder.
            new NotificationEntity("n", i + 1, tickets[i][1], "10", tickets[i][0]).save();
            alarms.set(AlarmManager.RTC_WAKEUP, 0, PendingIntent.getBroadcast(list, i + 1, new Intent(list, PayTixAlarmReceiver.class), 0));
        }
        // Loads the rows before swiping so a view holder exists at adapter position 0.
        rows();
        swipe(0);
        assertEquals("111222333|Boston, MA|Not Available|", rows());
        List<QueuedTicket> queued = Select.from(QueuedTicket.class).list();
        List<NotificationEntity> left = Select.from(NotificationEntity.class).list();
        // Only ticket b and its reminder remain in the database.
        assertEquals("1 b 1 b", queued.size() + " " + queued.get(0).queueId + " " + left.size() + " " + left.get(0).ticketId);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The surviving alarm has request code 2, which belongs to ticket b.
        assertEquals(2, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals("111222333 Boston, MA 10", tap(0));
    }

    @Test
    public void swipeDuringRefreshKeepsTheOtherRows() throws Exception {
        open();
        rows();
        refresh();
        // The swipe comes before runTasks, so the refresh finishes after the delete; the deleted
        // row must not come back.
        swipe(0);
        assertEquals("111222333|Boston, MA|Not Available|", rows());
    }
}
