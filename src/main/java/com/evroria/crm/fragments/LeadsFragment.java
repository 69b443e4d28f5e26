/*
 * Runs the rep's lead list: it turns the current mode (own leads or unassigned pool), bucket,
 * priority, sort and search into a paged query, fetches pages through ApiClient and hands the rows
 * to LeadAdapter. Every page request takes a new sequence number and a query key, so a response
 * that lands after the filters changed or the view was destroyed is dropped, and a failed page-1
 * refresh keeps the rows already shown while they still match the active query. Two side requests
 * fetch unfiltered totals that only feed the subtitle. Row taps, long-press menus and swipes lead
 * to calling through CallGuardUi, opening a wa.me chat, claiming a pool lead or posting a
 * follow-up, and a successful claim or follow-up patches the adapter and counters in place. Every
 * filter change follows the same order: update state, sync the chips, scroll to top, then reload
 * page 1.
 */
package com.evroria.crm.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.evroria.crm.LeadDetailActivity;
import com.evroria.crm.R;
import com.evroria.crm.adapters.LeadAdapter;
import com.evroria.crm.data.ApiClient;
import com.evroria.crm.data.LocalDB;
import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.services.CallTrackingService;
import com.evroria.crm.utils.CallGuardUi;
import com.evroria.crm.utils.PermissionUtils;
import com.evroria.crm.utils.PipelineOutcomes;
import com.evroria.crm.utils.PipelineRules;
import com.evroria.crm.utils.PipelineStore;
import com.evroria.crm.utils.SimUtils;
import com.evroria.crm.utils.WhatsAppLog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Leads – the rep's working list.
 *
 * Modes: "My leads" and "Pool" (unassigned leads that can be claimed).
 * Buckets narrow the feed server-side (not_called / active /
 * followup / closed); priority chips (hot / warm / cold), six sort
 * keys, debounced search, infinite scroll, a labelled empty state with one
 * action, WhatsApp on the row, and the customers shortcut.
 */
public class LeadsFragment extends Fragment {

    private static final String TAG = "LeadsFragment";

    /**
     * Sent as perPage on every page request; it is also the step the scroll listener pages by.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * The next page is requested once the last visible position comes within this many items of
     * the adapter's item count. For example, with 20 items loaded the fetch fires when position 15
     * becomes visible.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;
    /**
     * Quiet time after the last keystroke before the search term is committed and the feed
     * reloads.
     */
    private static final int SEARCH_DELAY_MS = 400;
    /**
     * refreshIfIdle skips its silent refresh if the last successful load was less than this many
     * milliseconds ago, so flipping between tabs does not refetch every time.
     */
    private static final long REFRESH_THROTTLE_MS = 15_000L;

    /**
     * Item ids for the long-press row menu; they only need to be distinct from each other within
     * that popup.
     */
    private static final int MENU_CALL = 1;
    private static final int MENU_WHATSAPP = 2;
    private static final int MENU_SCHEDULE = 3;
    private static final int MENU_VIEW = 4;
    private static final int MENU_CLAIM = 5;

    /**
     * Request code passed when the call or phone-state permission is missing. makeCall then
     * returns without dialing, so the rep has to start the call again after granting.
     */
    private static final int PERMISSION_REQUEST_CALL = 100;

    // Bucket tokens sent as the bucket query parameter.
    private static final String BUCKET_ALL = "";
    /**
     * Tokens sent as the bucket parameter. BUCKET_ALL is empty, which means no bucket parameter at
     * all, and chipForBucket maps it to chipAll.
     */
    private static final String BUCKET_NOT_CALLED = "not_called";
    private static final String BUCKET_ACTIVE = "active";
    private static final String BUCKET_FOLLOWUP = "followup";
    private static final String BUCKET_CLOSED = "closed";

    // Sort tokens in UI order; labels indexed parallel.
    private static final String[] SORT_KEYS = {"newest", "oldest", "name", "last_called", "most_called", "priority"};
    /**
     * Index-parallel to SORT_KEYS: the popup item at index i shows SORT_LABELS[i] and selects
     * SORT_KEYS[i].
     */
    private static final String[] SORT_LABELS = {"Newest", "Oldest", "Name", "Last called", "Most called", "Priority"};
    /**
     * Equals SORT_KEYS[0], which updateSortLabel treats as the default and shows as plain "Sort".
     */
    private static final String SORT_DEFAULT = "newest";
    /**
     * Popup item ids are SORT_MENU_BASE plus the index, so id 103 maps back to SORT_KEYS[3],
     * "last_called"; any id outside 0..5 after subtracting is not handled.
     */
    private static final int SORT_MENU_BASE = 100;

    /** Empty-state action modes. */
    private static final int EMPTY_ACTION_NONE = 0;
    /**
     * Chosen by showEmptyStateIfNeeded together with the button text, and read by the empty-state
     * button's click listener.
     */
    private static final int EMPTY_ACTION_CLEAR = 1;
    private static final int EMPTY_ACTION_POOL = 2;

    /**
     * Set before showing this fragment to open the converted-customers view.
     * Consumed once.
     */
    public static boolean OPEN_CUSTOMERS = false;

    // --- State ---
    private boolean isPoolMode = false;
    /**
     * Every filter field here is read by both buildEndpoint and queryKey, so each change has to be
     * followed by reload for the request and the shown list to agree.
     */
    private String currentBucket = BUCKET_ALL;
    private String currentPriority = "";        // "" | hot | warm | cold
    /**
     * Only ever assigned from SORT_KEYS, so it is always a valid sort token.
     */
    private String currentSort = SORT_DEFAULT;
    /**
     * The trimmed search term committed by the debounce, which can lag behind what is currently
     * typed in searchInput.
     */
    private String currentSearch = "";
    /** Exact status filter from the customers shortcut ("converted"); otherwise "". */
    private String statusFilter = "";
    /**
     * Last page that loaded successfully; it only advances in onSuccess, so a failed load-more
     * asks for the same next page again.
     */
    private int currentPage = 1;
    /**
     * Cleared after the last page, after an empty page, or after a page-1 error; reload sets it
     * back to true.
     */
    private boolean hasMore = true;
    /**
     * Set by loadPage and cleared by finishLoading for the current request only. loadMore and
     * refreshIfIdle check it, and the claim and follow-up callbacks check it before hiding the
     * shared progress bar.
     */
    private boolean isLoading = false;
    /**
     * Stays false until the first page loads successfully; refreshIfIdle does no silent refreshes
     * before that, and handleLoadError clears the list on any failure before it.
     */
    private boolean hasLoadedOnce = false;
    /**
     * Set by a page-1 failure and cleared by the next success; refreshIfIdle retries straight away
     * while it is set.
     */
    private boolean lastLoadFailed = false;
    /** Monotonic id of the newest page request; stale async completions are dropped. */
    private int loadSequence = 0;
    /** Query key of the feed currently rendered (survives a transient page-1 error). */
    private String shownQueryKey = "";
    /**
     * Wall-clock time of the last successful page load, compared against REFRESH_THROTTLE_MS.
     */
    private long lastSuccessAt = 0;
    private int emptyActionMode = EMPTY_ACTION_NONE;

    // Pagination totals (unfiltered My-leads totals drive the header copy).
    private int totalAll = -1;
    /**
     * -1 means unknown; updateSubtitle shows neutral copy for -1 rather than claiming zero leads.
     */
    private int totalNotCalled = -1;
    /**
     * Unfiltered pool size taken from page-1 pool loads; a successful claim decrements it while it
     * is above zero.
     */
    private int poolTotal = -1;

    // --- UI ---
    private View rootView;
    /**
     * findViewById returns null for ids missing from the layout, which is why nearly every use of
     * these views is null-checked.
     */
    private TextView subtitle;
    private EditText searchInput;
    private View btnClearSearch;
    private TextView segMyLeads;
    private TextView segPool;
    private Chip chipAll;
    private Chip chipNotCalled;
    private Chip chipActive;
    private Chip chipFollowup;
    private Chip chipClosed;
    private Chip chipHot;
    private Chip chipWarm;
    private Chip chipCold;
    private MaterialButton btnSort;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private TextView emptyTitle;
    private TextView emptySubtitle;
    private MaterialButton btnEmptyAction;

    /**
     * Created in setupRecyclerView even when the list view is missing, so later code calls it
     * without a null check.
     */
    private LeadAdapter adapter;
    /**
     * Both are shared instances fetched in onViewCreated; prefs supplies the process id appended
     * to every list and count query.
     */
    private ApiClient apiClient;
    private PrefsManager prefs;

    /**
     * Posts to the main looper so the debounced search runs on the UI thread and can touch views;
     * onDestroyView clears its queue.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently scheduled search; it is kept so the IME search action and the clear button
     * can cancel it and run it at once.
     */
    private Runnable debounceRunnable;

    /**
     * Local-time string written into the row patch after a follow-up is saved; the request body
     * itself uses PipelineRules.iso instead.
     */
    private final SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Used only in the confirmation snackbar: short weekday, day, short month and 12-hour time
     * with AM/PM.
     */
    private final SimpleDateFormat prettyFormat = new SimpleDateFormat("EEE d MMM, h:mm a", Locale.US);

    /* ------------------------------------------------------------------ */
    /*  Lifecycle                                                         */
    /* ------------------------------------------------------------------ */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_leads, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters here: views are looked up first, then the setup methods wire listeners,
        // then the customers shortcut is applied before the first reload so that request already
        // carries its filters.
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // Both helpers are fetched with the fragment's context and reused by every request and
        // preference lookup in this class.
        apiClient = ApiClient.getInstance(requireContext());
        prefs = PrefsManager.getInstance(requireContext());

        // Views.
        subtitle = view.findViewById(R.id.leads_subtitle);
        searchInput = view.findViewById(R.id.search_input);
        btnClearSearch = view.findViewById(R.id.btn_clear_search);
        segMyLeads = view.findViewById(R.id.seg_my_leads);
        segPool = view.findViewById(R.id.seg_pool);
        chipAll = view.findViewById(R.id.chip_all);
        chipNotCalled = view.findViewById(R.id.chip_not_called);
        chipActive = view.findViewById(R.id.chip_active);
        chipFollowup = view.findViewById(R.id.chip_followup);
        chipClosed = view.findViewById(R.id.chip_closed);
        chipHot = view.findViewById(R.id.chip_hot);
        chipWarm = view.findViewById(R.id.chip_warm);
        chipCold = view.findViewById(R.id.chip_cold);
        btnSort = view.findViewById(R.id.btn_sort);
        loadingBar = view.findViewById(R.id.loading_bar);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.leads_list);
        emptyState = view.findViewById(R.id.empty_state);
        emptyTitle = view.findViewById(R.id.empty_title);
        emptySubtitle = view.findViewById(R.id.empty_subtitle);
        btnEmptyAction = view.findViewById(R.id.btn_empty_action);

        // setupRecyclerView must run before applyCustomersShortcutIfRequested, which calls
        // adapter.setPoolMode, and before any reload, which writes into the adapter.
        setupRecyclerView();
        setupSwipeActions();
        setupSearch();
        setupSegments();
        setupBucketChips();
        setupPriorityChips();
        setupSort();
        setupEmptyAction();

        // Pulling down runs refreshAll (page 1 plus the counts); finishLoading stops the spinner
        // when the page request completes.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
            swipeRefresh.setOnRefreshListener(this::refreshAll);
        }

        // Consuming the flag here means the refreshIfIdle call from onResume sees it already
        // cleared and does not apply it a second time.
        applyCustomersShortcutIfRequested();
        updateSegmentUi();
        updateSortLabel();
        updateSubtitle();
        // Initial population does not depend on onResume/onHiddenChanged.
        reload();
        // In pool mode this returns at once, since the totals only feed the My-leads subtitle.
        loadCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment does nothing here; when it is shown again onHiddenChanged does the
        // refresh.
        if (!isAdded() || isHidden()) return;
        refreshIfIdle();
        // Pairs with WhatsAppLog.remember in openWhatsApp: coming back from the chat resumes this
        // fragment and hands WhatsAppLog the context and client with a null third argument.
        WhatsAppLog.offerIfPending(requireContext(), apiClient, null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers tab switches that show or hide the fragment without a resume.
        if (!hidden && isAdded()) refreshIfIdle();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending debounced search so it cannot reload against a destroyed view.
        debounceHandler.removeCallbacksAndMessages(null);
        debounceRunnable = null;
        // Any in-flight request must not touch recycled views.
        loadSequence++;
        // With rootView gone, showSnack falls back to a Toast.
        rootView = null;
    }

    /**
     * Re-sync with the server when the rep returns to this tab: consume a
     * one-shot customers shortcut, retry after a previous load error, and
     * refresh a stale feed (>15 s since the last successful load) when the
     * list is at the top. Skipped while a load is running.
     */
    private void refreshIfIdle() {
        // The forced path ignores isLoading: reload takes a new sequence number, so the older
        // in-flight response is dropped when it arrives.
        boolean forced = applyCustomersShortcutIfRequested();
        if (forced) {
            updateSegmentUi();
            scrollToTop();
            refreshAll();
            return;
        }
        // A running load will update lastSuccessAt or lastLoadFailed itself, so there is nothing
        // to decide yet.
        if (isLoading) return;
        // Retry after a failed load.
        if (lastLoadFailed) {
            refreshAll();
            return;
        }
        if (!hasLoadedOnce) return;
        // For example, a success 10 s ago skips the refresh, while one 20 s ago goes on to the
        // scroll check.
        if (System.currentTimeMillis() - lastSuccessAt < REFRESH_THROTTLE_MS) return;
        // Only refresh silently when the list is scrolled to the top.
        boolean atTop = recyclerView == null
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                || ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition() <= 0;
        // findFirstVisibleItemPosition returns -1 on an empty list, so an empty list also counts
        // as at the top; a rep scrolled into the list is left alone.
        if (atTop) refreshAll();
    }

    /**
     * Consume the one-shot customers handoff: My leads, closed bucket,
     * status=converted, with priority and search cleared.
     */
    private boolean applyCustomersShortcutIfRequested() {
        // The flag is reset before anything else so repeated resumes cannot reapply the shortcut.
        if (!OPEN_CUSTOMERS) return false;
        OPEN_CUSTOMERS = false;
        isPoolMode = false;
        if (adapter != null) adapter.setPoolMode(false);
        // Closed bucket plus status=converted is the customers view; headerTitle shows "Customers"
        // because statusFilter is set.
        currentBucket = BUCKET_CLOSED;
        statusFilter = "converted";
        currentPriority = "";
        currentSearch = "";
        // Clearing the text schedules a debounced search, but its runnable finds "" already equal
        // to currentSearch and returns, so it adds no second reload.
        if (searchInput != null && searchInput.getText().length() > 0) {
            searchInput.setText("");
        }
        // Syncs chips only; the caller decides when to reload.
        syncBucketChips();
        syncPriorityChips();
        return true;
    }

    /* ------------------------------------------------------------------ */
    /*  Setup                                                             */
    /* ------------------------------------------------------------------ */

    private void setupRecyclerView() {
        // Row callbacks go straight to this fragment's action methods, so the list, the long-press
        // menu and the swipes share one code path per action.
        adapter = new LeadAdapter(requireContext());
        adapter.setOnLeadClickListener(this::openLead);
        adapter.setOnLeadLongClickListener(this::showRowMenu);
        adapter.setOnCallClickListener(this::callLead);
        adapter.setOnWhatsAppClickListener(this::openWhatsApp);
        adapter.setOnClaimClickListener(this::claimLead);

        // The adapter and its listeners stay configured even when there is no list view.
        if (recyclerView == null) return;
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls (dy > 0) can reach the end of the list; upward or zero
                // deltas are ignored.
                if (dy <= 0) return;
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) return;
                int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                int count = lm.getItemCount();
                // isLoading and hasMore stop repeated triggers while a page is in flight or after
                // the last page; count > 0 keeps an empty list from paging.
                if (!isLoading && hasMore && count > 0
                        && last >= count - LOAD_MORE_THRESHOLD) {
                    loadMore();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                // Starting a drag dismisses the search keyboard so more rows are visible.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });
    }

    private void setupSearch() {
        if (searchInput == null) return;

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means "abc " and "abc" count as the same search and do not reload
                // twice.
                String text = s == null ? "" : s.toString().trim();
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                }
                // Debounce; fire even when empty so clearing restores the feed.
                if (debounceRunnable != null) {
                    debounceHandler.removeCallbacks(debounceRunnable);
                }
                // Captures this keystroke's text; only the runnable still pending after
                // SEARCH_DELAY_MS of quiet actually runs.
                final String query = text;
                debounceRunnable = () -> {
                    if (!isAdded()) return;
                    // Skips a reload when the text ends up unchanged, for example after a letter
                    // is typed and deleted within the delay.
                    if (query.equals(currentSearch)) return;
                    currentSearch = query;
                    scrollToTop();
                    reload();
                };
                debounceHandler.postDelayed(debounceRunnable, SEARCH_DELAY_MS);
            }
        });

        // The keyboard's search key commits the pending term at once instead of waiting for the
        // delay.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (debounceRunnable != null) {
                    debounceHandler.removeCallbacks(debounceRunnable);
                    // Running the same runnable a second time is harmless, because its query then
                    // equals currentSearch.
                    debounceRunnable.run();
                }
                hideKeyboard();
                return true;
            }
            return false;
        });

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                // setText must come first: it fires afterTextChanged, which replaces
                // debounceRunnable with an empty-query runnable that the next lines cancel and run
                // at once.
                searchInput.setText("");
                // Immediate reset instead of waiting for the debounce delay.
                if (debounceRunnable != null) {
                    debounceHandler.removeCallbacks(debounceRunnable);
                    debounceRunnable.run();
                }
            });
        }
    }

    private void setupSegments() {
        // Each segment asks for its mode; switchMode ignores a tap on the segment that is already
        // active.
        if (segMyLeads != null) segMyLeads.setOnClickListener(v -> switchMode(false));
        if (segPool != null) segPool.setOnClickListener(v -> switchMode(true));
    }

    private void switchMode(boolean pool) {
        // Switching to the current mode would only refetch the same feed, so it returns early.
        if (isPoolMode == pool) return;
        isPoolMode = pool;
        // A mode switch drops the exact-status narrowing.
        statusFilter = "";
        updateSegmentUi();
        // The adapter's pool flag also drives getSwipeDirs, which turns swipes off for pool rows.
        adapter.setPoolMode(pool);
        hideKeyboard();
        scrollToTop();
        updateSubtitle();
        // Bucket, priority, search and sort carry across modes and are sent with the pool query as
        // well.
        reload();
        // Counts feed only the My-leads subtitle, so they are refreshed only when entering that
        // mode.
        if (!pool) loadCounts();
    }

    private void updateSegmentUi() {
        if (segMyLeads == null || segPool == null || getContext() == null) return;
        int on = ContextCompat.getColor(requireContext(), R.color.text_primary);
        int off = ContextCompat.getColor(requireContext(), R.color.text_secondary);
        // Resource 0 clears the background, leaving only the active segment drawn with
        // bg_segment_on.
        segMyLeads.setBackgroundResource(isPoolMode ? 0 : R.drawable.bg_segment_on);
        segMyLeads.setTextColor(isPoolMode ? off : on);
        segPool.setBackgroundResource(isPoolMode ? R.drawable.bg_segment_on : 0);
        segPool.setTextColor(isPoolMode ? on : off);
    }

    private void setupBucketChips() {
        // One listener serves all five bucket chips and picks the bucket from the tapped view's
        // id; any other id falls back to All.
        View.OnClickListener listener = v -> {
            int viewId = v.getId();
            String next;
            if (viewId == R.id.chip_not_called) next = BUCKET_NOT_CALLED;
            else if (viewId == R.id.chip_active) next = BUCKET_ACTIVE;
            else if (viewId == R.id.chip_followup) next = BUCKET_FOLLOWUP;
            else if (viewId == R.id.chip_closed) next = BUCKET_CLOSED;
            else next = BUCKET_ALL;

            // Example: the customers shortcut leaves bucket=closed with status=converted; tapping
            // Closed keeps the same bucket, but the dropped status still counts as a change and
            // triggers a reload.
            String previous = currentBucket;
            // Clearing a narrowing shortcut (status=converted) is a real
            // change even when the bucket token stays the same.
            boolean hadStatusNarrowing = !statusFilter.isEmpty();
            currentBucket = next;
            statusFilter = "";
            // Re-checks the chip for currentBucket even if the tap just unchecked it, so exactly
            // one bucket chip stays selected.
            syncBucketChips();
            if (hadStatusNarrowing || !next.equals(previous)) {
                hideKeyboard();
                scrollToTop();
                reload();
            }
        };
        Chip[] chips = {chipAll, chipNotCalled, chipActive, chipFollowup, chipClosed};
        for (Chip chip : chips) {
            if (chip != null) chip.setOnClickListener(listener);
        }
    }

    /**
     * String switch on currentBucket, which is never null; "" and any unknown token select
     * chipAll.
     */
    private Chip chipForBucket(String bucket) {
        switch (bucket) {
            case BUCKET_NOT_CALLED: return chipNotCalled;
            case BUCKET_ACTIVE: return chipActive;
            case BUCKET_FOLLOWUP: return chipFollowup;
            case BUCKET_CLOSED: return chipClosed;
            default: return chipAll;
        }
    }

    /**
     * setChecked is called only where the state differs. A null target unchecks the whole group,
     * which is how "no priority" is shown.
     */
    private static void syncChipGroup(@Nullable Chip target, Chip... all) {
        if (target != null && !target.isChecked()) target.setChecked(true);
        for (Chip chip : all) {
            if (chip != null && chip != target && chip.isChecked()) chip.setChecked(false);
        }
    }

    private void syncBucketChips() {
        // Keeps the five bucket chips showing currentBucket whatever the chips did on their own.
        syncChipGroup(chipForBucket(currentBucket), chipAll, chipNotCalled, chipActive,
                chipFollowup, chipClosed);
    }

    private void setupPriorityChips() {
        // Tapping the active priority clears it (unlike the bucket group).
        View.OnClickListener listener = v -> {
            // v is checked as a Chip because the tapped chip's checked state after the tap decides
            // between selecting and clearing.
            if (!(v instanceof Chip)) return;
            Chip tapped = (Chip) v;
            int id = tapped.getId();
            String value;
            if (id == R.id.chip_hot) value = "hot";
            else if (id == R.id.chip_warm) value = "warm";
            else value = "cold";
            // Example: with hot active, tapping hot unchecks it, so next is "" and the filter
            // clears; tapping warm instead yields "warm", and syncPriorityChips unchecks hot.
            String next = tapped.isChecked() ? value : "";
            if (next.equals(currentPriority)) return;
            currentPriority = next;
            syncPriorityChips();
            hideKeyboard();
            scrollToTop();
            reload();
        };
        Chip[] chips = {chipHot, chipWarm, chipCold};
        for (Chip chip : chips) {
            if (chip != null) chip.setOnClickListener(listener);
        }
    }

    private void syncPriorityChips() {
        // Null when no priority is set, so syncChipGroup unchecks all three chips.
        Chip target = null;
        switch (currentPriority) {
            case "hot": target = chipHot; break;
            case "warm": target = chipWarm; break;
            case "cold": target = chipCold; break;
            default: break;
        }
        syncChipGroup(target, chipHot, chipWarm, chipCold);
    }

    private void setupSort() {
        if (btnSort == null) return;
        // The popup is rebuilt on every tap so its check mark always reflects currentSort.
        btnSort.setOnClickListener(anchor -> {
            if (!isAdded()) return;
            PopupMenu popup = new PopupMenu(requireContext(), anchor);
            for (int i = 0; i < SORT_KEYS.length; i++) {
                android.view.MenuItem item =
                        popup.getMenu().add(0, SORT_MENU_BASE + i, i, SORT_LABELS[i]);
                item.setCheckable(true);
                item.setChecked(SORT_KEYS[i].equals(currentSort));
            }
            // Makes the group single-choice, so only the current sort shows as checked.
            popup.getMenu().setGroupCheckable(0, true, true);
            popup.setOnMenuItemClickListener(clicked -> {
                int idx = clicked.getItemId() - SORT_MENU_BASE;
                if (idx >= 0 && idx < SORT_KEYS.length) {
                    // Picking the current sort consumes the click without reloading.
                    if (SORT_KEYS[idx].equals(currentSort)) return true;
                    currentSort = SORT_KEYS[idx];
                    updateSortLabel();
                    scrollToTop();
                    reload();
                    return true;
                }
                return false;
            });
            popup.show();
        });
    }

    private void updateSortLabel() {
        if (btnSort == null || getContext() == null) return;
        int idx = indexOfSort(currentSort);
        // Index 0 (also returned for unknown keys) shows plain "Sort" in the secondary color;
        // otherwise, e.g. "Sort · Last called" in the primary color.
        boolean isDefault = idx <= 0;
        btnSort.setText(isDefault ? "Sort" : "Sort · " + SORT_LABELS[idx]);
        btnSort.setTextColor(ContextCompat.getColor(requireContext(),
                isDefault ? R.color.text_secondary : R.color.primary));
    }

    private static int indexOfSort(String key) {
        for (int i = 0; i < SORT_KEYS.length; i++) {
            if (SORT_KEYS[i].equals(key)) return i;
        }
        // Unknown keys fall back to index 0, which is the default sort.
        return 0;
    }

    private void setupEmptyAction() {
        if (btnEmptyAction == null) return;
        // In EMPTY_ACTION_NONE the button is hidden by showEmptyStateIfNeeded, and a click would
        // do nothing anyway.
        btnEmptyAction.setOnClickListener(v -> {
            if (emptyActionMode == EMPTY_ACTION_CLEAR) {
                clearFilters();
            } else if (emptyActionMode == EMPTY_ACTION_POOL) {
                switchMode(true);
            }
        });
    }

    private boolean filtersActive() {
        // Mode and sort are not filters here, so an empty list with only a non-default sort gets
        // the "no leads" copy rather than "Clear filters".
        return !currentBucket.isEmpty() || !currentPriority.isEmpty()
                || !currentSearch.isEmpty() || !statusFilter.isEmpty();
    }

    private void clearFilters() {
        // Sort is left as it is; only the narrowing filters are reset.
        currentBucket = BUCKET_ALL;
        currentPriority = "";
        statusFilter = "";
        currentSearch = "";
        syncBucketChips();
        syncPriorityChips();
        if (searchInput != null && searchInput.getText().length() > 0) {
            searchInput.setText("");
            // setText just scheduled a debounced search; it is cancelled because reload below
            // already covers the cleared term.
            if (debounceRunnable != null) debounceHandler.removeCallbacks(debounceRunnable);
            if (btnClearSearch != null) btnClearSearch.setVisibility(View.GONE);
        }
        hideKeyboard();
        scrollToTop();
        reload();
    }

    /* ------------------------------------------------------------------ */
    /*  Data loading                                                      */
    /* ------------------------------------------------------------------ */

    private String buildEndpoint(int page) {
        StringBuilder sb = new StringBuilder();
        // Example: My leads, page 2, search "blue door", bucket active gives
        // /mobile/leads?page=2&perPage=20&search=blue+door&bucket=active&sort=newest, since
        // URLEncoder turns spaces into "+".
        sb.append(isPoolMode ? "/mobile/pool-leads" : "/mobile/leads");
        sb.append("?page=").append(page)
                .append("&perPage=").append(PAGE_SIZE);

        if (!currentSearch.isEmpty()) {
            try {
                sb.append("&search=").append(URLEncoder.encode(currentSearch, "UTF-8"));
            } catch (Exception e) {
                // Used only if encoding throws; it escapes spaces and nothing else.
                sb.append("&search=").append(currentSearch.replace(" ", "%20"));
            }
        }
        if (!statusFilter.isEmpty()) {
            sb.append("&status=").append(statusFilter);
        }
        if (!currentBucket.isEmpty()) {
            sb.append("&bucket=").append(currentBucket);
        }
        if (!currentPriority.isEmpty()) {
            sb.append("&priority=").append(currentPriority);
        }
        // Sort is always sent, including the default "newest".
        sb.append("&sort=").append(currentSort);

        // The process id scopes the query when one is stored in prefs; an empty or null id leaves
        // the parameter out.
        String processId = prefs != null ? prefs.getProcessId() : "";
        if (processId != null && !processId.isEmpty()) {
            sb.append("&process_id=").append(processId);
        }
        return sb.toString();
    }

    /** Identity of the active feed; a page-1 result only replaces the list when unchanged. */
    private String queryKey() {
        // Page and process id are not part of the key. Example: the customers view is
        // "mine|closed||newest|converted|".
        return (isPoolMode ? "pool" : "mine") + "|" + currentBucket + "|" + currentPriority
                + "|" + currentSort + "|" + statusFilter + "|" + currentSearch;
    }

    private void reload() {
        // Resetting hasMore lets paging resume after a last page or an error. reload does not wait
        // for a running load; the newer sequence number supersedes it.
        currentPage = 1;
        hasMore = true;
        loadPage(1);
    }

    private void loadMore() {
        // Second guard besides the scroll listener, because loadMore is also reachable while state
        // changes.
        if (isLoading || !hasMore) return;
        loadPage(currentPage + 1);
    }

    private void refreshAll() {
        // Counts are requested next to page 1 so the subtitle totals refresh together with the
        // list.
        reload();
        loadCounts();
    }

    private void loadPage(final int page) {
        // Requests are only started while the fragment is attached, because the callbacks need its
        // context and views.
        if (!isAdded()) return;

        // Each request takes the next sequence number; both callbacks compare it with loadSequence
        // and ignore themselves once a newer request or onDestroyView has bumped it.
        final int seq = ++loadSequence;
        // Mode, filter state and key are captured now so the response is judged against the query
        // that was actually sent, not the state when it arrives.
        final boolean pool = isPoolMode;
        final boolean filtered = filtersActive();
        final String requestKey = queryKey();

        isLoading = true;
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        // While a reload starts from the empty state, the empty-state button is disabled so it
        // cannot start a competing filter change; finishLoading enables it again.
        if (page == 1 && emptyState != null && emptyState.getVisibility() == View.VISIBLE
                && btnEmptyAction != null) {
            btnEmptyAction.setEnabled(false); // disabled until the load finishes
        }

        apiClient.get(buildEndpoint(page), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Drop stale completions (mode/filter switched mid-flight) and
                // anything arriving after the view went away.
                if (!isAdded() || seq != loadSequence) return;
                // Called only after the staleness check, so a dropped response never hides the
                // spinner of the newer request.
                finishLoading();

                if (response == null || !response.optBoolean("success", false)) {
                    String apiMessage = "";
                    if (response != null) {
                        // Server text is preferred, with "message" first and "error" second; the
                        // generic text is used only if both are empty.
                        apiMessage = response.optString("message",
                                response.optString("error", ""));
                    }
                    handleLoadError(page, apiMessage.isEmpty()
                            ? "Could not load leads" : apiMessage);
                    return;
                }

                List<JSONObject> leads = new ArrayList<>();
                int total = -1;
                int lastPage = 1;

                // Two response shapes are accepted: {"data":{"data":[...],"pagination":{...}}} and
                // a flat {"data":[...]}.
                org.json.JSONObject dataObj = response.optJSONObject("data");
                org.json.JSONArray arr;
                if (dataObj != null) {
                    arr = dataObj.optJSONArray("data");
                    JSONObject pagination = dataObj.optJSONObject("pagination");
                    if (pagination != null) {
                        total = pagination.optInt("total", -1);
                        // Without pagination lastPage stays 1, so a flat response never loads more
                        // than page 1.
                        lastPage = pagination.optInt("totalPages", 1);
                    } else if (dataObj.has("total")) {
                        total = dataObj.optInt("total", -1);
                    }
                } else {
                    arr = response.optJSONArray("data");
                }
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped rather than failing
                        // the page.
                        if (o != null) leads.add(o);
                    }
                }

                hasLoadedOnce = true;
                lastLoadFailed = false;
                lastSuccessAt = System.currentTimeMillis();
                currentPage = page;
                // Example: page 2 of totalPages 5 with 20 rows keeps paging, page 5 stops, and an
                // empty page stops even if the server reports more pages.
                hasMore = page < lastPage && !leads.isEmpty();

                if (page == 1) {
                    adapter.setLeads(leads);
                    // Records which query the visible rows belong to; handleLoadError compares
                    // against it.
                    shownQueryKey = requestKey;
                } else {
                    adapter.appendLeads(leads);
                }

                // Without a server total, the header shows the number of rows loaded so far.
                int shownTotal = total >= 0 ? total : adapter.getLeadCount();
                adapter.setHeader(headerTitle(), shownTotal);
                // Only unfiltered page-1 loads update the stored totals. The pool total may come
                // from the row count, but the My-leads total is only taken from a real server
                // total.
                if (pool && !filtered && page == 1) {
                    poolTotal = shownTotal;
                } else if (!pool && !filtered && page == 1 && total >= 0) {
                    totalAll = total;
                }
                updateSubtitle();
                // Uses the adapter's whole contents, so a later empty page does not switch to the
                // empty state.
                showEmptyStateIfNeeded(adapter.isEmpty(), false);

                // Only the rep's own leads are cached; pool rows are not.
                if (!pool) cacheLeads(leads);
            }

            @Override
            public void onError(String error) {
                // Same staleness rule as onSuccess: a late failure of an old request must not show
                // an error over newer results.
                if (!isAdded() || seq != loadSequence) return;
                finishLoading();
                Log.e(TAG, "Error loading leads: " + error);
                handleLoadError(page, error != null && !error.isEmpty()
                        ? error : "Could not load leads");
            }
        });
    }

    private void handleLoadError(int page, String message) {
        if (page == 1) {
            lastLoadFailed = true;
            // Stops the scroll listener from paging a failed feed until the next reload.
            hasMore = false;
            // A failed refresh must not wipe the feed the rep is currently
            // looking at — keep it and show a message instead (refreshIfIdle
            // retries it on resume). Only replace the list when nothing valid
            // is showing or the shown feed left the active query identity.
            if (!hasLoadedOnce || adapter.isEmpty()
                    || !queryKey().equals(shownQueryKey)) {
                // Example: the rep moves from All to Active and that page 1 fails; shownQueryKey
                // still holds the All key, so the rows are cleared and the error state shown
                // instead of leaving All rows under the Active chip.
                adapter.setLeads(new ArrayList<>());
                adapter.setHeader(null, 0);
                showEmptyStateIfNeeded(true, true);
            }
        }
        // Load-more failures show a message and keep the existing list.
        showSnack(message);
    }

    private void finishLoading() {
        // Also enables the empty-state button that loadPage disabled.
        isLoading = false;
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        if (btnEmptyAction != null) btnEmptyAction.setEnabled(true);
    }

    /** Pull a total out of a paginated response (supports pagination block or flat data). */
    private int readTotal(JSONObject response, int fallback) {
        // Tries pagination.total, then a flat data.total, then the length of data.data; fallback
        // covers a missing response or data block.
        if (response == null) return fallback;
        org.json.JSONObject data = response.optJSONObject("data");
        if (data == null) return fallback;
        JSONObject pagination = data.optJSONObject("pagination");
        if (pagination != null) return pagination.optInt("total", fallback);
        if (data.has("total")) return data.optInt("total", fallback);
        org.json.JSONArray arr = data.optJSONArray("data");
        return arr != null ? arr.length() : fallback;
    }

    /** Totals drive the (unfiltered) My-leads subtitle copy. Best-effort. */
    private void loadCounts() {
        // Each of the two count requests updates the subtitle on its own, whichever finishes
        // first. Neither checks loadSequence; each is applied whenever it arrives while the
        // fragment is attached.
        if (!isAdded() || isPoolMode) return;
        String processId = prefs != null ? prefs.getProcessId() : "";
        String processSuffix = (processId != null && !processId.isEmpty())
                ? "&process_id=" + processId : "";

        // Only the total is wanted here, so a small page is requested.
        apiClient.get("/mobile/leads?page=1&perPage=10" + processSuffix,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isAdded()) return;
                        if (response != null && response.optBoolean("success", false)) {
                            totalAll = readTotal(response, totalAll);
                            updateSubtitle();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // On failure the previous total is kept and the subtitle is left as it is.
                        Log.w(TAG, "leads count failed: " + error);
                    }
                });

        apiClient.get("/mobile/leads?page=1&perPage=10&bucket=not_called" + processSuffix,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isAdded()) return;
                        if (response != null && response.optBoolean("success", false)) {
                            // Returns the previous value when the response has no usable total.
                            totalNotCalled = readTotal(response, totalNotCalled);
                            updateSubtitle();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "not-called count failed: " + error);
                    }
                });
    }

    /** Caches loaded leads locally off the UI thread. */
    private void cacheLeads(List<JSONObject> leads) {
        // Nothing to do for an empty list or once the fragment has lost its context.
        if (leads == null || leads.isEmpty() || getContext() == null) return;
        // The application context lets the background thread write without holding on to the
        // fragment's activity.
        final android.content.Context appContext = getContext().getApplicationContext();
        new Thread(() -> {
            try {
                LocalDB db = LocalDB.getInstance(appContext);
                for (JSONObject lead : leads) {
                    // Rows without an id are skipped, since both stores key leads by id.
                    if (lead != null && !lead.optString("id", "").isEmpty()) {
                        db.cacheLead(lead);
                        PipelineStore.rememberLead(appContext, lead);
                    }
                }
            } catch (Exception e) {
                // Cache failures are logged only; the list on screen is unaffected.
                Log.w(TAG, "Lead cache update failed: " + e.getMessage());
            }
        }, "leads-cache").start();
    }

    private String headerTitle() {
        // Precedence: search, then the status shortcut, then mode or bucket. Example: bucket
        // followup with priority hot gives "Follow-up due · hot"; pool mode ignores the bucket
        // name.
        if (!currentSearch.isEmpty()) return "Search results";
        if (!statusFilter.isEmpty()) return "Customers";
        String base;
        if (isPoolMode) {
            base = "Pool";
        } else {
            switch (currentBucket) {
                case BUCKET_NOT_CALLED: base = "Not called"; break;
                case BUCKET_ACTIVE: base = "Active"; break;
                case BUCKET_FOLLOWUP: base = "Follow-up due"; break;
                case BUCKET_CLOSED: base = "Closed"; break;
                default: base = "All leads"; break;
            }
        }
        if (!currentPriority.isEmpty()) base += " · " + currentPriority;
        return base;
    }

    private void updateSubtitle() {
        if (subtitle == null || getContext() == null) return;
        int muted = ContextCompat.getColor(requireContext(), R.color.text_secondary);

        // Pool copy depends on poolTotal: -1 gives the generic line, 0 says the pool is empty, and
        // 1 gives "1 lead waiting to be claimed".
        if (isPoolMode) {
            if (poolTotal < 0) {
                subtitle.setText("Unassigned leads anyone can claim");
            } else if (poolTotal == 0) {
                subtitle.setText("Pool is empty right now");
            } else {
                subtitle.setText(poolTotal + (poolTotal == 1 ? " lead" : " leads")
                        + " waiting to be claimed");
            }
            subtitle.setTextColor(muted);
            return;
        }

        // Nothing is claimed until the count or an unfiltered page has reported a total.
        if (totalAll < 0) {
            // Total unknown: never assert zero.
            subtitle.setText("Your assigned leads");
            subtitle.setTextColor(muted);
            return;
        }
        if (totalAll == 0) {
            subtitle.setText("No leads assigned yet");
            subtitle.setTextColor(muted);
            return;
        }
        // Example: totalAll 42 and totalNotCalled 5 give "42 leads · 5 not called yet" in amber; 0
        // gives "42 leads · all called" in muted; -1 gives just "42 leads".
        int notCalled = Math.max(totalNotCalled, 0);
        String text = totalAll + (totalAll == 1 ? " lead" : " leads");
        if (totalNotCalled >= 0) {
            text += " · " + (notCalled == 0 ? "all called" : notCalled + " not called yet");
        }
        subtitle.setText(text);
        subtitle.setTextColor(notCalled > 0
                ? ContextCompat.getColor(requireContext(), R.color.status_amber_dark)
                : muted);
    }

    private void showEmptyStateIfNeeded(boolean isEmpty, boolean isError) {
        // The list and the empty panel are always toggled together, so exactly one of them is
        // visible.
        if (emptyState != null) emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (recyclerView != null) recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (!isEmpty) return;

        String title;
        String body;
        String action = null;
        // Reset on every call so a stale action from an earlier empty state cannot fire.
        emptyActionMode = EMPTY_ACTION_NONE;

        // Precedence: error, then active filters, then pool, then My leads; only the filter and
        // My-leads cases offer a button.
        if (isError) {
            title = "Could not load leads";
            body = "Check your connection and pull down to retry.";
        } else if (filtersActive()) {
            title = "Nothing matches these filters";
            if (!statusFilter.isEmpty()) {
                body = "No converted customers yet. Keep dialing.";
            } else {
                body = "Try another bucket, priority or search term.";
            }
            action = "Clear filters";
            emptyActionMode = EMPTY_ACTION_CLEAR;
        } else if (isPoolMode) {
            title = "Pool is empty";
            body = "Unassigned leads show up here as soon as they are added.";
        } else {
            title = "No leads assigned yet";
            body = "Ask your admin to assign leads, or claim some from the pool.";
            action = "Browse the pool";
            emptyActionMode = EMPTY_ACTION_POOL;
        }

        if (emptyTitle != null) emptyTitle.setText(title);
        if (emptySubtitle != null) emptySubtitle.setText(body);
        if (btnEmptyAction != null) {
            btnEmptyAction.setVisibility(action != null ? View.VISIBLE : View.GONE);
            if (action != null) btnEmptyAction.setText(action);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Actions                                                           */
    /* ------------------------------------------------------------------ */

    private void openLead(@NonNull JSONObject lead) {
        if (lead == null || !isAdded()) return;
        // Only the id goes to the detail screen; a row without one shows a message instead of
        // opening.
        String leadId = LeadAdapter.safeStr(lead.optString("id", ""), "");
        if (leadId.isEmpty()) {
            showSnack("Invalid lead data");
            return;
        }
        Intent intent = new Intent(requireContext(), LeadDetailActivity.class);
        intent.putExtra("lead_id", leadId);
        startActivity(intent);
    }

    private void callLead(@NonNull JSONObject lead) {
        if (lead == null || !isAdded()) return;

        // A non-null text from PipelineOutcomes means the lead is blocked from calling at this
        // moment, and that text is shown instead of dialing.
        String blocked = PipelineOutcomes.blockedText(lead, System.currentTimeMillis());
        if (blocked != null) {
            showSnack(blocked);
            return;
        }

        String phone = LeadAdapter.phoneOf(lead);
        if (phone.isEmpty()) {
            showSnack("No phone number available");
            return;
        }
        String leadId = LeadAdapter.safeStr(lead.optString("id", ""), "");
        String leadName = LeadAdapter.safeStr(lead.optString("name", ""), "Unknown");

        // The lead's can_call object and whether a follow-up falls today are handed to
        // CallGuardUi; dialing happens only in its callback, and only if the fragment is still
        // attached.
        CallGuardUi.check(requireActivity(), "Leads.call", phone, leadId,
                lead.optJSONObject("can_call"),
                CallGuardUi.personFollowupToday(lead.optJSONObject("next_followup"),
                        System.currentTimeMillis()),
                reason -> {
                    if (isAdded()) makeCall(phone, leadId, leadName);
                });
    }

    private void makeCall(String phone, String leadId, String leadName) {
        if (!isAdded()) return;
        // Both the call and phone-state permissions are required; if either is missing,
        // permissions are requested and this attempt ends.
        if (!PermissionUtils.hasCallPermission(requireContext())
                || !PermissionUtils.hasPhoneStatePermission(requireContext())) {
            PermissionUtils.requestAppPermissions(requireActivity(), PERMISSION_REQUEST_CALL);
            return;
        }

        // Start call tracking before dialing. A service-start failure is
        // logged and the dial proceeds regardless.
        try {
            Intent serviceIntent = new Intent(requireContext(), CallTrackingService.class);
            serviceIntent.putExtra("phone_number", phone);
            serviceIntent.putExtra("lead_id", leadId);
            serviceIntent.putExtra("lead_name", leadName);
            // Started as a foreground service with the number, id and name, before the dial, so it
            // is already running when the call begins.
            ContextCompat.startForegroundService(requireContext(), serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service", e);
        }

        try {
            // The call is placed on the SIM slot stored as preferred; any exception becomes a
            // snackbar instead of a crash.
            int preferredSim = SimUtils.getPreferredSimSlot(requireContext());
            SimUtils.makeCallWithSim(requireContext(), phone, preferredSim);
        } catch (Exception e) {
            Log.e(TAG, "Error making call", e);
            showSnack("Could not place the call");
        }
    }

    /**
     * Normalize to a wa.me-compatible number (India default): keep digits,
     * strip a leading 0 on 11-digit numbers, prefix 91 for bare 10-digit
     * mobiles, and return "" for anything else.
     */
    private static String toWhatsAppNumber(String raw) {
        if (raw == null) return "";
        // Examples: "0 98765 43210" has 11 digits starting with 0, becomes 9876543210 and then
        // "919876543210"; a 12-digit "+44…" number is returned as digits; "12345" gives "".
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        if (digits.length() == 10) return "91" + digits;
        if (digits.length() > 10) return digits;
        return "";
    }

    private void openWhatsApp(@NonNull JSONObject lead) {
        if (lead == null || !isAdded()) return;
        // An empty result means the number cannot be used, so no chat is opened.
        String number = toWhatsAppNumber(LeadAdapter.phoneOf(lead));
        if (number.isEmpty()) {
            showSnack("No valid phone number for WhatsApp");
            return;
        }
        try {
            // Remember the lead so a follow-up can be offered on return.
            WhatsAppLog.remember(lead.optString("id", ""), lead.optString("name", ""), null);
            // Opened as an https wa.me link, so whichever app handles that link receives it.
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://wa.me/" + number)));
        } catch (Exception e) {
            Log.e(TAG, "Unable to open WhatsApp", e);
            showSnack("Could not open WhatsApp");
        }
    }

    private void showRowMenu(@NonNull JSONObject lead, @NonNull View anchor) {
        if (lead == null || anchor == null || !isAdded()) return;
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        Menu menu = popup.getMenu();
        // Pool rows offer claim, view and call; own rows offer call, WhatsApp, schedule and view.
        // The order argument sets each menu's display order.
        if (isPoolMode) {
            menu.add(Menu.NONE, MENU_CLAIM, 0, "Claim lead");
            menu.add(Menu.NONE, MENU_VIEW, 1, "View details");
            menu.add(Menu.NONE, MENU_CALL, 2, "Call");
        } else {
            menu.add(Menu.NONE, MENU_CALL, 0, "Call");
            menu.add(Menu.NONE, MENU_WHATSAPP, 1, "WhatsApp");
            menu.add(Menu.NONE, MENU_SCHEDULE, 2, "Schedule follow-up");
            menu.add(Menu.NONE, MENU_VIEW, 3, "View details");
        }
        // Each item goes to the same method the row buttons and swipes use, so guards such as the
        // blocked-call check apply here too.
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == MENU_CALL) {
                callLead(lead);
                return true;
            } else if (id == MENU_WHATSAPP) {
                openWhatsApp(lead);
                return true;
            } else if (id == MENU_SCHEDULE) {
                showQuickScheduleDialog(lead);
                return true;
            } else if (id == MENU_VIEW) {
                openLead(lead);
                return true;
            } else if (id == MENU_CLAIM) {
                claimLead(lead);
                return true;
            }
            return false;
        });
        popup.show();
    }

    /* ------------------------------------------------------------------ */
    /*  Pool claim                                                        */
    /* ------------------------------------------------------------------ */

    private void claimLead(@NonNull JSONObject lead) {
        if (lead == null || !isAdded()) return;
        String leadId = LeadAdapter.safeStr(lead.optString("id", ""), "");
        String leadName = LeadAdapter.safeStr(lead.optString("name", ""), "Unknown");
        // The formatted phone is only for the confirmation text; it is left out of the message
        // when empty.
        String leadPhone = LeadAdapter.formatPhone(LeadAdapter.phoneOf(lead));
        if (leadId.isEmpty()) {
            showSnack("Invalid lead data");
            return;
        }

        String message = "Claim \"" + leadName + "\""
                + (leadPhone.isEmpty() ? "" : " (" + leadPhone + ")")
                + " from the pool?\n\nThis lead will be assigned to you.";
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Claim lead")
                .setMessage(message)
                .setPositiveButton("Claim", (dialog, which) -> performClaimLead(leadId, leadName))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void performClaimLead(String leadId, String leadName) {
        if (!isAdded()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("lead_id", leadId);
        } catch (Exception e) {
            showSnack("Failed to prepare claim request");
            return;
        }

        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        apiClient.post("/mobile/pool-leads/claim", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                // Hides the shared bar only when no page load is running; otherwise finishLoading
                // hides it later.
                if (loadingBar != null && !isLoading) loadingBar.setVisibility(View.GONE);

                if (response != null && response.optBoolean("success", false)) {
                    // The row is removed and the pool count lowered only if the rep is still in
                    // pool mode; after a switch the pool list is no longer shown.
                    if (isPoolMode) {
                        adapter.removeLead(leadId);
                        if (poolTotal > 0) poolTotal--;
                        updateSubtitle();
                        if (adapter.isEmpty()) showEmptyStateIfNeeded(true, false);
                    }
                    // Raises the known My-leads total; an unknown (-1) total is left unknown.
                    if (totalAll >= 0) totalAll++;
                    if (rootView != null) {
                        // The snackbar action switches to My leads, which reloads and fetches
                        // fresh counts.
                        Snackbar.make(rootView, "Claimed \"" + leadName + "\"", Snackbar.LENGTH_LONG)
                                .setAction("My leads", v -> switchMode(false))
                                .show();
                    }
                } else {
                    String msg = null;
                    if (response != null) {
                        org.json.JSONObject data = response.optJSONObject("data");
                        // Error text is taken from data.message first, then the top-level message,
                        // then error.
                        msg = data != null ? data.optString("message", "") : "";
                        if (msg.isEmpty()) {
                            msg = response.optString("message",
                                    response.optString("error", ""));
                        }
                    }
                    showSnack(msg == null || msg.isEmpty() ? "Could not claim this lead" : msg);
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                if (loadingBar != null && !isLoading) loadingBar.setVisibility(View.GONE);
                showSnack(error != null && !error.isEmpty()
                        ? "Claim failed: " + error : "Could not claim this lead");
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /*  Swipe actions                                                     */
    /* ------------------------------------------------------------------ */

    private Paint swipePaint;
    /**
     * Both paints are created on the first swipe frame and reused on every later frame.
     */
    private Paint swipeTextPaint;

    private void setupSwipeActions() {
        if (recyclerView == null) return;
        // No drag directions (0), swipes both ways; getSwipeDirs narrows this per row.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv,
                                  @NonNull RecyclerView.ViewHolder vh,
                                  @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
                // Pool rows and header rows never swipe.
                if (adapter == null || adapter.isPoolMode()) return 0;
                // Header rows have no lead behind them, so they cannot be swiped.
                if (adapter.isHeader(vh.getBindingAdapterPosition())) return 0;
                // The super call returns the RIGHT|LEFT set given to the constructor.
                return super.getSwipeDirs(rv, vh);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {
                // The lead is read before the row is rebound; a missing lead ends the swipe with
                // no action.
                int pos = vh.getBindingAdapterPosition();
                JSONObject lead = adapter != null ? adapter.getLeadAt(pos) : null;
                // Snap the row back; the dialog opens over a settled list.
                if (adapter != null && pos != RecyclerView.NO_POSITION) {
                    // Swipes never remove rows; rebinding brings the swiped view back before the
                    // dialog or the call starts.
                    adapter.notifyItemChanged(pos);
                }
                if (lead == null) return;
                // Right opens the call flow, left the follow-up dialog, matching the green "Call"
                // and amber "Follow-up" drawn under the row.
                if (direction == ItemTouchHelper.RIGHT) callLead(lead);
                else showQuickScheduleDialog(lead);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv,
                                    @NonNull RecyclerView.ViewHolder vh, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // Only real swipe frames with a nonzero offset get a background, and only while
                // attached.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE
                        && dX != 0f && getContext() != null) {
                    drawSwipeBackground(c, vh.itemView, dX);
                }
                super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive);
            }
        });
        helper.attachToRecyclerView(recyclerView);
    }

    private void drawSwipeBackground(Canvas c, View item, float dX) {
        float density = getResources().getDisplayMetrics().density;
        if (swipePaint == null) {
            swipePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            swipeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            swipeTextPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
            swipeTextPaint.setTypeface(android.graphics.Typeface.create(
                    "sans-serif-medium", android.graphics.Typeface.NORMAL));
            swipeTextPaint.setColor(ContextCompat.getColor(requireContext(), R.color.white));
        }
        // Radius and padding are 20dp converted to pixels with the screen density.
        float radius = 20 * density;
        float pad = 20 * density;
        boolean right = dX > 0;
        swipePaint.setColor(ContextCompat.getColor(requireContext(),
                right ? R.color.accent : R.color.status_amber));
        // Example: dX = +120 fills from the row's left edge to left+120; dX = -120 fills from
        // right-120 to the right edge.
        RectF rect = right
                ? new RectF(item.getLeft(), item.getTop(), item.getLeft() + dX, item.getBottom())
                : new RectF(item.getRight() + dX, item.getTop(), item.getRight(), item.getBottom());
        c.drawRoundRect(rect, radius, radius, swipePaint);

        // Label shows only once the card is pulled far enough.
        if (Math.abs(dX) > 64 * density) {
            String label = right ? "Call" : "Follow-up";
            // Centers the text vertically: ascent is negative, so subtracting half of (descent +
            // ascent) moves the baseline below the row's midline.
            float y = item.getTop() + item.getHeight() / 2f
                    - (swipeTextPaint.descent() + swipeTextPaint.ascent()) / 2f;
            // Right swipes put the label at the left padding; left swipes end it at the right
            // padding by measuring its width.
            float x = right ? item.getLeft() + pad
                    : item.getRight() - pad - swipeTextPaint.measureText(label);
            c.drawText(label, x, y, swipeTextPaint);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Quick follow-up scheduling                                        */
    /* ------------------------------------------------------------------ */

    /** Offers preset follow-up times plus a custom date/time picker. */
    private void showQuickScheduleDialog(@NonNull JSONObject lead) {
        if (lead == null || !isAdded()) return;
        String leadId = LeadAdapter.safeStr(lead.optString("id", ""), "");
        String name = LeadAdapter.safeStr(lead.optString("name", ""), "this lead");
        if (leadId.isEmpty()) {
            showSnack("Invalid lead data");
            return;
        }

        // Option order must match the case indexes below; the last option, index 4, falls to the
        // default case.
        String[] options = {"In 3 hours", "Tomorrow 11:00", "In 1 week",
                "In 1 month", "Pick date and time…"};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Follow-up with " + name)
                .setItems(options, (dialog, which) -> {
                    if (!isAdded()) return;
                    Calendar cal = Calendar.getInstance();
                    // Seconds and milliseconds are cleared so every preset lands on a whole
                    // minute.
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    switch (which) {
                        case 0: // in 3 hours
                            // Keeps the current minute: 14:37 becomes 17:37, rolling into the next
                            // day past midnight.
                            cal.add(Calendar.HOUR_OF_DAY, 3);
                            scheduleFollowUp(leadId, name, cal);
                            break;
                        case 1: // tomorrow 11:00
                            // The day presets all land at 11:00 on the target day, whatever the
                            // time is now.
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            cal.set(Calendar.HOUR_OF_DAY, 11);
                            cal.set(Calendar.MINUTE, 0);
                            scheduleFollowUp(leadId, name, cal);
                            break;
                        case 2: // in 1 week
                            cal.add(Calendar.DAY_OF_YEAR, 7);
                            cal.set(Calendar.HOUR_OF_DAY, 11);
                            cal.set(Calendar.MINUTE, 0);
                            scheduleFollowUp(leadId, name, cal);
                            break;
                        case 3: // in 1 month
                            // Calendar clamps the day of month, so the 31st of a month becomes the
                            // last day of a shorter following month.
                            cal.add(Calendar.MONTH, 1);
                            cal.set(Calendar.HOUR_OF_DAY, 11);
                            cal.set(Calendar.MINUTE, 0);
                            scheduleFollowUp(leadId, name, cal);
                            break;
                        default:
                            pickCustomFollowUpTime(leadId, name);
                            break;
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void pickCustomFollowUpTime(String leadId, String name) {
        if (!isAdded()) return;
        // Starts at tomorrow 11:00; this one Calendar is shared by the date and time callbacks, so
        // the chosen time is added to the chosen date.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DatePickerDialog datePicker = new DatePickerDialog(requireContext(),
                (datePickerView, year, month, day) -> {
                    if (!isAdded()) return;
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    // The time picker opens only after a date is chosen, preset from the shared
                    // Calendar's hour and minute, in 12-hour mode (false).
                    TimePickerDialog timePicker = new TimePickerDialog(requireContext(),
                            (timePickerView, hour, minute) -> {
                                if (!isAdded()) return;
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, minute);
                                cal.set(Calendar.SECOND, 0);
                                // Times earlier today are still possible here; scheduleFollowUp
                                // rejects them.
                                scheduleFollowUp(leadId, name, cal);
                            },
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
                    timePicker.setTitle("Pick a time");
                    timePicker.show();
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Don't allow picking a date that has already passed.
        Calendar min = Calendar.getInstance();
        // The minimum is midnight today, so today stays selectable while earlier days are greyed
        // out.
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        min.set(Calendar.MILLISECOND, 0);
        datePicker.getDatePicker().setMinDate(min.getTimeInMillis());
        datePicker.setTitle("Schedule follow-up");
        datePicker.show();
    }

    private void scheduleFollowUp(String leadId, String name, Calendar when) {
        if (!isAdded() || when == null) return;
        // Reject times that are not far enough in the future.
        if (!PipelineRules.isFutureEnough(when.getTimeInMillis(), System.currentTimeMillis())) {
            showSnack("Pick a time in the future");
            return;
        }
        final Date date = when.getTime();
        // Formatted before the request so the row patch uses the exact time that was sent.
        final String scheduledAt = apiFormat.format(date);

        JSONObject body = new JSONObject();
        try {
            body.put("lead_id", leadId);
            body.put("scheduled_at", PipelineRules.iso(date));
            // Every follow-up created here is of type call with a fixed note marking the leads
            // list as its source.
            body.put("type", "call");
            body.put("note", "Scheduled from leads list");
        } catch (Exception e) {
            Log.e(TAG, "scheduleFollowUp body error: " + e.getMessage());
            return;
        }

        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        apiClient.post("/mobile/followup/create", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isAdded()) return;
                if (loadingBar != null && !isLoading) loadingBar.setVisibility(View.GONE);
                if (response != null && response.optBoolean("success", false)) {
                    // Patch the row locally so it reflects the new follow-up right away.
                    JSONObject patch = new JSONObject();
                    try {
                        // Only next_followup_at is patched, so the row shows the new time without
                        // a reload.
                        patch.put("next_followup_at", scheduledAt);
                    } catch (Exception ignore) {
                    }
                    adapter.updateLead(leadId, patch);
                    showSnack("Follow-up with " + name + " set for "
                            + prettyFormat.format(date));
                } else {
                    String msg = null;
                    if (response != null) {
                        org.json.JSONObject data = response.optJSONObject("data");
                        msg = data != null ? data.optString("message", "") : "";
                        // The same error-text order as the claim: data.message, then message, then
                        // error.
                        if (msg.isEmpty()) msg = response.optString("message",
                                response.optString("error", ""));
                    }
                    showSnack(msg == null || msg.isEmpty()
                            ? "Could not schedule the follow-up" : msg);
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                // As in the claim callbacks, the bar stays up while a page load still owns it.
                if (loadingBar != null && !isLoading) loadingBar.setVisibility(View.GONE);
                showSnack(error != null && !error.isEmpty()
                        ? "Could not schedule: " + error
                        : "Could not schedule the follow-up");
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /*  Misc                                                              */
    /* ------------------------------------------------------------------ */

    private void scrollToTop() {
        // Called before each reload so the new first page is shown from its first row.
        if (recyclerView != null) recyclerView.scrollToPosition(0);
    }

    private void hideKeyboard() {
        if (searchInput == null || getContext() == null) return;
        try {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The search field's window token is used because the search field is the input
                // that raises the keyboard here; clearing focus keeps it from coming back.
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
            searchInput.clearFocus();
        } catch (Exception ignore) {
        }
    }

    private void showSnack(String message) {
        // Empty text and detached fragments are ignored, so callers can pass server messages
        // without checking them.
        if (!isAdded() || message == null || message.isEmpty()) return;
        try {
            if (rootView != null) {
                // rootView is null once the view is destroyed, and Snackbar errors also end in a
                // Toast, so the message is still shown.
                Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
