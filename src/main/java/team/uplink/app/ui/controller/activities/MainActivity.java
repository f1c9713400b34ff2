/*
 * Builds the main screen as a two-page ViewPager whose pages are views made in code: a list of
 * stored chats grouped by section, and a list of the latest news. While resumed, it registers
 * receivers for group, news and data broadcasts, each named with the company prefix. The group and
 * news receivers reload their list from DbManager rather than patching it. onPause unregisters
 * them all, so updates arrive only while the screen is in front. The documents menu item sets a
 * flag and asks the server for data; the answer comes back as a broadcast and is shown once in a
 * dialog.
 */
package team.uplink.app.ui.controller.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.BasePermissionListener;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsPublishedReceiver;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.handler.news.NewsPublishedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;
import team.uplink.app.ui.controller.activities.news.AllNewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.suggestion.SuggestionsActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;

/**
 * The launcher and main screen: a pager with the stored chats, in the sections of GroupsHelper, and
 * the latest news; its menu opens all news, suggestions and settings. While logged out,
 * BaseActivity sends the user on to the login screen.
 */
public class MainActivity extends BaseActivity implements MyGroupsHandler, GroupCreatedHandler, GroupUpdatedHandler,
        GetNewsHandler, NewsPublishedHandler, BaseNewsClickedListener {

    /**
     * Page index of the chats list, and the default page when the launching intent has no
     * "pager_position" extra.
     */
    public static final int MAIN_GROUPS_FRAGMENT_INDEX = 0;

    /**
     * Order of the sections on screen. showGroups makes one pass over all groups for each entry,
     * so a group whose type GroupsHelper.isSameSection matches to none of these three is never
     * listed.
     */
    private static final GroupType[] SECTIONS = {GroupType.TAG, GroupType.ONE_ON_ONE, GroupType.PEER};

    private ListView mGroupsList;
    /**
     * Row model in step with the adapter's labels: index i holds either a GroupType, for a bold
     * title row, or the Group shown at label i. The click listener reads it by position, so it
     * must be replaced whenever the adapter is.
     */
    private List<Object> mGroupRows = new ArrayList<>();
    private NewsListAdapter mNewsAdapter;
    /**
     * Local receivers registered in onResume, kept so that onPause can unregister each one and
     * then clear the list, so each resume starts from an empty set.
     */
    private final List<LocalBroadcastReceiver> mReceivers = new ArrayList<>();
    /**
     * The one receiver registered with the system rather than the local manager; it is null while
     * paused, so onPause never unregisters it twice.
     */
    private NewsPublishedReceiver mNewsPublishedRcv;
    /**
     * Set only by the documents menu item and cleared by the first non-null data broadcast after
     * it, so GET_DATA broadcasts that nobody asked for show no dialog.
     */
    private boolean mDocumentsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both pages are plain views created once here; the pager adapter below adds and removes
        // these same instances rather than making new ones.
        mGroupsList = new ListView(this);
        // ListView only delivers clicks on enabled rows, and the adapter enables only Group rows,
        // so this cast holds as long as mGroupRows matches the adapter currently set.
        mGroupsList.setOnItemClickListener((parent, view, position, id) -> openGroup((Group) mGroupRows.get(position)));

        RecyclerView newsList = new RecyclerView(this);
        newsList.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; handleGetNews fills it on each resume.
        mNewsAdapter = new NewsListAdapter(null, true, this, null, null);
        newsList.setAdapter(mNewsAdapter);

        // pages and titles run in parallel: index 0 is the chats list
        // (MAIN_GROUPS_FRAGMENT_INDEX), and index 1 is the news list.
        View[] pages = {mGroupsList, newsList};
        int[] titles = {R.string.chats, R.string.news_page};
        ViewPager pager = findViewById(R.id.main_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // Another screen can open a chosen page through "pager_position"; false skips the scroll
        // animation.
        pager.setCurrentItem(getIntent().getIntExtra("pager_position", MAIN_GROUPS_FRAGMENT_INDEX), false);

        // A one-on-one chat opens only with the storage permission: a logged-in user is asked for
        // it here, as the chats ask.
        if (MyUserManager.getInstance().isLoggedIn() && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // BasePermissionListener takes no action on the answer, so this call only brings up
            // the system prompt.
            Dexter.withContext(MyApplication.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new BasePermissionListener()).check();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity has sent a logged-out user to the login screen.
        if (isFinishing()) {
            return;
        }
        checkAppVersion();

        // Receivers are made anew on each resume, and each one gets this screen as its handler
        // before bindReceiver registers it.
        MyGroupsReceiver myGroupsReceiver = new MyGroupsReceiver();
        myGroupsReceiver.registerHandler(this);
        bindReceiver(myGroupsReceiver, "GROUP_GET_INTENT");
        GroupCreatedReceiver groupCreatedReceiver = new GroupCreatedReceiver();
        groupCreatedReceiver.registerHandler(this);
        bindReceiver(groupCreatedReceiver, "GROUP_CREATE_INTENT");
        GroupUpdatedReceiver groupUpdatedReceiver = new GroupUpdatedReceiver();
        groupUpdatedReceiver.registerHandler(this);
        bindReceiver(groupUpdatedReceiver, "GROUP_UPDATE_INTENT");
        // Group deletion has no handler type here, so this anonymous receiver redraws the list
        // directly.
        bindReceiver(new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showGroups();
            }
        }, "GROUP_DELETE_INTENT");
        bindReceiver(new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The document list arrives as JSON in "GET_DATA_JSON"; showDocuments drops it
                // unless the menu asked for it.
                showDocuments(intent.getStringExtra("GET_DATA_JSON"));
            }
        }, "GET_DATA_INTENT");
        GetNewsReceiver getNewsReceiver = new GetNewsReceiver();
        getNewsReceiver.registerHandler(this);
        bindReceiver(getNewsReceiver, "GET_NEWS_INTENT");
        // a news item published while the list is shown is taken here, above its notification
        mNewsPublishedRcv = new NewsPublishedReceiver();
        mNewsPublishedRcv.registerHandler(this);
        // Uses the same prefixed naming as bindReceiver, but registers with the system. Only
        // senders holding the named permission reach it, and the high priority puts it first only
        // when the broadcast is sent as ordered.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mNewsPublishedRcv, filter, "team.uplink.app.test.RECEIVE_BROADCAST", null);

        // Both lists are redrawn on each resume, because broadcasts sent while paused were not
        // received.
        showGroups();
        handleGetNews();
    }

    @Override
    protected void onPause() {
        // Unregisters through the same application-context manager that bindReceiver registered
        // with.
        for (LocalBroadcastReceiver receiver : mReceivers) {
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(receiver);
        }
        mReceivers.clear();
        if (mNewsPublishedRcv != null) {
            unregisterReceiver(mNewsPublishedRcv);
            mNewsPublishedRcv = null;
        }
        super.onPause();
    }

    /**
     * Registers a local receiver for the action name with the company prefix in front, and records
     * it so onPause can remove it.
     */
    private void bindReceiver(LocalBroadcastReceiver receiver, String name) {
        mReceivers.add(receiver);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + name);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Fills the list with the stored chats, each section's title (GroupsHelper) before its chats,
     * and returns the rows: a section's type where its bold title stands, else the group. Title
     * rows can't be tapped.
     */
    public static List<Object> showGroups(ListView list) {
        List<Group> groups = DbManager.getInstance().getGroups();
        List<Object> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Context context = list.getContext();
        // The outer loop runs over sections and the inner one over all groups, so a group appears
        // under every section that isSameSection matches for its type.
        for (GroupType section : SECTIONS) {
            for (Group group : groups) {
                if (GroupsHelper.isSameSection(section, group.getGroupType())) {
                    // The section's GroupType in rows marks that its title is already in. The
                    // title goes in just before the first matching group, so a section with no
                    // groups gets no title.
                    if (!rows.contains(section)) {
                        rows.add(section);
                        labels.add(context.getString(GroupsHelper.getGroupTypeName(section)));
                    }
                    rows.add(group);
                    // Example: a group titled "Team" with 3 messages reads "Team (3)"; a count of
                    // 0 shows the title alone.
                    labels.add(group.getMessageCount() > 0 ? group.getTitle() + " (" + group.getMessageCount() + ")" : group.getTitle());
                }
            }
        }
        // labels and rows have the same length and order, so one position indexes both.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public boolean isEnabled(int position) {
                // False for title rows, which makes ListView skip clicks on them.
                return rows.get(position) instanceof Group;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Row views are reused across positions, so the typeface is set on every call, not
                // only for title rows.
                row.setTypeface(null, isEnabled(position) ? Typeface.NORMAL : Typeface.BOLD);
                return row;
            }
        });
        return rows;
    }

    private void showGroups() {
        // Keeps the click listener's row list in step with the adapter just set.
        mGroupRows = showGroups(mGroupsList);
    }

    /**
     * Opens the chat screen of the group's type, as the message search does.
     */
    private void openGroup(Group group) {
        Intent intent = new Intent();
        // Any type not named here, TAG among them, opens the tag chat.
        switch (group.getGroupType()) {
            case USER:
                intent.setClass(this, UserGroupMessagingActivity.class);
                break;
            case ONE_ON_ONE:
                intent.setClass(this, OneOnOneMessagingActivity.class);
                break;
            case PEER:
                // My own conversation with the peer group's admin, or, for the admin, the group's
                // conversations.
                intent.setClass(this, MyUserManager.getInstance().isMyUserId(group.getOwnerId()) ? PeerGroupMessagingActivity.class : PeerGroupsActivity.class);
                break;
            default:
                intent.setClass(this, TagGroupMessagingActivity.class);
                break;
        }
        // Each chat screen finds its group through this "topic" extra.
        intent.putExtra("topic", group.getTopic());
        startActivity(intent);
    }

    @Override
    public void handleMyGroups(List<Group> groups) {
        // The list is rebuilt on the UI thread; the groups passed in go unused, because showGroups
        // reads them again from DbManager.
        runOnUiThread(this::showGroups);
    }

    @Override
    public void handleGroupCreated(Group group) {
        runOnUiThread(this::showGroups);
    }

    @Override
    public void handleGroupUpdated(Group group) {
        runOnUiThread(this::showGroups);
    }

    @Override
    public void handleGetNews() {
        // Reloads the whole news list from storage with these fixed arguments, instead of adding a
        // single item.
        runOnUiThread(() -> mNewsAdapter.updateList(DbManager.getInstance().getNews(4102358400000000L, 0)));
    }

    @Override
    public void handleNewsPublished(News news) {
        // The published item is not used directly; it is read back along with the rest in
        // handleGetNews.
        handleGetNews();
    }

    @Override
    public void onClickedOnNews(String topic, MessageType type) {
        startActivity(newsScreen(this, topic, type, NewsPagerActivity.CALLING_ACTIVITY_MAIN));
    }

    /**
     * Text news open in the pager through the news; PDF and link news in their own screens.
     */
    public static Intent newsScreen(Context context, String topic, MessageType type, int callingActivity) {
        // Example: NEWS_PDF opens PdfNewsActivity, NEWS_LINK opens WebNewsActivity, and any other
        // type, null included, opens NewsPagerActivity.
        Class<?> screen = type == MessageType.NEWS_PDF ? PdfNewsActivity.class
                : type == MessageType.NEWS_LINK ? WebNewsActivity.class : NewsPagerActivity.class;
        return new Intent(context, screen).putExtra("topic", topic)
                .putExtra(NewsPagerActivity.NEWS_FLIPPER_INTENT_CALLING_ACTIVITY, callingActivity);
    }

    /**
     * The documents the server lists, once asked for from the menu; a chosen one opens in PdfActivity.
     */
    private void showDocuments(String json) {
        // A null payload leaves the flag set, so a later broadcast that carries data can still
        // show the dialog.
        if (!mDocumentsRequested || json == null) {
            return;
        }
        // Cleared before the dialog is built, so one menu tap shows at most one dialog.
        mDocumentsRequested = false;
        // Gson needs the TypeToken to keep the element type as List<Data>.
        final List<Data> documents = new Gson().fromJson(json, new TypeToken<List<Data>>() {}.getType());
        List<String> names = new ArrayList<>();
        for (Data document : documents) {
            names.add(document.getName());
        }
        new MaterialDialog.Builder(this)
                .title(R.string.documents)
                .items(names)
                .itemsCallback((dialog, view, which, text) -> {
                    Intent intent = new Intent(this, PdfActivity.class);
                    // which is the tapped position in names; it is also the index into documents,
                    // because names was built from it in order.
                    intent.putExtra("id", documents.get(which).getId());
                    intent.putExtra("tag", documents.get(which).getTagId());
                    startActivity(intent);
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Both items stay hidden unless the user's settings enable them.
        menu.findItem(R.id.action_suggestions).setVisible(MyUserManager.getInstance().areSuggestionsEnabled());
        menu.findItem(R.id.action_documents).setVisible(MyUserManager.getInstance().areDocumentsEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_all_news) {
            startActivity(new Intent(this, AllNewsActivity.class));
        } else if (id == R.id.action_suggestions) {
            startActivity(new Intent(this, SuggestionsActivity.class));
        } else if (id == R.id.action_documents) {
            // The flag is set before the request, so showDocuments accepts the answering GET_DATA
            // broadcast.
            mDocumentsRequested = true;
            MyMessageManager.getInstance().getData(null, null);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Items not handled here go to the superclass.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
