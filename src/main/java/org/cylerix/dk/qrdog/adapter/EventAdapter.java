/*
 * Shows a list of EventData entries in a RecyclerView, one row per entry showing its title, and
 * hands row clicks to a subclass. Callers fill the adapter with setEvents, which copies the given
 * entries into the adapter's own list, and getItemCount and onBindViewHolder read that list. Each
 * bound row's click calls the abstract onItemClick with the holder, the row view, the bound
 * position and the entry.
 */
package org.cylerix.dk.qrdog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.data.EventData;

public abstract class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter owns this list; setEvents refills it in place, so the caller's list is never
     * kept.
     */
    private ArrayList<EventData> events = new ArrayList<>();
    private final Context context;

    /**
     * Subclasses implement this to react to a row click; object is the EventData bound at that
     * row.
     */
    public abstract void onItemClick(RecyclerView.ViewHolder holder, View root, int position, Object object);

    public EventAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setEvents(ArrayList<EventData> events) {
        // Clearing comes first, so a null argument throws from addAll after the old entries are
        // already gone.
        this.events.clear();
        this.events.addAll(events);
    }


    @Override
    public int getItemCount() {
        return events.size();
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Only EventViewHolder rows are bound; any other holder is left as it is.
        if (!(holder instanceof EventViewHolder)) {
            return;
        }

        final EventData data = events.get(position);
        final EventViewHolder viewHolder = (EventViewHolder) holder;
        viewHolder.title.setText(data.title);
        viewHolder.root.setClickable(true);
        // The listener is replaced on every bind, so a recycled row reports the position and data
        // of its latest binding.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onItemClick(holder, viewHolder.root, position, data);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, whatever the viewType.
        View view = LayoutInflater.from(context).inflate(R.layout.cell_generic_icon_name, parent, false);
        return new EventViewHolder(view);
    }

    /**
     * Keeps references to the row view and its icon and title children, looked up once when the
     * row is created.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public View root;

        public EventViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = itemView.findViewById(R.id.cell_generic_icon_name_iv_icon);
            title = itemView.findViewById(R.id.cell_generic_icon_name_tv_title);
        }
    }

}
