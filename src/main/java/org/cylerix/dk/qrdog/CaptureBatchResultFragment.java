/*
 * Lists several scanned codes in a RecyclerView backed by HistoryAdapter. newInstance stores the
 * list in MemoryStorage and passes only its id in the arguments. onCreateView looks the list up by
 * that id and hands it to the adapter. show builds the fragment, clears the other result fragments
 * first on tablets, and commits the replace into the given container. Unless the app is ad-free,
 * creating the view also asks MainActivity to show an interstitial if one is due.
 */
package org.cylerix.dk.qrdog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.HistoryAdapter;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.MemoryStorage;

public class CaptureBatchResultFragment extends BaseFragment {

	/**
	 * Also used as a lookup tag by BaseFragment.removeResultFragments.
	 */
	public static String TAG = "CaptureBatchResultFragment";
	private RecyclerView recyclerView;
	private HistoryAdapter adapter;
    private LinearLayoutManager layoutManager;

	/**
	 * Starts as an empty list and is replaced by the stored list in onCreateView.
	 */
	private ArrayList<Code> codes = new ArrayList<>();

	public static void show(FragmentActivity activity, ArrayList<Code> codes, int containerId,
			boolean addBackstack, boolean showMainToolbar) {
		if (Defaults.getInstance().isTablet()) {
			removeResultFragments(activity.getSupportFragmentManager());
		}
		
		CaptureBatchResultFragment frag = newInstance(codes);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		ft.replace(containerId, frag, CaptureBatchResultFragment.TAG);
		if (addBackstack) {
			// The back-stack entry is named with CaptureResultFragment's tag, while the fragment
			// itself is tagged with TAG.
			ft.addToBackStack(CaptureResultFragment.fragmentTag);
		}
		
		ft.commitAllowingStateLoss();
		// The main toolbar is shown only when the caller asks for it and the host is a
		// MainActivity.
		if (showMainToolbar && activity instanceof MainActivity) {
        	((MainActivity)activity).showMainToolbar();
        }
	}
	
	public static CaptureBatchResultFragment newInstance(ArrayList<Code> codes) {
		CaptureBatchResultFragment fragment = new CaptureBatchResultFragment();
	    Bundle args = new Bundle();
	    // Only the MemoryStorage id goes into the arguments; the list itself is not parcelled.
	    args.putInt("data", MemoryStorage.getInstance().store(codes));
	    fragment.setArguments(args);
	    
	    return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_capture_result, container, false);
		
		recyclerView = view.findViewById(R.id.fragment_capture_result_rv_list);
		recyclerView.setHasFixedSize(true); //performance improvement
		
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		
		adapter = new HistoryAdapter(activity, true);
		recyclerView.setAdapter(adapter);
		
		// Retrieves the list by the id that newInstance stored.
		codes = (ArrayList<Code>) MemoryStorage.getInstance().retrieve(getArguments().getInt("data"));
		updateAdapter();
		if (!Defaults.isAdFree()) {
			// Goes through MainActivity's static instance rather than this fragment's host
			// activity.
			MainActivity.getInstance().showInterstitialIfDue();
		}
		
		return view;
	}
	
	public void updateAdapter() {
		// Replaces the adapter's items with the current codes list.
		adapter.setItems(codes);
	}
}
