/*
 * Holds an application entry with its topic, text, creator, tags and state; only the state can
 * change after construction.
 */
package team.uplink.app.model.objects;

import java.util.List;

public class Application {
    private String mTopic;
    private String mTitle;
    private String mText;
    private long mTimestamp;
    private String mCreator;
    private String mCreatorName;
    /**
     * Kept as passed, so changes the caller makes to the list show up here too.
     */
    private List<Tag> mTags;
    private ApplicationState mState;

    /**
     * Stores every argument as given, with no null checks.
     */
    public Application(String topic, String title, String text, long timestamp, String creator,
                       String creatorName, List<Tag> tags, ApplicationState state) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        mState = state;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public ApplicationState getState() {
        return mState;
    }

    /**
     * Replaces the whole state object, both id and title.
     */
    public void setState(ApplicationState state) {
        mState = state;
    }
}
