/*
 * Shows the user's own suggestions in a list, reloading them from MyMessageManager on every resume
 * and on pull-to-refresh. Receivers for the list reply, token notices and errors are registered in
 * onResume and removed in onPause, each on a company-prefixed action. A refresh turns the spinner
 * on after a 50 ms delay and requests the list. The list reply fills the adapter and clears the
 * spinner, as does a MY_SUGGESTIONS error. A MY_SUGGESTIONS token notice requests the list again,
 * a row tap opens SuggestionMessagingActivity with that suggestion as JSON, and the toolbar's new
 * action opens CreateSuggestionActivity.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.MySuggestionsReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.SuggestionsTokenReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.suggestion.MySuggestionsHandler;
import team.uplink.app.mqtt.handler.suggestion.SuggestionsTokenHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;
import team.uplink.app.ui.controller.adapters.suggestion.SuggestionsAdapter;

public class SuggestionsActivity extends BaseActivity
        implements MySuggestionsHandler, SuggestionsTokenHandler, ErrorMessageHandler {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private MySuggestionsReceiver mMySuggestionsReceiver;
    private SuggestionsTokenReceiver mSuggestionTokenReceiver;
    private ErrorMessageReceiver mErrorMsgRcv;
    private MinionResponseReceiver mMinionResponseRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);

        mRecyclerView = findViewById(R.id.suggestions_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
        // The adapter starts empty and is filled by handleMySuggestions. The click handler reads
        // the row position from the clicked view's tag, so each row's tag must hold an Integer, or
        // the unboxing cast throws.
        mRecyclerView.setAdapter(new SuggestionsAdapter(new ArrayList<Suggestion>(), view -> {
            Intent intent = new Intent(SuggestionsActivity.this, SuggestionMessagingActivity.class);
            int pos = (int) view.getTag();
            Suggestion suggestion = ((SuggestionsAdapter) mRecyclerView.getAdapter()).getSuggestion(pos);
            // The suggestion is passed as Gson JSON under the "json" key, so the opened activity
            // must read that key as a Suggestion.
            intent.putExtra("json", new Gson().toJson(suggestion, Suggestion.class));
            startActivity(intent);
        }));

        mSwipeRefreshLayout = findViewById(R.id.suggestions_srl);

        initAppBar();

        // Called once per creation with a null argument, not on each resume.
        MyMessageManager.getInstance().getBrokerSecret(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindMySuggestionsReceiver();
        bindSuggestionTokenReceiver();
        bindErrorMessageReceiver();

        // The listener is set on resume and cleared on pause, so a pull while paused sends no
        // request.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setUpdating();
            }
        });

        // Clears any spinner left from before the pause, before setUpdating turns it on again.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Every resume reloads the list. This includes returning from CreateSuggestionActivity
        // after it finishes, so a newly created suggestion shows up.
        setUpdating();
    }

    @Override
    protected void onPause() {

        unbindMySuggestionsReceiver();
        unbindSuggestionTokenReceiver();
        unbindErrorMessageReceiver();

        // The spinner is cleared here because the receivers that would stop it are now
        // unregistered.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter's click listener, whose lambda holds a reference to this activity.
        if (mRecyclerView != null
                && mRecyclerView.getAdapter() != null
                && mRecyclerView.getAdapter() instanceof SuggestionsAdapter) {
            ((SuggestionsAdapter) mRecyclerView.getAdapter()).removeOnClickListener();
        }
        super.onDestroy();
    }

    /**
     * The guard checks mRecyclerView, but the work is posted on mSwipeRefreshLayout. Each call
     * queues its own runnable, so a pull soon after a resume sends two list requests about 50 ms
     * after each call.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            mSwipeRefreshLayout.postDelayed(() -> {
                mSwipeRefreshLayout.setRefreshing(true);

                // The request goes out inside the delayed runnable, at the same moment the spinner
                // turns on.
                MyMessageManager.getInstance().getMySuggestions();
            }, 50L);
        }
    }

    private void bindMySuggestionsReceiver() {
        mMySuggestionsReceiver = new MySuggestionsReceiver();
        mMySuggestionsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "GET_SUGGESTIONS_INTENT"
        );
        // Same highest priority as the token receiver, for ranking on the ordered manager.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mMySuggestionsReceiver, filter);
    }

    private void unbindMySuggestionsReceiver() {
        if (mMySuggestionsReceiver != null) {
            mMySuggestionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mMySuggestionsReceiver);
            mMySuggestionsReceiver = null;
        }
    }

    private void bindSuggestionTokenReceiver() {
        mSuggestionTokenReceiver = new SuggestionsTokenReceiver();
        mSuggestionTokenReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "SUGGESTIONS_TOKEN_INTENT"
        );
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mSuggestionTokenReceiver, filter);
    }

    private void unbindSuggestionTokenReceiver() {
        if (mSuggestionTokenReceiver != null) {
            mSuggestionTokenReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mSuggestionTokenReceiver);
            mSuggestionTokenReceiver = null;
        }
    }

    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mErrorMsgRcv, new IntentFilter(
                        MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"
                ));
    }

    /**
     * The same null-guarded pattern as the other unbinds, so repeated calls do nothing.
     */
    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.suggestions, menu);
        // The title is set only here, once the menu is inflated, because initAppBar does not set
        // it.
        getSupportActionBar().setTitle(R.string.my_suggestions);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.suggestions_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void handleMySuggestions(final List<Suggestion> suggestions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SuggestionsAdapter) mRecyclerView.getAdapter()).update(suggestions);
                // A list reply, or its error, stops the spinner started by setUpdating.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void handleSuggestionsToken(MessageType type) {
        // Only a MY_SUGGESTIONS token triggers another fetch, and other types are dropped. This
        // fetch does not turn the spinner on, but its reply still replaces the list.
        switch (type) {
            case MY_SUGGESTIONS:
                MyMessageManager.getInstance().getMySuggestions();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Errors for other message types arrive on the same action and are ignored here.
        if (type == MessageType.MY_SUGGESTIONS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(SuggestionsActivity.this.findViewById(android.R.id.content), error, type);
                    // The failed list request ends the spinner that setUpdating started.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                break;
            case R.id.action_new:
                startActivity(new Intent(this, CreateSuggestionActivity.class));
                break;
            default:
                break;
        }
        // super is still called for handled items, and its result is returned instead of true.
        return super.onOptionsItemSelected(item);
    }
}
