/*
 * Binds the list of queued tickets to rows of a RecyclerView and forwards row taps to an optional
 * listener. RecyclerView calls getItemCount for the row count, onCreateViewHolder to inflate a row
 * and onBindViewHolder to fill it from the ticket at that position. Each holder looks its three
 * text views up once and registers itself as the row's click handler. The adapter keeps the list
 * it was given, not a copy, so changes to it appear only after RecyclerView is notified.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennobex.bostonpaytix.R;

import java.util.List;

import models.QueuedTicket;

/**
 * Shows each queued ticket's number, city and status in a row, and reports taps on a row to the
 * item click listener.
 */
public class TicketListAdapter extends RecyclerView.Adapter<TicketListAdapter.TicketViewHolder> {

    /**
     * Callback for a tapped row, given the row's view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final LayoutInflater inflater;
    private final List<QueuedTicket> tickets;
    /**
     * Null until setOnItemClickListener is called; onClick checks for that.
     */
    private ItemClickListener itemClickListener;

    public TicketListAdapter(Context context, List<QueuedTicket> tickets) {
        this.inflater = LayoutInflater.from(context);
        this.tickets = tickets;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false keeps the row out of the parent; RecyclerView attaches it itself, while
        // the parent's layout params still apply.
        return new TicketViewHolder(inflater.inflate(R.layout.row_ticket_list, parent, false));
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position) {
        // The position must be in range for the list, or get throws IndexOutOfBoundsException.
        QueuedTicket ticket = tickets.get(position);
        holder.ticketNumberView.setText(ticket.ticketNumber);
        holder.cityView.setText(ticket.cityName);
        holder.statusView.setText(ticket.status);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    class TicketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView ticketNumberView;
        final TextView cityView;
        final TextView statusView;

        TicketViewHolder(View itemView) {
            super(itemView);
            ticketNumberView = itemView.findViewById(R.id.textViewRowTicketNumber);
            cityView = itemView.findViewById(R.id.textViewRowCity);
            statusView = itemView.findViewById(R.id.textViewRowStatus);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row tapped before a listener is set does nothing.
            if (itemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row's data
                // is being updated, so a listener should check for it before indexing the list.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
