/*
 * Shows one stored media message's image full-screen in a zoomable PhotoView. The message id comes
 * from the fragment arguments on first creation and from saved state after recreation. It is
 * looked up through DbManager and loaded with Glide, from the local storage path when that file
 * exists and otherwise from a URL built from the message's media source and topic.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import team.uplink.app.GlideApp;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class PhotoFragment extends Fragment {

    private static final String ID = "ID";
    private String mId;

    /**
     * Stores the id under the "ID" argument key, which onCreateView reads whenever there is no
     * saved state, so fragments must be built here rather than with a bare constructor.
     */
    public static PhotoFragment newInstance(String id) {

        PhotoFragment fragment = new PhotoFragment();

        Bundle bundle = new Bundle(1);

        bundle.putString(ID, id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // After recreation the id comes from the "id" key written in onSaveInstanceState, not from
        // the "ID" argument key.
        if(savedInstanceState != null) {
            mId = savedInstanceState.getString("id", null);
        } else {
            mId = getArguments().getString(ID);
        }


        View rootView = inflater.inflate(R.layout.activity_photo, container, false);

        // A null id, for example a saved state without "id", leaves the inflated layout with an
        // empty PhotoView and no lookup.
        if(mId != null) {
            // The message with this id must be a MediaMessage, or the cast throws.
            MediaMessage mediaMessage = (MediaMessage) DbManager.getInstance().getMessage(mId);

            PhotoView photoView = rootView.findViewById(R.id.photo_view);

            // The same storage path, with false as its second argument, is computed for the
            // existence check and for the load, so both refer to one file.
            if(MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
                GlideApp.with(this)
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(photoView);
            } else {
                GlideApp.with(this)
                        .load(MediaUtils.getChatMessageGlideUrl(mediaMessage.getMediaSrc(), mediaMessage.getTopic()))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .addListener(new RequestListener<Drawable>() {
                                         @Override
                                         public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                             return false;
                                         }
                                         @Override
                                         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                             return false;
                                         }
                                     })
                        .into(photoView);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under "id", the key that onCreateView reads after recreation.
        outState.putString("id", mId);
    }

}
