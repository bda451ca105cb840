package org.cylerix.dk.qrdog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.GenericIconNameAdapter;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.QrDogCommons.CODE_TYPES;
import org.cylerix.dk.qrdog.craft.QrDogSafeBrowsingLookup;
import org.cylerix.dk.qrdog.craft.action.ActionFactory;
import org.cylerix.dk.qrdog.craft.action.IAction;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.IconNameData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.IGenericOnComplete;
import org.cylerix.dk.qrdog.shared.MemoryStorage;

/**
 * Populates a list of codes and actions to choose from when a QR-code is scanned.
 * Its fragment tag is defined as a public static String here.
 */
public class CaptureResultFragment extends BaseFragment {

    /** Unique tag for this fragment used for storing fragment transactions by tag. */
    public static String fragmentTag = "CaptureResultFragment";

    private LinearLayoutManager layoutManager;
    private GenericIconNameAdapter adapter;
    private RecyclerView recyclerView;
    private CodeParserResultData savedResult;
    private CodeParserResultData codeParserResult;
    private ArrayList<IAction> actions = new ArrayList<>();
    private boolean addToHistory = true;
    private boolean browserOpened = false;

    /**
     * Remove this and all other result fragments.
     * @param fragmentManager Manager used to find and remove the previous result fragments.
     */
    public static void removeResultFragments(FragmentManager fragmentManager) {
        // A null manager makes this a no-op, so callers may pass activity.getSupportFragmentManager() without checking it.
        if (fragmentManager == null) {
            return;
        }

        // All removals share one transaction and are committed together at the end, so the
        // container never shows a partly cleared state.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each result fragment is looked up by its tag, and a tag with no matching fragment is
        // skipped.
        Fragment fragment = fragmentManager.findFragmentByTag(CaptureResultFragment.fragmentTag);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag("CreateResultFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag("CalendarResultFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag("ContactResultFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag("CreateContactFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        // The transaction is committed even when no fragment was found, in which case it holds no
        // operations.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Show this fragment and add the code to history.
     * @param activity Activity used to get the FragmentManager.
     * @param parsedData Scanned code parser data to populate list with.
     * @param containerId Layout container id.
     * @param addBackstack Add fragment to back stack.
     * @param setMainToolbar Switch the main activity to main toolbar mode.
     */
    public static void show(FragmentActivity activity, CodeParserResultData parsedData, int containerId, boolean addBackstack, boolean setMainToolbar) {
        showResult(activity, parsedData, true, containerId, addBackstack, setMainToolbar);
    }

    /**
     * On tablets remove all result fragments first, then show this one.
     * @param activity Activity used to get the FragmentManager.
     * @param parsedData Scanned code parser data to populate list with.
     * @param addToHistory Add to history flag.
     * @param containerId Layout container id.
     * @param addBackstack Add fragment to back stack.
     * @param setMainToolbar Switch the main activity to main toolbar mode.
     */
    public static void showResult(FragmentActivity activity, CodeParserResultData parsedData, boolean addToHistory, int containerId, boolean addBackstack, boolean setMainToolbar) {
        // On tablets any earlier result fragments are removed before the replace below, so only
        // one result fragment is kept.
        if (Defaults.getInstance().isTablet()) {
            removeResultFragments(activity.getSupportFragmentManager());
        }

        // The fragment is built before the transaction, so the parsed data is already stored in
        // MemoryStorage when it is attached.
        CaptureResultFragment newFragment = CaptureResultFragment.newInstance(parsedData, addToHistory);

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations (
            R.anim.enter, R.anim.exit,
            R.anim.pop_enter, R.anim.pop_exit
        );

        // The fragment is added under its own tag, which is the tag removeResultFragments looks up
        // later.
        fragmentTransaction.replace(containerId, newFragment, CaptureResultFragment.fragmentTag);

        if (addBackstack) {
            // The back stack entry is named with the same tag as the fragment.
            fragmentTransaction.addToBackStack(CaptureResultFragment.fragmentTag);
        }

        fragmentTransaction.commitAllowingStateLoss();

        // The toolbar is switched only when the host is a MainActivity; any other activity ignores
        // setMainToolbar.
        if (setMainToolbar && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.setMainToolbarMode(true);
        }  
    }

    /**
     * @param parsedData Scanned code parser data to populate list with.
     * @param addToHistory Add to history flag.
     * @return A new instance of fragment CaptureResultFragment.
     */
    public static CaptureResultFragment newInstance(CodeParserResultData parsedData, boolean addToHistory) {
        CaptureResultFragment captureResultFragment = new CaptureResultFragment();

        Bundle args = new Bundle();
        // The bundle holds the int key returned by MemoryStorage, which onCreateView reads the
        // object back with, and a copy of the data for when the process was ended meanwhile.
        args.putInt("cprd", MemoryStorage.getInstance().store(parsedData));
        args.putParcelable("data", parsedData);
        args.putBoolean("add", addToHistory);
        captureResultFragment.setArguments(args);

        return captureResultFragment;
    }

    /**
     * Inflate and set layout.
     * @param inflater Layout inflater.
     * @param container Optional (containing) view.
     * @param savedInstanceState Data from previous state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_capture_result, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.fragment_capture_result_rv_list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GenericIconNameAdapter(activity, false, new IconNameData.IIconNameResultCallback() {
            @Override
            public void onIconNameResult(IconNameData result) {
                // Only rows with viewType 2 carry an IAction in iconData; header, text and
                // warning rows do nothing when tapped.
                if (result.viewType == 2 && result.iconData != null && result.iconData instanceof IAction) {
                    ((IAction)result.iconData).perform(result.iconExtra);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        int storageId = getArguments().getInt("cprd");

        // The cast assumes the stored entry is a CodeParserResultData.
        codeParserResult = (CodeParserResultData)MemoryStorage.getInstance().retrieve(storageId);
        if (codeParserResult == null) {
            codeParserResult = getArguments().getParcelable("data");
        }

        // Whether the scanned code should be added to history
        addToHistory = getArguments().getBoolean("add", true);

        // Keep a copy of the original result, or restore from it if one exists
        if (savedResult == null) {
            // The first time the view is built, an unchanged copy of the result is kept; when the
            // view is built again, work starts from a fresh copy of it, so changes from the
            // previous view do not carry over.
            savedResult = CodeParserResultData.copy(codeParserResult);
        } else {
            codeParserResult = CodeParserResultData.copy(savedResult);
        }

        // See if user wants to check URL for threats
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The URL check is on by default. Its callback calls populateList again, so the list is
        // shown once below and rebuilt when the warnings are ready.
        boolean urlCheckEnabled = defaultSharedPref.getBoolean("pref_scanner_url_safety_check", true);
        if(urlCheckEnabled) {
            QrDogSafeBrowsingLookup.buildSafetyWarnings(
                activity,
                codeParserResult,
                new IGenericOnComplete() {
                    @Override
                    public void onComplete(Object data) {
                        populateList();
                    }
                }
            );
        }


        // See if user wants to save code in history
        boolean historyEnabled = defaultSharedPref.getBoolean("pref_history_history", true);
        // addToHistory and the "add" argument are set to false once the code is stored, so
        // building the view again, or the fragment again after a restart, does not add the same
        // code twice.
        if (addToHistory && historyEnabled) {

            // Only the first entry of the history is compared with the new code.
            ArrayList<Code> existingCodes = HistoryProvider.getInstance().getAllCodes();

            // Check if history already contains this code.
            if (existingCodes.size() == 0 ||
                !existingCodes.get(0).content.equals(codeParserResult.urls.get(0)) ||
                existingCodes.get(0).origin != 1) {

                Code code = new Code();
                code.content = codeParserResult.urls.get(0);
                code.format = codeParserResult.texts.get(0);
                code.origin = 0;
                code.text = codeParserResult.rawText;
                code.formatOrdinal = codeParserResult.barcodeFormat.ordinal();
                code.favoriteOrder = 0;
                code.updatedAt = System.currentTimeMillis();

                HistoryProvider.getInstance().addCode(code);
                addToHistory = false;
                getArguments().putBoolean("add", false);
            }
        }

        // The list is filled right away; when the URL check is on it is filled a second time when
        // that check completes.
        populateList();

        if (!Defaults.isAdFree()) {
            MainActivity.getInstance().showInterstitialIfDue();
        }

        return rootView;
    }

    /**
     * Populate list with the result parsed from the scanned code.
     */
    public void populateList() {

        // Get action menu items to show
        actions.clear();

        // The first entry of urls is read with no size check, so urls must hold at least one
        // element.
        String firstUrl = codeParserResult.urls.get(0);
        QrDogCommons.QRDOG_BARCODE_FORMAT barcodeFormat = codeParserResult.barcodeFormat;
        // buttonCount is read here as the number of leading actions shown in the search section;
        // this applies only to plain barcodes.
        int searchActionCount = codeParserResult.buttonCount;
        int firstTextIndex = 0;

        if (codeParserResult.codeType != null) {
            // Apart from LOCATION, the cases from BOOKMARK to ENCRYPTED_TEXT fall through and all
            // end with firstTextIndex = 1. So 1 skips text row 0 below, and 2 skips rows 0 and 1.
            switch (codeParserResult.codeType) {
                case BOOKMARK:
                    firstTextIndex = 1;
                case PHONE_CALL:
                    firstTextIndex = 1;
                case TEXT_MESSAGE:
                    firstTextIndex = 1;
                case WIFI:
                    firstTextIndex = 1;
                case EMAIL:
                    firstTextIndex = 1;
                case TWEET:
                    firstTextIndex = 1;
                case BLACKBERRY_PIN:
                    firstTextIndex = 1;
                case ENCRYPTED_TEXT:
                    firstTextIndex = 1;
                    break;
                case LOCATION:
                    firstTextIndex = 2;
                    break;
            }
        }

        String url = "";

        // url is set only for these three types.
        if(codeParserResult.codeType == CODE_TYPES.ITUNES_PLAY_URL ||
                codeParserResult.codeType == CODE_TYPES.URL ||
                codeParserResult.codeType == CODE_TYPES.BOOKMARK) {

            // Bookmarks keep the URL at index 2, other types at index 0.
            int index = (codeParserResult.codeType == CODE_TYPES.BOOKMARK) ? 2 : 0;
            url = codeParserResult.urls.get(index);

        }

        // Go through possible actions and add as needed
        for (int i = 0; i < codeParserResult.actions.size(); i++) {

            IAction newAction = null;

            // Run action through factory and add
            if(codeParserResult.extras.containsKey(i)) {
                newAction = ActionFactory.createAction(
                    activity,
                    codeParserResult.actions.get(i),
                    codeParserResult.extras.get(i),
                    codeParserResult.codeType,
                    codeParserResult.barcodeFormat,
                    codeParserResult
                );
            } else {
                newAction = ActionFactory.createAction(
                    activity,
                    codeParserResult.actions.get(i),
                    "",
                    codeParserResult.codeType,
                    codeParserResult.barcodeFormat,
                    codeParserResult
                );
            }

            // Actions the factory returns as null are left out, so the indexes in actions can
            // differ from those in codeParserResult.actions.
            if (newAction != null) {
                actions.add(newAction);
            }
        }

        // Create list items
        IconNameData item;
        ArrayList<IconNameData> items = new ArrayList<>();

        // Add parsed text and value pairs
        try {
            // texts and urls are paired by index. When urls is shorter, get throws and the loop
            // stops, and the rows added so far are kept.
            for (int i = firstTextIndex; i < codeParserResult.texts.size(); i++) {
                item = new IconNameData();
                item.viewType = 3;
                item.name = codeParserResult.texts.get(i);
                item.description = codeParserResult.urls.get(i);
                items.add(item);
            }
        } catch(Exception ex) {
            // Ignore entries without a matching value
        }

        // Search section for plain barcodes
        if (codeParserResult.codeType == CODE_TYPES.PLAIN_BARCODE) {
            item = new IconNameData();
            item.viewType = 5;
            item.titleRes = R.string.search;
            items.add(item);

            // If buttonCount is larger than the number of built actions, actions.get throws here.
            for (int i = 0; i < searchActionCount; i++) {
                item = new IconNameData();
                item.viewType = 2;
                item.name = actions.get(i).toString();
                item.iconData = actions.get(i);
                item.iconExtra = codeParserResult.urls;
                items.add(item);
            }

            for (int i = 0; i < codeParserResult.warnings.size(); i++) {
                item = new IconNameData();
                item.viewType = 4;
                item.name = codeParserResult.warnings.get(i);
                items.add(item);
            }
        } else {
            // For all other types, every action goes in the section below.
            searchActionCount = 0;
        }

        // Add header
        item = new IconNameData();
        item.viewType = 5;
        item.titleRes = R.string.actions;
        items.add(item);

        // Add remaining actions
        for (int i = searchActionCount; i < actions.size(); i++) {
            item = new IconNameData();
            item.viewType = 2;
            item.name = actions.get(i).toString();
            item.iconData = actions.get(i);
            item.iconExtra = codeParserResult.urls;
            items.add(item);
        }

        adapter.setItems (items);

        // If scan and go is enabled, open link-like codes in the web view.
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean scanAndGo = defaultSharedPref.getBoolean("pref_scanner_scan_and_go", false);
        // Scan and go is off by default. When on, it opens the link that the internal-browser
        // action opens (bookmarks urls[2], locations urls[1], others urls[0]) for the listed
        // link-like types once, not again when the list is rebuilt.
        if (scanAndGo && !browserOpened &&
            (codeParserResult.codeType == CODE_TYPES.BOOKMARK || codeParserResult.codeType == CODE_TYPES.URL ||
            codeParserResult.codeType == CODE_TYPES.LOCATION || codeParserResult.codeType == CODE_TYPES.YOUTUBE_VIDEO)) {

            Intent intent = new Intent (activity, WebViewActivity.class);
            intent.putExtra("link", codeParserResult.urls.get(codeParserResult.codeType == CODE_TYPES.BOOKMARK ? 2 : codeParserResult.codeType == CODE_TYPES.LOCATION ? 1 : 0));
            activity.startActivity(intent);
            browserOpened = true;
        }
    }
}
