/*
 * Holds an application state as id and title, read from the JSON keys "i" and "t"; neither field
 * changes after construction.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

public class ApplicationState {
    @SerializedName("i")
    private String mId;
    @SerializedName("t")
    private String mTitle;

    public ApplicationState(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
