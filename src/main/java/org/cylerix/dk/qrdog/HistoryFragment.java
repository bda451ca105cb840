/*
 * Shows the saved codes as a searchable list and lets the user delete or export them. reload
 * fetches codes from HistoryProvider into the codes field, and onQueryTextChange filters that list
 * into the adapter; export and the adapter's removal observer read the same field. The options
 * menu starts one of two action modes: one deletes all, unstarred or selected codes, and the other
 * picks rows to export. exportHistory builds a CSV that is then emailed or uploaded. onCreate may
 * purge old codes first, and setUserVisibleHint ends any open action mode when the fragment is
 * hidden.
 */
package org.cylerix.dk.qrdog;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.HistoryAdapter;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.action.SendByEmailAction;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.QrDogSocial;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

/**
 * The fragment reads its "menu" and "limit" values from getArguments(), so it needs an arguments
 * bundle, as newInstance provides; reload also needs the views that onCreateView builds.
 */
public class HistoryFragment extends BaseFragment implements SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    private ImageView noDataImage;
    private LinearLayoutManager layoutManager;
    private HistoryAdapter adapter;
    private SearchView searchView;
    /**
     * Last list fetched by reload. Search filters it, export reads it when no selection is passed,
     * and the adapter observer trims it after deletions; the adapter may hold this same list or a
     * filtered copy.
     */
    private ArrayList<Code> codes;
    /**
     * Set when the edit action mode is created, so setUserVisibleHint can finish it;
     * selectActionMode plays the same role for the export-selection mode.
     */
    private ActionMode actionMode = null;
    private ActionMode selectActionMode = null;
    /**
     * Passed unchanged to loadCodes. onCreateView reads it from the "limit" argument, with -1 when
     * that argument is absent.
     */
    private int limit = -1;
    /**
     * Holds the "menu" argument, which also decides whether the search, edit and export options
     * menu is shown at all.
     */
    private boolean hasMenu = true;

    public HistoryFragment() {

    }

    /**
     * Writes the CSV and offers it by email or as a file. When selectedCodes is null, the loaded
     * list is used. A filter of 0 keeps every code, 1 keeps only codes with starred 1, and 2
     * keeps only codes with starred 0.
     */
    private void exportHistory(final int filter, final ArrayList<Code> selectedCodes) {
        // The CSV is built once per call and captured by the dialog listener below, so the send
        // action the user picks uses exactly these rows.
        final StringBuilder csv = new StringBuilder();

        // Header row with every cell quoted; the seventh header is the literal "..." while data
        // rows put the label in that column.
        csv.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"...\",\"%s\"\n", activity.getResources().getString(R.string.code_type),
                activity.getResources().getString(R.string.date), activity.getResources().getString(R.string.time), activity.getResources().getString(R.string.unix_time),
                activity.getResources().getString(R.string.scanned_or_generated), activity.getResources().getString(R.string.starred), activity.getResources().getString(R.string.code_data)));

        // The quoted separators are literal, so this gives a four-digit year, month and day joined
        // by hyphens; both formatters use the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd");
        dateFormat.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH':'mm':'ss");
        timeFormat.setTimeZone(TimeZone.getDefault());

        boolean foundData = false;

        // A null selectedCodes falls back to the last loaded list, so menu exports cover
        // everything reload fetched, not only the rows the search shows.
        for (Code code : selectedCodes == null ? this.codes : selectedCodes) {
            // Example: with filter 1, a code whose starred is 0 is skipped. A filter other than 0,
            // 1 or 2 matches nothing and ends in the warning dialog.
            if (filter == 0 || (filter == 1 && code.starred == 1) || (filter == 2 && code.starred == 0)) {
                // updatedAt is read as epoch milliseconds for the date and time cells, and is
                // written raw in the unix time column.
                Date date = new Date(code.updatedAt);
                String label = code.label == null ? "" : code.label;

                // Set on the first kept row, so the send dialog appears only if at least one data
                // row follows the header.
                foundData = true;
                // Backslashes in content are escaped, and quotes in the label and content are doubled
                // as CSV wants. code.content must be non-null here, because replace is called on it
                // without a check.
                csv.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                        QrDogCommons.getTypeLabel(activity, code.format),
                        dateFormat.format(date), timeFormat.format(date), code.updatedAt, code.origin, code.starred, label.replace("\"", "\"\""), code.content.replace("\\", "\\\\").replace("\"", "\"\"")));
            }
        }

        if (foundData) {
            AlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);
            // Item 0 of the send list emails the CSV text; any other item builds a file and
            // uploads it instead.
            builder.setItems(R.array.dialog_history_export_history_send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        SendByEmailAction.sendEmailWithHistory(activity, "", null, "", "", csv.toString());
                    } else {
                        // The name is "history-" followed by the current local date and time to
                        // the second; the extension is added below.
                        String fileNameText = "history-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

                        // UTF-8 byte order mark
                        csv.insert(0, '\uFEFF');

                        // The 204800 threshold counts characters, including the byte order mark.
                        // At or above it, the UTF-8 bytes are gzip-compressed and uploaded under
                        // the .zip name. If compression or that upload throws, the plain CSV is
                        // uploaded instead, and failures of the plain upload are ignored without
                        // any message.
                        if (csv.length() >= 204800) {
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                GZIPOutputStream gzipos = new GZIPOutputStream(baos);

                                gzipos.write(csv.toString().getBytes("UTF-8"));
                                gzipos.flush();
                                // close writes the gzip trailer, which has to happen before
                                // toByteArray reads the buffer, or the archive would be
                                // incomplete.
                                gzipos.close();
                                byte[] bytes = baos.toByteArray();

                                QrDogSocial.uploadBytesToDropbox(activity, fileNameText + ".zip", bytes);
                            } catch (Exception e2) {
                                try {
                                    QrDogSocial.uploadBytesToDropbox(activity, fileNameText + ".csv", csv.toString().getBytes("UTF-8"));
                                } catch (Exception e3) {
                                }
                            }
                        } else {
                            try {
                                QrDogSocial.uploadBytesToDropbox(activity, fileNameText + ".csv", csv.toString().getBytes("UTF-8"));
                            } catch (Exception e3) {
                            }
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            // Shown when no code passed the filter, which includes an empty list or an empty
            // selection.
            AlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_history_record_matching_your_selection_was_found_);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    /**
     * The bundle stays empty, so onCreate and onCreateView fall back to a menu value of true and a
     * limit of -1.
     */
    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called as the query text changes. It filters on lower-cased content, text and label. An
     * empty query restores the full loaded list, and any null field is skipped rather than
     * matched.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        ArrayList<Code> items;

        // Matching is a case-insensitive substring search that lower-cases both sides with the US
        // locale; for example, the query "ABC" matches content "xabcx".
        if (!query.equals("")) {
            items = new ArrayList<>();

            query = query.toLowerCase(Locale.US);

            for (Code code : codes) {
                if ((code.content != null && code.content.toLowerCase(Locale.US).contains(query))
                        || (code.text != null && code.text.toLowerCase(Locale.US).contains(query))
                        || (code.label != null && code.label.toLowerCase(Locale.US).contains(query))) {
                    items.add(code);
                }
            }
        } else {
            // An empty query hands the adapter the codes list itself, not a copy.
            items = codes;
        }

        adapter.setItems(items);

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since the list is already filtered as the text changes; false
        // leaves the submit to SearchView's default handling.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the "menu" argument and turns the options menu on or off with it.
        setHasOptionsMenu(hasMenu = getArguments().getBoolean("menu", true));

        // The purge runs only when the preference is on, once per fragment creation, and before
        // any view or list exists.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_history_purge_old_history", false)) {
            int days = PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_history_purge_old_history_after", 3);
            // The preference value is multiplied by 2419200 seconds, taken in milliseconds, so the
            // default of 3 sets the cutoff 7,257,600,000 ms before now.
            long maxAge = 2419200L * 1000 * days; // 28 days
            long cutoff = new Date().getTime() - maxAge;
            ArrayList<Code> purged = new ArrayList<>();
            ArrayList<Code> allCodes = HistoryProvider.getInstance().getAllCodes();

            for (Code code : allCodes) {
                // A code updated exactly at the cutoff is kept; only strictly older codes are
                // collected.
                if (code.updatedAt < cutoff) {
                    purged.add(code);
                }
            }

            // The provider is called only when something is older than the cutoff, and it receives
            // both the cutoff and the collected codes.
            if (purged.size() > 0) {
                HistoryProvider.getInstance().deleteBefore(cutoff, purged);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_history, menu);
        // The searchable info comes from the activity that BaseActivity.getCurrent returns.
        // searchView stays null until this runs, which is why reload checks it before reading the
        // query.
        SearchManager searchManager = (SearchManager) BaseActivity.getCurrent().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.menu_fragment_history_action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(BaseActivity.getCurrent().getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_history_rv_list);
        noDataImage = (ImageView) rootView.findViewById(R.id.fragment_history_iv_no_data);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter(activity);
        recyclerView.setAdapter(adapter);
        // A code deleted through a row's long-press menu leaves the loaded list too, which search
        // and export read.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // retainAll keeps only the codes that are still in the provider's full list,
                // comparing them with Code's equals.
                codes.retainAll(HistoryProvider.getInstance().getAllCodes());
            }
        });

        // The limit has to be set before reload, because reload passes it to the provider.
        limit = getArguments().getInt("limit", -1);
        reload();

        CreateFragment.recordEvent(rootView.getContext(), "", String.valueOf(System.currentTimeMillis()), 1, false);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_fragment_history_action_edit) {
            // Tapping edit flips the adapter's select mode and then opens the edit action mode;
            // closing that mode turns select mode off again.
            adapter.setSelectMode(!adapter.isSelectMode());

            activity.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.menu_fragment_history_action_mode_action_delete_all) {
                        AlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);
                        ArrayList<String> list = new ArrayList<>();

                        list.add(activity.getResources().getString(R.string.delete_all));
                        list.add(activity.getResources().getString(R.string.delete_unstarred));

                        // The third option is added only while some rows are selected, so index 2
                        // can be chosen only then. Its label carries the count; for example, three
                        // selected rows add "(3)".
                        if (adapter.getSelectedIds().size() > 0) {
                            list.add(activity.getResources().getString(R.string.delete_selected) + "(" + String.valueOf(adapter.getSelectedIds().size()) + ")");
                        }

                        CharSequence[] options = list.toArray(new CharSequence[list.size()]);

                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Index 0 is "delete all", which calls deleteAll. Index 1
                                    // removes every unstarred code.
                                    HistoryProvider.getInstance().deleteAll();
                                } else if (which == 1) {
                                    HistoryProvider.getInstance().deleteByStarred(false);
                                } else {
                                    // Reached only through the third option, and deletes the ids
                                    // currently selected in the adapter.
                                    HistoryProvider.getInstance().deleteByIds(adapter.getSelectedIds());
                                }

                                // This runs after every choice. It ends the mode, clears the field
                                // so setUserVisibleHint does not finish the mode twice, and
                                // reloads the list.
                                mode.finish();
                                actionMode = null;
                                reload();
                            }
                        });

                        builder.show();
                    } else {
                        // Any item other than delete is left unhandled, so false lets the system
                        // process it.
                        return false;
                    }

                    return true;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    activity.getMenuInflater().inflate(R.menu.menu_fragment_history_action_mode_edit, menu);
                    // Kept so the mode can be finished from setUserVisibleHint when the fragment
                    // is hidden.
                    actionMode = mode;

                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    adapter.setSelectMode(false);
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was not changed.
                    return false;
                }
            });

            return true;
        } else if (item.getItemId() == R.id.menu_fragment_history_action_export) {
            AlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);
            builder.setTitle(R.string.export_history);

            builder.setItems(R.array.dialog_history_export_history, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Items 0 to 2 map directly to exportHistory's filter values (all, starred,
                    // unstarred) over the loaded list; any later item lets the user pick rows
                    // first.
                    if (which <= 2) {
                        exportHistory(which, null);
                    } else {
                        activity.startActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                if (item.getItemId() == R.id.menu_fragment_history_action_mode_action_select) {
                                    // Only selected ids found among the adapter's current items
                                    // are exported, in the adapter's order, so rows hidden by an
                                    // active search are left out.
                                    HashSet<Long> ids = adapter.getSelectedIds();
                                    ArrayList<Code> selectedCodes = new ArrayList<>();

                                    for (Code code : adapter.getItems()) {
                                        if (ids.contains(code.id)) {
                                            selectedCodes.add(code);
                                        }
                                    }

                                    // Filter 0 keeps every picked code, and an empty pick shows
                                    // the no-match warning. The mode is then closed, its field
                                    // cleared and the list reloaded.
                                    exportHistory(0, selectedCodes);
                                    mode.finish();
                                    selectActionMode = null;
                                    reload();

                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                activity.getMenuInflater().inflate(R.menu.menu_fragment_history_action_mode_select, menu);
                                // Kept so setUserVisibleHint can finish this mode when the
                                // fragment is hidden.
                                selectActionMode = mode;

                                return true;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                adapter.setSelectMode(false);
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Select mode is flipped each time this mode is prepared, which
                                // happens as the mode starts, so that turns row selection on.
                                adapter.setSelectMode(!adapter.isSelectMode());

                                return false;
                            }
                        });
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.show();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void reload() {
        // The field is replaced, not refilled, so search, export and the removal observer all work
        // on the new list from here on.
        codes = HistoryProvider.getInstance().loadCodes(limit);

        if (codes.size() == 0) {
            noDataImage.setVisibility(View.VISIBLE);
            // The cast requires the layout to give this image an AnimationDrawable; the animation
            // restarts each time the list comes back empty.
            AnimationDrawable aniDrawable = (AnimationDrawable) noDataImage.getDrawable();

            aniDrawable.start();
        } else {
            noDataImage.setVisibility(View.GONE);
        }

        // Shows the loaded codes through the search filter, so an open search is kept.
        onQueryTextChange(searchView == null ? "" : searchView.getQuery().toString());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is hidden, any open mode is finished, which runs its
        // onDestroyActionMode and turns row selection off.
        if (!isVisibleToUser) {
            if (actionMode != null) {
                actionMode.finish();
            }

            if (selectActionMode != null) {
                selectActionMode.finish();
            }
        }
    }
}
