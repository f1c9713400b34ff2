/*
 * Request to change a note: the new TextMessage, the note's topic, a timestamp and a mark flag,
 * all marked @Expose, plus an id for BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

public class UpdateNote extends BaseIdMessage {
    @Expose
    @SerializedName("n")
    private TextMessage mNote;
    @Expose
    @SerializedName("p")
    private String mNoteTopic;
    @Expose
    @SerializedName("t")
    private long mTimestamp;
    /**
     * A primitive boolean has no absent state, so every update writes true or false under "k";
     * UpdateNoteMark sends the flag alone, by note id.
     */
    @Expose
    @SerializedName("k")
    private boolean mMark;

    public UpdateNote(TextMessage note, String noteTopic, long timestamp, boolean mark, long id) {
        super(id);
        mNote = note;
        mNoteTopic = noteTopic;
        mTimestamp = timestamp;
        mMark = mark;
    }
}
