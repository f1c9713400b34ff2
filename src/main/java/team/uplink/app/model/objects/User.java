package team.uplink.app.model.objects;

/**
 * A user of the company. Two users are equal when their ids are, so lists of users can be
 * searched with contains.
 */
public class User {
    private String mId;
    private String mName;
    private long mImageTimestamp;

    public User(String id, String name, long imageTimestamp) {
        mId = id;
        mName = name;
        mImageTimestamp = imageTimestamp;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && mId.equals(((User) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
