package team.uplink.app.ui.controller.fragments.misc;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

/**
 * Plays the video of one stored media message and resumes at the saved position after recreation.
 */
public class VideoFragment extends Fragment {

    private static final String ID = "ID";
    private VideoView myVideoView;
    private ProgressDialog progDailog;
    private MediaController mediaControls;
    private int mPosition = 0;
    private String mId;
    private PhotoView mPhotoView;

    public static VideoFragment newInstance(String id) {

        VideoFragment fragment = new VideoFragment();

        Bundle bundle = new Bundle(1);

        bundle.putString(ID, id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state restores both the id and the playback position; a new instance always starts
        // at 0.
        if(savedInstanceState != null) {
            mId = savedInstanceState.getString("id", null);
            mPosition = savedInstanceState.getInt("Position");
        } else {
            mId = getArguments().getString(ID);
            mPosition = 0;
        }


        View rootView = inflater.inflate(R.layout.activity_video, container, false);

        if(mId != null) {
            MediaMessage mediaMessage = (MediaMessage) DbManager.getInstance().getMessage(mId);

            //set the media controller buttons
            if (mediaControls == null) {
                mediaControls = new MediaController(getActivity());
            }

            myVideoView = rootView.findViewById(R.id.video_view);

            //create a progress dialog while the video file is loading
            progDailog = new ProgressDialog(getActivity());
            //set a message for the progress dialog
            progDailog.setMessage(getString(R.string.loading) + "...");
            //let the user cancel the progress dialog
            progDailog.setCancelable(true);
            //show the progress dialog
            progDailog.show();

            // Any exception in this block is logged and closes the dialog; playback does not start.
            try {
                //set the media controller in the VideoView
                myVideoView.setMediaController(mediaControls);

                // A local file is preferred; only when none exists is the video streamed from the
                // server.
                if(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
                    //set the video path from local storage
                    myVideoView.setVideoURI(Uri.parse(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false)));
                } else {
                    //set the video path from server, passing auth headers through the hidden setVideoURI(Uri, Map) overload
                    Method method = myVideoView.getClass().getMethod("setVideoURI", Uri.class, Map.class);

                    // Holds the single Authorization header sent with the remote stream request.
                    Map<String, String> header = new HashMap<>(1);

                    // Basic scheme with the encoded credentials from MediaUtils; the URL is the
                    // GET URL, not the Glide URL used for images.
                    header.put("Authorization", "Basic " +
                            MediaUtils.getBase64AuthString());

                    method.invoke(myVideoView,
                            Uri.parse(MediaUtils.getChatMessageGetUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic())), header);
                }

                myVideoView.requestFocus();

                //we also set an setOnPreparedListener in order to know when the video file is ready for playback
                myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        //close the progress dialog and play the video
                        progDailog.dismiss();
                        // Runs only once the player is prepared, so playback resumes at the
                        // restored position, or 0 for a new instance. A page the pager builds off
                        // screen waits for setUserVisibleHint to start it.
                        myVideoView.seekTo(mPosition);
                        if (getUserVisibleHint()) {
                            myVideoView.start();
                        }
                    }
                });
                // VideoView reports a failed playback itself; the loading dialog goes
                myVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                    progDailog.dismiss();
                    return false;
                });
            } catch (Exception e) {
                progDailog.dismiss();
                Log.e("VideoFragment", "Video not playable", e);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (progDailog != null) {
            progDailog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false until the view is added and shown, so hints delivered before that
        // neither pause nor start playback.
        if(isVisible()) {

            if (!isVisibleToUser) {
                // pause when no longer visible
                myVideoView.pause();
            }

            if (isVisibleToUser) {
                // resume when visible
                myVideoView.start();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", mId);
        // Position is in milliseconds and is read first, before pausing, under the "Position" key
        // onCreateView restores.
        outState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    public void onPageChanged() {

    }

}
