/*
 * Response that reports one updated communication message: its string id, done marks, a timestamp
 * and text. It also carries the type, status code and a numeric request id held by the superclass.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateCommMessageResponse extends ResponseWithStatusCodeAndIdMessage {
    /**
     * The string message id, under "i", is separate from the long id passed to the superclass. The
     * two are not checked against each other.
     */
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("q")
    private List<DoneMark> mDoneMarks;
    /**
     * The key letters differ from the chat request message: timestamp is "a" and text is "t" here,
     * whereas "t" means timestamp there.
     */
    @SerializedName("a")
    private long mTimestamp;
    @SerializedName("t")
    private String mText;

    public UpdateCommMessageResponse(String messageId, List<DoneMark> doneMarks, long timestamp,
                                     String text, StatusCode statusCode, long id) {
        // The type is fixed to UPDATE_COMM_MESSAGE; status code and id come from the caller.
        super(MessageType.UPDATE_COMM_MESSAGE, statusCode, id);
        mMessageId = messageId;
        mDoneMarks = doneMarks;
        mTimestamp = timestamp;
        mText = text;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public List<DoneMark> getDoneMarks() {
        return mDoneMarks;
    }

    public void setDoneMarks(List<DoneMark> doneMarks) {
        this.mDoneMarks = doneMarks;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
