/*
 * Shows a mixed list of IconNameData items in a RecyclerView, where each item's viewType picks
 * both the inflated layout and the holder class that binds it. setItems copies the given items
 * into the adapter's list and refreshes the whole view. getItemViewType reads the type from that
 * list, onCreateViewHolder maps it to a layout and holder, and onBindViewHolder picks its branch
 * by the holder's class and fills the text, using name when it is set and otherwise titleRes. When
 * a callback was given, a click on a row passes the item at that row's position back to it.
 */
package org.cylerix.dk.qrdog.adapter;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.data.IconNameData;

/**
 * Each item's viewType picks its row: 0 header, 1 icon with name, 2 centered name, 3
 * name with description, 4 info text, 5 centered name with a no-click layout, and any other value
 * plain linkified text.
 */
public class GenericIconNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every method below; setItems refills it in place, so the reference stays the same
     * across updates.
     */
    ArrayList<IconNameData> items = new ArrayList<>();

    /**
     * When null, binding returns before any click listener is set, so no row ever gets one.
     */
    private final IconNameData.IIconNameResultCallback callback;

    public GenericIconNameAdapter(Context context, boolean singleClick, IconNameData.IIconNameResultCallback callback) {
        super();
        this.callback = callback;
    }


    public void setItems(ArrayList<IconNameData> items) {
        // The entries are copied, so adding to or removing from the caller's list later has no
        // effect until setItems is called again. notifyDataSetChanged then rebinds every visible
        // row.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This value drives onCreateViewHolder: for example, an item with viewType 3 gets the
        // name-and-description layout and holder, while an item with viewType 7 falls through to
        // the linkified text cell.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Branches match on the holder's class, not on viewType; viewTypes 2 and 5 both produce
        // CenteredNameViewHolder and are bound by the same branch.
        if (holder instanceof IconNameViewHolder) {
            final IconNameViewHolder viewHolder = (IconNameViewHolder) holder;
            final IconNameData data = items.get(position);
            // iconRes is passed as the image resource id. When name is null, titleRes is shown as
            // the title, as a string resource id.
            viewHolder.icon.setImageResource(data.iconRes);
            if (data.name != null) {
                viewHolder.title.setText(data.name);
            } else {
                viewHolder.title.setText(data.titleRes);
            }
            // Returning here skips only the listener; the icon and title are already set.
            if (callback == null) {
                return;
            }
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // items.get runs at click time with the position captured during this bind, so
                    // the callback receives whatever item sits at that index when the click
                    // happens.
                    callback.onIconNameResult(items.get(position));
                }
            });
        } else if (holder instanceof GroupHeaderViewHolder) {
            final GroupHeaderViewHolder viewHolder = (GroupHeaderViewHolder) holder;
            final IconNameData data = items.get(position);
            if (data.name != null) {
                // An empty name turns the header into a blank spacer. Both views get an explicit
                // visibility in every case, because a recycled holder may still carry the other
                // state from an earlier binding.
                if (data.name.equals("")) {
                    viewHolder.title.setVisibility(View.GONE);
                    viewHolder.space.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.title.setText(data.name);
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.space.setVisibility(View.GONE);
                }
            } else {
                // With a null name the title shows the titleRes string resource.
                viewHolder.title.setText(data.titleRes);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.space.setVisibility(View.GONE);
            }
            if (callback == null) {
                return;
            }
            // Headers are clickable too whenever a callback exists, the same as the other row
            // kinds.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onIconNameResult(items.get(position));
                }
            });
        } else if (holder instanceof CenteredNameViewHolder) {
            final CenteredNameViewHolder viewHolder = (CenteredNameViewHolder) holder;
            final IconNameData data = items.get(position);
            if (data.name != null) {
                viewHolder.title.setText(data.name);
            } else {
                viewHolder.title.setText(data.titleRes);
            }
            if (callback == null) {
                return;
            }
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onIconNameResult(items.get(position));
                }
            });

        } else if (holder instanceof NameDescriptionViewHolder) {
            final NameDescriptionViewHolder viewHolder = (NameDescriptionViewHolder) holder;
            final IconNameData data = items.get(position);
            if (data.name != null) {
                viewHolder.title.setText(data.name);
            } else {
                viewHolder.title.setText(data.titleRes);
            }
            // The description uses description and falls back to descriptionRes as a resource id.
            if (data.description != null) {
                // Title and description fall back independently, so an item may show a literal
                // name with a resource description, or the other way round.
                viewHolder.description.setText(data.description);
            } else {
                viewHolder.description.setText(data.descriptionRes);
            }
            if (callback == null) {
                return;
            }
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onIconNameResult(items.get(position));
                }
            });
        } else if (holder instanceof InfoTextViewHolder) {
            final InfoTextViewHolder viewHolder = (InfoTextViewHolder) holder;
            final IconNameData data = items.get(position);
            if (data.name != null) {
                viewHolder.title.setText(data.name);
            } else {
                viewHolder.title.setText(data.titleRes);
            }
            if (callback == null) {
                return;
            }
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onIconNameResult(items.get(position));
                }
            });
        } else {
            // Reached only by holders not matched above; onCreateViewHolder creates
            // CellTextViewHolder only for a viewType outside 0 to 5, so the cast holds for every
            // holder this adapter creates.
            final CellTextViewHolder viewHolder = (CellTextViewHolder) holder;
            final IconNameData data = items.get(position);
            if (data.name != null) {
                viewHolder.title.setText(data.name);
            } else {
                viewHolder.title.setText(data.titleRes);
            }
            // Runs after setText because it scans the text now in the view and turns web links,
            // email addresses, phone numbers and map addresses into clickable spans; a later
            // setText would drop them.
            Linkify.addLinks(viewHolder.title, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            if (callback == null) {
                return;
            }
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onIconNameResult(items.get(position));
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each branch inflates from the parent's context with attachToRoot false, because
        // RecyclerView adds the returned view to the parent itself.
        if (viewType == 0) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_icon_name_empty, parent, false);
            return new GroupHeaderViewHolder(v);
        } else if (viewType == 1) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_icon_name, parent, false);
            return new IconNameViewHolder(v);
        } else if (viewType == 2) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_centered_name, parent, false);
            return new CenteredNameViewHolder(v);
        } else if (viewType == 3) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_name_description, parent, false);
            return new NameDescriptionViewHolder(v);
        } else if (viewType == 4) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_info_text, parent, false);
            return new InfoTextViewHolder(v);
        } else if (viewType == 5) {
            // Binding is the same as for viewType 2, including the click listener when a callback
            // exists; only the layout differs. The holder looks up
            // cell_generic_centered_name_tv_title, so this layout needs a view with that id for
            // the text to be set.
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_centered_name_no_click, parent, false);
            return new CenteredNameViewHolder(v);
        } else {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_generic_cell_text, parent, false);
            return new CellTextViewHolder(v);
        }

    }

    /**
     * Holder for any viewType outside 0 to 5; its title is the view that gets linkified during
     * binding.
     */
    public class CellTextViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View root;

        public CellTextViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.cell_generic_cell_text_tv_title);
        }
    }


    /**
     * Holder for viewType 4; it binds only the title text.
     */
    public class InfoTextViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View root;

        public InfoTextViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.cell_generic_info_text_tv_title);
        }
    }

    /**
     * Holder for viewType 3, carrying both the title and a separate description view.
     */
    public class NameDescriptionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public View root;

        public NameDescriptionViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.cell_generic_name_description_tv_title);
            description = itemView.findViewById(R.id.cell_generic_name_description_tv_description);
        }
    }

    /**
     * Shared by viewTypes 2 and 5, so both layouts are read through the same title id.
     */
    public class CenteredNameViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View root;

        public CenteredNameViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.cell_generic_centered_name_tv_title);
        }
    }


    /**
     * Holder for viewType 1; the icon is set from iconRes as an image resource.
     */
    public class IconNameViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public View root;

        public IconNameViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.cell_generic_icon_name_tv_title);
            icon = itemView.findViewById(R.id.cell_generic_icon_name_iv_icon);
        }
    }

    /**
     * Holder for viewType 0; space is the view shown in place of the title when the item's name is
     * empty.
     */
    public class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View root;
        public View space;

        public GroupHeaderViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            space = itemView.findViewById(R.id.cell_generic_icon_name_empty_v_space);
            title = itemView.findViewById(R.id.cell_generic_icon_name_empty_tv_title);
        }
    }

}
