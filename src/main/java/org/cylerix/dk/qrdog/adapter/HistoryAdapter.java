/*
 * Shows the stored code history in a RecyclerView and turns taps and long presses on each row into
 * actions on that entry. reload fills the list from HistoryProvider, and onBindViewHolder fills
 * each row from its Code. It also wires a tap that parses the stored content again and opens a
 * result, calendar or contact screen. Unless the adapter is read-only, it adds a long-press menu
 * that shows, renames, stars or deletes the entry. In select mode each row shows a checkbox whose
 * ticks collect entry ids in selectedIds, which callers read through getSelectedIds. Menu actions
 * write the change to HistoryProvider and also change the Code object or the items list held here.
 */
package org.cylerix.dk.qrdog.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.CalendarResultFragment;
import org.cylerix.dk.qrdog.CaptureResultFragment;
import org.cylerix.dk.qrdog.CreateContactFragment;
import org.cylerix.dk.qrdog.CreateFragment;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.action.DisplayQRAction;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeKeyType;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order. reload swaps in a new list object while setItems refills the existing
     * one, so a list taken from getItems before a reload no longer matches what is shown.
     */
    ArrayList<Code> items = new ArrayList<>();
    private boolean selectMode = false;
    /**
     * When true no long-press listener is attached, so rows cannot be renamed, starred or deleted
     * through this adapter.
     */
    private final boolean readOnly;
    /**
     * Ids of ticked rows, filled only by checkbox listeners bound in select mode and emptied by
     * reload and setSelectMode.
     */
    private final HashSet<Long> selectedIds;

    final Context context;

    public HistoryAdapter(Context context) {
        // The one-argument form builds an editable adapter with the long-press menu enabled.
        this(context, false);
    }

    public HistoryAdapter(Context context, boolean readOnly) {
        this.context = context;
        selectedIds = new HashSet<>();
        this.readOnly = readOnly;
    }

    public void reload() {
        // Selection and select mode are reset before the data is replaced, so ids from the old
        // list cannot carry over to the new one.
        selectedIds.clear();
        selectMode = false;
        // The provider's codes are copied into a new ArrayList, so removing rows here later does
        // not change the collection the provider returned.
        items = new ArrayList<>(HistoryProvider.getInstance().getAllCodes());
        notifyDataSetChanged();
    }

    public ArrayList<Code> getItems() {
        // Returns the live list, so changes a caller makes show up only after it notifies the
        // adapter itself.
        return items;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public HashSet<Long> getSelectedIds() {
        // The live set, not a copy: callers see ticks as they happen and can clear it directly.
        return selectedIds;
    }

    public void setItems(ArrayList<Code> list) {
        // Copies the given entries into the existing list rather than keeping the caller's list
        // object.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // The selection is emptied both on entering and on leaving select mode, so every selection
        // starts from nothing.
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder  {
        public TextView titleView;
        public TextView detailView;
        public TextView descriptionView;
        public ImageView imageView;
        public CheckBox checkBox;
        public ImageView favoriteOverlay;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.cell_history_cb_select);
            imageView = itemView.findViewById(R.id.cell_history_iv_image);
            titleView = itemView.findViewById(R.id.cell_history_tv_title);
            detailView = itemView.findViewById(R.id.cell_history_tv_detail);
            descriptionView = itemView.findViewById(R.id.cell_history_tv_description);
            favoriteOverlay = itemView.findViewById(R.id.cell_history_iv_favorite_overlay);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params from the XML apply.
        final View view = LayoutInflater.from(context).inflate(R.layout.cell_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns HistoryViewHolder, so this check only guards the
        // cast.
        if (holder instanceof HistoryViewHolder) {
            HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            Code code = items.get(position);
            // label holds the text written by the edit dialog below; when it is null
            // or empty the raw format name is the title instead.
            if (code.label != null && !code.label.equals("")) {
                viewHolder.titleView.setText(code.label);
            } else {
                viewHolder.titleView.setText(code.format);
            }

            String label;
            try {
                Context context = holder.itemView.getContext();
                // The format text is looked up as the name of a string resource. If there is no
                // such resource, getIdentifier returns 0, getString throws, and the catch falls
                // back to the raw format text.
                label = context.getResources().getString(context.getResources().getIdentifier(code.format, "string", context.getPackageName()));
            } catch (Exception e) {
                label = code.format;
            }
            // A final copy is needed because label is assigned in both try and catch, so it is not
            // effectively final and the edit listener below could not capture it.
            final String hintLabel = label;
            
            if (selectMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // The listener captures this row's Code, so ticking adds its id and unticking
                // removes it; a plain tap on the row in select mode flips the box and ends up here
                // too.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            selectedIds.add(code.id);
                        } else {
                            selectedIds.remove(code.id);
                        }
                    }
                });
                // A recycled row shows this code's own selection; the listener just set leaves
                // selectedIds as it is.
                viewHolder.checkBox.setChecked(selectedIds.contains(code.id));
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }

            // Shows the decoded text when present, otherwise the stored content, which also holds the
            // raw content that taps parse again.
            if (code.text != null) {
                viewHolder.detailView.setText(code.text);
            } else {
                viewHolder.detailView.setText(code.content);
            }

            // The key type gives both the type name string used in the description and the
            // drawable used as the row icon.
            final CodeKeyType codeKeyType = CodeParser.getCodeKeyType(code.format);
            // The timestamp shown is updatedAt, whichever label is chosen below.
            final String time = DateUtils.formatDateTime(context, code.updatedAt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

            String desc;
            // A positive origin marks the entry as scanned, anything else as created; for
            // example a row reads "type - scanned: time" with the localized type name and
            // formatted updatedAt.
            if (code.origin > 0) {
                desc = String.format("%s - %s: %s", context.getResources().getString(codeKeyType.nameRes), context.getResources().getString(R.string.scanned), time);
            } else {
                desc = String.format("%s - %s: %s", context.getResources().getString(codeKeyType.nameRes), context.getResources().getString(R.string.created), time);
            }

            viewHolder.descriptionView.setText(desc);
            // The same text is set as the content description so accessibility services read the
            // full line.
            viewHolder.descriptionView.setContentDescription(desc);

            viewHolder.imageView.setImageResource(codeKeyType.iconRes);

            // starred serves as the favorite flag: any value above zero shows the star overlay,
            // and the favorite menu action toggles it between 0 and 1.
            if (code.starred > 0) {
                viewHolder.favoriteOverlay.setVisibility(View.VISIBLE);
            } else {
                viewHolder.favoriteOverlay.setVisibility(View.GONE);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateFragment.recordEvent(v.getContext(), "", String.valueOf(System.currentTimeMillis()), 1, false);
                    if (!selectMode) {
                        final String content = code.content;
                        // formatOrdinal is used as an index into the format enum's ordinals, so it
                        // must lie between 0 and the number of formats minus one or this throws
                        // ArrayIndexOutOfBoundsException.
                        final QrDogCommons.QRDOG_BARCODE_FORMAT format =  QrDogCommons.QRDOG_BARCODE_FORMAT.values()[(int) code.formatOrdinal];
                        CodeParserResultData data = CodeParser.parseCode(MainActivity.getInstance(), content, format, false);
                        // screenType picks the screen: 0 opens the generic result, 1 the calendar
                        // screen, 2 the contact screen; any other value opens nothing.
                        switch (data.screenType) {
                            case 0:
                                boolean showHomeButton;
                                boolean emptyBackStack;
                                int containerViewId;
                                // On tablets the result fills the side pane and keeps the back
                                // stack; on phones it replaces the main container, clears the back
                                // stack and shows a home button.
                                if (Defaults.getInstance().isTablet()) {
                                    containerViewId = R.id.main_fl_main_result;
                                    showHomeButton = false;
                                    emptyBackStack = false;
                                } else {
                                    containerViewId = R.id.main_fl_main;
                                    showHomeButton = true;
                                    emptyBackStack = true;
                                }
                                CaptureResultFragment.showResult(MainActivity.getInstance(), data, false, containerViewId, showHomeButton, emptyBackStack);
                                break;
                            case 1:
                                CalendarResultFragment.show(CalendarResultFragment.newInstance(data), MainActivity.getInstance().getSupportFragmentManager(), MainActivity.getInstance());
                                break;
                            case 2:
                                CreateContactFragment.show(CreateContactFragment.newInstance(data), MainActivity.getInstance().getSupportFragmentManager(), MainActivity.getInstance());
                                break;
                        }
                    } else {
                        // Flipping the box fires the listener bound above, so a row tap in select
                        // mode updates selectedIds the same way as tapping the checkbox.
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                    }
                }
            });

            if (!readOnly) {
                viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        CreateFragment.recordEvent(v.getContext(), "", String.valueOf(System.currentTimeMillis()), 1, false);
                        final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(context);
                        // The menu layout is inflated with no parent because the dialog, not this
                        // row, will own it.
                        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_history, null, false);
                        FrameLayout codeLayout = contentView.findViewById(R.id.cell_history_right_fl_code);
                        codeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag holds the menu dialog only after create() below, so a
                                // click that comes before then does nothing.
                                if (codeLayout.getTag() != null) {
                                    if (codeLayout.getTag() instanceof AlertDialog) {
                                        ((AlertDialog)codeLayout.getTag()).dismiss();
                                        // The stored content becomes the single item handed to the
                                        // display action, after the menu has been dismissed.
                                        final ArrayList<String> data = new ArrayList<String>(){
                                            {
                                                add(code.content);
                                            }
                                        };
                                        // The same formatOrdinal value used on tap is the format's
                                        // ordinal here too.
                                        DisplayQRAction displayQRAction = new DisplayQRAction(context, null, QrDogCommons.QRDOG_BARCODE_FORMAT.values()[(int) code.formatOrdinal]);
                                        displayQRAction.perform(data);
                                    }
                                }
                            }
                        });

                        FrameLayout editLayout = contentView.findViewById(R.id.cell_history_right_fl_edit);
                        editLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(context);
                                final EditText input = new EditText(context);
                                input.setHint(hintLabel);
                                input.setText(code.label);
                                input.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
                                builder.setView(input);

                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The typed text is stored as label, which the title
                                        // shows when it is non-empty, and then saved through
                                        // updateLabel; the row is then rebound to show it.
                                        code.label = input.getText().toString();
                                        HistoryProvider.getInstance().updateLabel(code);
                                        notifyItemChanged(viewHolder.getAdapterPosition());
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();

                                // The rename dialog is shown before the menu is dismissed, so the
                                // menu closes once the new dialog is up.
                                if (editLayout.getTag() != null) {
                                    if (editLayout.getTag() instanceof AlertDialog) {
                                        ((AlertDialog)editLayout.getTag()).dismiss();
                                    }
                                }
                            }
                        });

                        FrameLayout favoriteLayout = contentView.findViewById(R.id.cell_history_right_fl_favorite);
                        favoriteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Toggles between starred (1) and not starred (0), saves the new
                                // value, then rebinds this row so the overlay follows.
                                code.starred = (code.starred > 0) ? 0 : 1;
                                HistoryProvider.getInstance().updateStarred(code);
                                notifyItemChanged(viewHolder.getAdapterPosition());

                                if (favoriteLayout.getTag() != null) {
                                    if (favoriteLayout.getTag() instanceof AlertDialog) {
                                        ((AlertDialog)favoriteLayout.getTag()).dismiss();
                                    }
                                }
                            }
                        });

                        FrameLayout deleteLayout = contentView.findViewById(R.id.cell_history_right_fl_delete);
                        deleteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The entry is removed from storage and from the in-memory list,
                                // and the removal is animated at the row's current position.
                                HistoryProvider.getInstance().removeCode(code);
                                items.remove(code);
                                notifyItemRemoved(viewHolder.getAdapterPosition());

                                if (deleteLayout.getTag() != null) {
                                    if (deleteLayout.getTag() instanceof AlertDialog) {
                                        ((AlertDialog)deleteLayout.getTag()).dismiss();
                                    }
                                }
                            }
                        });

                        builder.setView(contentView);

                        // Cancel closes the menu with no change.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // The dialog is created before it is shown so that each action layout can
                        // hold it as its tag and dismiss it from its click handler.
                        Dialog dialog = builder.create();
                        codeLayout.setTag(dialog);
                        editLayout.setTag(dialog);
                        favoriteLayout.setTag(dialog);
                        deleteLayout.setTag(dialog);

                        dialog.show();

                        // Returning true consumes the long press, so the normal click listener
                        // does not also fire.
                        return true;
                    }
                });
            }
        }
    }

}
