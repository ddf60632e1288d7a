/*
 * Hosts the notes list and a folder drawer, setting up views in stages as the list becomes ready.
 * onCreate adds the list fragment, the drawer and the receivers. When the fragment reports ready,
 * the floating button is inflated; when its first cursor arrives, the toolbar is inflated and the
 * drawer content 600 ms later (or sooner, on the first drawer open). Drawer taps load that
 * folder's notes into the fragment, and folder-count broadcasts reload the drawer list. Several
 * members stay null until their ViewStub inflates, so later calls depend on this order.
 */
package org.priroto.snowflake.notes.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.priroto.snowflake.notes.NotesListFragment;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.SystemProps;
import org.priroto.snowflake.notes.data.ChangeTracker;
import org.priroto.snowflake.notes.data.FolderChangeObserver;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.folder.FolderQueryHandler;
import org.priroto.snowflake.notes.ui.folder.FolderDrawerAdapter;
import org.priroto.snowflake.notes.ui.folder.RecyclerItemTouchListener;
import org.priroto.snowflake.notes.ui.widget.ToolbarMain;

public class NotesMainActivity extends NotesBaseActivity implements View.OnClickListener {

    private NotesListFragment notesFragment;
    private ViewStub fabStub;
    private ToolbarMain toolbarMain;
    private TextView listTitleView;
    private DrawerLayout drawerLayout;
    private FolderQueryHandler folderLoader;
    private FolderDrawerAdapter folderAdapter;
    private boolean closeDrawerOnResume;
    private FolderChangeObserver folderChangeObserver;
    private FolderCountReceiver folderCountReceiver;
    private DateChangeReceiver dateChangeReceiver;
    private BroadcastReceiver localeReceiver;
    private BroadcastReceiver providerReceiver;
    private BroadcastReceiver storageReceiver;

    /**
     * True while the device storage is low (the sticky ACTION_DEVICE_STORAGE_LOW, until
     * ACTION_DEVICE_STORAGE_OK).
     */
    private boolean storageLow;

    /**
     * Orders the drawer entries and drops hidden presets. After sorting, a null divider is put at
     * index 0, and rotating the first six entries left by two moves it down. For example, [null,
     * a, b, c, d, e] becomes [b, c, d, e, null, a].
     */
    private void showFolders(ArrayList<FolderBean> folders) {
        Collections.sort(folders);
        folders.add(0, null);
        try {
            Collections.rotate(folders.subList(0, 6), -2);
        } catch (Exception e) {
            // fewer than six entries: keep the sorted order
        }
        Iterator<FolderBean> iter = folders.iterator();
        while (iter.hasNext()) {
            FolderBean folder = iter.next();
            if (folder != null) {
                long id = folder.getId();
                // Id 2 (starred, which nothing fills) is always dropped, while ids 4, 3 and 0 are
                // dropped only when their count is zero: the drawer is the only way to the
                // recycle bin (3).
                if (id == FolderBean.FOLDER_PRESET_ID_STAR || ((id == FolderBean.FOLDER_PRESET_ID_REMIND
                        || id == FolderBean.FOLDER_PRESET_ID_RECYCLE || id == FolderBean.FOLDER_PRESET_ID_UNCLASSIFIED)
                        && folder.getCount() == 0)) {
                    iter.remove();
                }
            }
        }
        // The adapter keeps this list, so item-click positions index into it, null divider
        // included.
        folderAdapter.setFolders(folders);
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Shared handler for the floating button, the cloud row, the drawer rows and the toolbar
     * buttons; a view with any other id that is given this listener makes it throw.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_inflated:
                // storageLow is kept by storageReceiver, so a new note can't be opened while the
                // device reports low storage.
                if (!storageLow) {
                    notesFragment.openNote(-1L);
                } else {
                    Toast.makeText(this, R.string.storage_warning_title, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.container_cloud:
                DebugLog.debug("**********launchCloudSync**********");
                NoteUtil.openSyncScreen(this);
                break;
            case R.id.nav_folder_manage:
                // Request code 0 is the one onActivityResult checks for folder-management results.
                startActivityForResult(new Intent(this,
                        FolderManageActivity.class), 0);
                break;
            case R.id.nav_call_docket:
                NoteUtil.openDocketScreen(this);
                break;
            case R.id.btn_drawer_arrow:
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.btn_search:
                showSearchBar();
                break;

            default:
                throw new IllegalArgumentException("Unknown view -> " + v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                // Read in onPostResume, which runs after this result and closes the open drawer
                // without animation and then clears the flag.
                closeDrawerOnResume = true;
                if (data != null) {
                    long currentFolderId = NoteUtil.getCurrentFolderId();
                    if (currentFolderId == data.getLongExtra("FolderDelete", -1L)) {
                        notesFragment.openAllNotes();
                    } else {
                        String folderName = data.getStringExtra("FolderRename");
                        if (!TextUtils.isEmpty(folderName)) {
                            updateFolderTitle(currentFolderId, folderName);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            boolean handled = false;
            if (!notesFragment.isDetached()) {
                handled = notesFragment.handleBackPressed();
            }
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                initNotesFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            initDrawer();
            registerReceivers();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes every registration made in registerReceivers, then hands the current-folder
        // choice back to NoteUtil.openAllNotesFolder.
        super.onDestroy();
        unregisterReceivers();
        NoteUtil.openAllNotesFolder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so it runs after the current frame. updateCloudView does nothing until the nav
        // ViewStub has inflated the cloud row.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                updateCloudView();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared only when the drawer was actually open, so an earlier result can
        // still close it on a later resume.
        if (closeDrawerOnResume && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, false);
            closeDrawerOnResume = false;
        }
    }

    /**
     * The toolbar methods below need the toolbar stub inflated, which happens in initToolbar once
     * the fragment delivers its first cursor; before that they throw NullPointerException.
     */
    public void showSearchBar() {
        Objects.requireNonNull(toolbarMain, "Toolbar ViewStub inflated correctly?");
        toolbarMain.showSearchBar();
    }

    public void setBatchListener(View.OnClickListener listener) {
        Objects.requireNonNull(toolbarMain, "Toolbar ViewStub inflated correctly?");
        toolbarMain.setBatchOperationListener(listener);
    }

    public void setToolbarCount(int totalCount, int selectedCount) {
        Objects.requireNonNull(toolbarMain, "Toolbar ViewStub inflated correctly?");
        toolbarMain.updateBatchSelection(totalCount, selectedCount);
    }

    /**
     * Persists the choice through NoteUtil and retitles the list. The all-notes folder shows the
     * app name instead of its folder name. listTitleView must already be set by toolbar inflation.
     */
    public void updateFolderTitle(long id, String title) {
        NoteUtil.saveCurrentFolder(id, title);
        if (FolderBean.FOLDER_PRESET_ID_ALL_NOTES != id) {
            listTitleView.setText(title);
        } else {
            listTitleView.setText(R.string.app_name);
        }
    }

    public void showTitleBar() {
        Objects.requireNonNull(toolbarMain, "Toolbar ViewStub inflated correctly?");
        toolbarMain.showTitleBar();
    }

    /**
     * Batch mode locks the drawer closed and hides the floating button. exitBatchMode reverses
     * both and resets the toolbar. fabStub must already be set by initFab.
     */
    public void enterBatchMode() {
        Objects.requireNonNull(toolbarMain, "Toolbar ViewStub inflated correctly?");
        toolbarMain.showBatchBar();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // After inflation, a ViewStub passes visibility changes on to the view it inflated.
        fabStub.setVisibility(View.GONE);
    }

    public void exitBatchMode() {
        Objects.requireNonNull(toolbarMain, "Toolbar ViewStub inflated correctly?");
        toolbarMain.resetToolbar();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        fabStub.setVisibility(View.VISIBLE);
    }

    /**
     * The two listeners drive the rest of the staged setup, so they are set before the fragment is
     * added.
     */
    private void initNotesFragment() {
        notesFragment = NotesListFragment.newInstance();
        notesFragment.setReadyListener(new NotesListFragment.ReadyListener() {
            @Override
            public void onReady() {
                initFab();
            }
        });
        notesFragment.setCursorListener(new NotesListFragment.CursorListener() {
            @Override
            public void onCursorReady(Cursor cursor) {
                initToolbar();
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initNavDrawer();
                    }
                }, 600L);
            }
        });
        FragmentManager fm = getFragmentManager();
        String tag = NotesListFragment.class.getName();
        // A fragment with the same tag (for example one restored after recreation) is replaced
        // rather than added a second time.
        if (fm.findFragmentByTag(tag) == null) {
            fm.beginTransaction().add(R.id.fragment_container, notesFragment, tag).commitAllowingStateLoss();
        } else {
            DebugLog.debug("===========================already exist = "+fm.findFragmentByTag(tag));
            fm.beginTransaction().replace(R.id.fragment_container, notesFragment, tag).commitAllowingStateLoss();
        }
        // Runs the transaction now, so the fragment is attached before onCreate goes on.
        fm.executePendingTransactions();
    }

    /**
     * Reloads the drawer's folder list when a folder-count broadcast arrives; loadFolders ignores
     * it until the drawer has been inflated.
     */
    private class FolderCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ChangeTracker.ACTION_FOLDER_COUNT_UPDATE.equals(action)) {
                loadFolders(); // Refresh left list
            }
        }

    }
    /**
     * Refreshes the notes list whenever the system date or clock is changed.
     */
    private class DateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DATE_CHANGED.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)) {
                notesFragment.refreshList();
            }
        }

    }

    private void registerReceivers() {
        // The content observer watches only the exact folder-count URI (descendants off).
        folderChangeObserver = new FolderChangeObserver();
        getContentResolver().registerContentObserver(NotesProvider.folderCountChangeUri, false, folderChangeObserver);

        folderCountReceiver = new FolderCountReceiver();
        registerReceiverNotExported(folderCountReceiver, new IntentFilter(ChangeTracker.ACTION_FOLDER_COUNT_UPDATE));

        dateChangeReceiver = new DateChangeReceiver();
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(dateChangeReceiver, timeFilter);

        localeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // folderLoader is null until the nav drawer inflates, which runs updateLocale itself.
                if (folderLoader != null) {
                    updateLocale();
                }
            }
        };
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Listens for calendar provider changes under the content scheme and only logs the action.
        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.debug("onReceive -> "+intent.getAction());
            }
        };
        registerReceiverNotExported(providerReceiver, new IntentFilter() {
            {
                addAction(Intent.ACTION_PROVIDER_CHANGED);
                addDataScheme(ContentResolver.SCHEME_CONTENT);
                addDataAuthority("com.android.calendar", null);
            }
        });

        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than LOW, meaning DEVICE_STORAGE_OK, clears the flag.
                storageLow = Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction());
            }
        };
        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        storageFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        // The sticky low-storage intent, if any, reaches the receiver at once.
        registerReceiverNotExported(storageReceiver, storageFilter);
    }

    private void unregisterReceivers() {
        // Relies on every field being set by registerReceivers; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getContentResolver().unregisterContentObserver(folderChangeObserver);
        unregisterReceiver(folderCountReceiver);
        unregisterReceiver(dateChangeReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(providerReceiver);
        unregisterReceiver(storageReceiver);
    }

    /**
     * Runs once, from the nav stub's inflate listener. It creates folderLoader and folderAdapter,
     * which loadFolders and the locale receiver check for null, then loads the first folder list.
     */
    private void initNavRecycler() {
        RecyclerView navRecyclerView = (RecyclerView) findViewById(R.id.nav_recyclerView);
        folderLoader = new FolderQueryHandler();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        navRecyclerView.setLayoutManager(layoutManager);
        folderAdapter = new FolderDrawerAdapter();
        folderAdapter.setManageClickListener(this);
        navRecyclerView.setAdapter(folderAdapter);
        navRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(navRecyclerView,
                new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A position of -1 means no row was hit, and a null folder is the divider row from
                // showFolders, so both are ignored.
                if (notesFragment != null && position >= 0) {
                    FolderBean folder = folderAdapter.getFolders().get(position);
                    if (folder != null) {
                        drawerLayout.closeDrawer(Gravity.START);
                        long folderId = folder.getId();
                        long currentFolderId = NoteUtil.getCurrentFolderId();
                        // Tapping the current folder only closes the drawer. Otherwise selection,
                        // title and list cursor all move to the new folder, the cursor coming
                        // asynchronously through the callback.
                        if (folderId != currentFolderId) {
                            folderAdapter.setSelectedPosition(position);
                            updateFolderTitle(folderId, folder.getDisplayName());
                            folderLoader.queryNotesInFolder(folderId, new FolderQueryHandler.CursorCallback() {
                                @Override
                                public void onCursorLoaded(Cursor cursor) {
                                    notesFragment.setListCursor(cursor);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Do nothing
            }
        }));
        loadFolders();
    }

    /**
     * A no-op until initNavRecycler has built the loader and adapter, so early count broadcasts
     * are dropped. The result arrives through the callback and goes to showFolders.
     */
    private synchronized void loadFolders() {
        if (folderLoader != null && folderAdapter != null) {
            folderLoader.queryAllFolders(new FolderQueryHandler.FolderListCallback() {
                @Override
                public void onFoldersLoaded(ArrayList<FolderBean> folders) {
                    showFolders(folders);
                }
            });
        }
    }

    /**
     * Opening the drawer also inflates its content if the delayed inflation hasn't run yet. It
     * then hides the keyboard and calls ChangeTracker.notifyChange.
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerElevation(0);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                initNavDrawer();
                NoteUtil.hideKeyboardDelayed(drawerLayout);
                ChangeTracker.getInstance().notifyChange();
            }
        });
    }

    /**
     * Making the stub visible inflates it. The inflate listener routes clicks to onClick under the
     * fab_inflated case.
     */
    private void initFab() {
        fabStub = (ViewStub) findViewById(R.id.viewstub_fab);
        fabStub.setOnInflateListener(new ViewStub.OnInflateListener() {

            @Override
            public void onInflate(ViewStub stub, View inflated) {
                inflated.setOnClickListener(NotesMainActivity.this);
            }
        });
        fabStub.setVisibility(View.VISIBLE);
    }

    private void initToolbar() {
        // findViewById returns null for a stub that has already been inflated and removed, so
        // later calls skip it.
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.viewstub_toolbar_main);
        if (toolbarStub != null) {
            toolbarStub.setOnInflateListener(new ViewStub.OnInflateListener() {

                @Override
                public void onInflate(ViewStub stub, View inflated) {
                    Toolbar toolbar = (Toolbar) inflated;
                    toolbar.setContentInsetsRelative(0, 0);
                    // Inflation wires the action bar, long-press on the title to scroll the list
                    // to the top, the drawer and search buttons, and, if the fragment is attached,
                    // its search bar.
                    setSupportActionBar(toolbar);
                    toolbarMain = (ToolbarMain) inflated.findViewById(R.id.toolbar_main);
                    listTitleView = (TextView) toolbarMain.findViewById(R.id.textview_list_title);
                    listTitleView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (notesFragment != null) {
                                notesFragment.scrollToTop();
                            }
                            return true;
                        }
                    });
                    inflated.findViewById(R.id.btn_drawer_arrow).setOnClickListener(NotesMainActivity.this);
                    inflated.findViewById(R.id.btn_search).setOnClickListener(NotesMainActivity.this);
                    if (notesFragment != null && notesFragment.isAdded()) {
                        notesFragment.initSearchBar(toolbarMain);
                    }
                }
            });
            toolbarStub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called both from the 600 ms delayed runnable and on drawer open. Whichever comes first
     * inflates the stub; the other then finds no stub and does nothing.
     */
    private synchronized void initNavDrawer() {
        ViewStub navStub = (ViewStub) findViewById(R.id.viewstub_drawer_nav);
        if (navStub != null) {
            navStub.setOnInflateListener(new ViewStub.OnInflateListener() {
                @Override
                public void onInflate(ViewStub stub, View inflated) {
                    // Order matters: initNavRecycler creates folderLoader, which updateLocale
                    // uses.
                    initNavRecycler();
                    updateCloudView();
                    updateSwitchVisibility();
                    updateCallDocketView();
                    updateLocale();
                }
            });
            navStub.setVisibility(View.VISIBLE);
        }
    }

    private void updateCloudView() {

        final View cloudLayout = findViewById(R.id.container_cloud);
        if (cloudLayout != null) {
            final ImageView cloudImage = (ImageView) cloudLayout.findViewById(R.id.image_cloud);
            final TextView cloudText = (TextView) cloudLayout.findViewById(R.id.text_cloud);
            // On builds where SystemProps.isLeOrSeProduct() is true, the cloud row becomes a
            // plain, unclickable app-name label with no icon, padding or ripple. Otherwise it is a
            // clickable data-sync entry with the theme's selectable background.
            if (SystemProps.isLeOrSeProduct()) {
                cloudImage.setVisibility(View.GONE);
                cloudImage.setImageResource(0);
                cloudLayout.setOnClickListener(null);
                cloudLayout.setBackground(null);
                cloudLayout.setClickable(false);
                cloudText.setPaddingRelative(0, 0, 0, 0);
                cloudText.setText(R.string.app_name);
            } else {
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.ic_cloud);
                cloudLayout.setOnClickListener(this);
                TypedValue value = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                cloudLayout.setBackgroundResource(value.resourceId);
                cloudLayout.setClickable(true);
                cloudText.setPaddingRelative(getResources()
                                    .getDimensionPixelOffset(R.dimen.data_sync_text_padding_start),
                                0, 0, 0);
                cloudText.setText(R.string.data_sync);
            }
        }
    }

    private void updateSwitchVisibility() {
        // The switch view ends up GONE whatever isSupported returns.
        View switchView = findViewById(R.id.switch_baoliYota);
        boolean isSupported = SystemProps.isSupported();
        if (isSupported) {
        }
        switchView.setVisibility(View.GONE);
    }

    private void updateCallDocketView() {

        View docketView = findViewById(R.id.nav_call_docket);
        // The docket entry is shown and clickable only when NoteUtil reports a docket screen.
        if (NoteUtil.hasDocketScreen()) {
            docketView.setVisibility(View.VISIBLE);
            docketView.setOnClickListener(NotesMainActivity.this);
        } else {
            docketView.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the current application locale with the saved one and rebuilds the preset folders
     * when it differs, then saves the current locale for the next check. Needs folderLoader to be
     * set, so it runs only after the drawer has been inflated.
     */
    private void updateLocale() {
        Resources resources = getApplicationContext().getResources();
        Locale locale = resources.getConfiguration().locale;
        if (NoteUtil.isLocaleChanged(locale)) {
            folderLoader.initPresetFolders();
        }
        NoteUtil.saveLocale(locale);
    }

}
