/*
 * Collects a suggestion title and text, sends them through MyMessageManager, and waits for a
 * broadcast reply before closing. Three receivers are registered on the ordered local broadcast
 * manager in onResume and removed in onPause, so replies reach this activity only while it is
 * resumed. A tap on the done view with both fields filled shows the progress overlay and sends the
 * request. A created reply finishes the activity, while an error tagged CREATE_SUGGESTION shows a
 * message and hides the overlay so the form can be sent again.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.SuggestionsCreatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.suggestion.SuggestionCreatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class CreateSuggestionActivity extends BaseActivity implements SuggestionCreatedHandler, ErrorMessageHandler, SnackBarMessageHandler, View.OnClickListener {

    private EditText mTitleEt;
    private EditText mTextEt;

    private ProgressBar mProgressBar;
    /**
     * Shown and hidden together with mProgressBar, so the two views always change visibility as a
     * pair.
     */
    private View mProgressBarInterceptor;
    private View mDoneButton;

    /**
     * Each receiver is created anew on every resume and set to null on pause, so null means it is
     * not registered.
     */
    private SuggestionsCreatedReceiver mSuggestionCreatedRcv;
    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_suggestion);
        mTitleEt = findViewById(R.id.title_et);
        mTextEt = findViewById(R.id.text_et);

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        mDoneButton = findViewById(R.id.done_layout);
        mDoneButton.setOnClickListener(this);

        initAppBar();
    }

    @Override
    protected void onResume() {
        // Paired with the unbinds in onPause, so a reply broadcast while the activity is paused is
        // not delivered to it.
        bindSuggestionCreatedReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unbindSuggestionCreatedReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.new_suggestion);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_suggestion);
    }

    private void bindSuggestionCreatedReceiver() {
        mSuggestionCreatedRcv = new SuggestionsCreatedReceiver();
        mSuggestionCreatedRcv.registerHandler(this);
        // The action is the company prefix plus a fixed suffix, so it only matches replies
        // broadcast with the same prefix.
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "CREATE_SUGGESTIONS_INTENT"
        );
        // The filter gets the highest system priority, which the ordered manager can use to rank
        // this receiver among others for the same action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mSuggestionCreatedRcv, filter);
    }

    private void unbindSuggestionCreatedReceiver() {
        // The null check lets unbind run when bind never did, and clearing the field stops a
        // second call from unregistering again.
        if (mSuggestionCreatedRcv != null) {
            mSuggestionCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mSuggestionCreatedRcv);
            mSuggestionCreatedRcv = null;
        }
    }

    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        // Unlike the other two filters, this one gets no priority and keeps the default.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mErrorMsgRcv, new IntentFilter(
                        MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"
                ));
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent"
        );
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mSnackbarMessageRcv, filter);
    }

    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Both fields must hold at least one character, or the tap does nothing. For example,
        // title "A" with empty text sends no request and shows no message.
        if (mTitleEt.getText().length() > 0 && mTextEt.getText().length() > 0) {
            createSuggestion(mTitleEt.getText().toString(), mTextEt.getText().toString());
        }
    }

    private void createSuggestion(String title, String text) {
        // The overlay goes up before the request and stays until handleErrorMessage hides it or
        // handleSuggestionCreated closes the screen.
        showProgressBar();
        MyMessageManager.getInstance().createSuggestion(title, text);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    @Override
    public void handleSuggestionCreated(String suggestionId) {
        // Any created reply closes the screen; the id is not read.
        finish();
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Every error shares the ERROR_INTENT action, so errors for other message types are
        // skipped and leave the overlay as it is.
        if (type == MessageType.CREATE_SUGGESTION) {
            // The view work is posted to the UI thread, so the handler may be called from any
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is attached to the activity's content root view.
                    ErrorMessageHelper.showErrorMessage(CreateSuggestionActivity.this.findViewById(android.R.id.content), error, type);
                    hideProgressBar();
                }
            });
        }
    }

    @Override
    public void handleSnackbarMessage(String payload) {

    }
}
