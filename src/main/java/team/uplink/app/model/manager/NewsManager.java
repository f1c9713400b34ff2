/*
 * Sends news requests and actions over MQTT and applies the matching incoming news messages to the
 * local news store. The outgoing methods wrap a message object as bytes with MessagePayloadCreator
 * and pass it to MyMessageManager.send under a fixed topic string. Each incoming handler returns
 * at once when news are disabled for the user. Otherwise it parses the JSON payload and reads its
 * "m" element, maps it to a response type with the shared Gson, then updates rows through
 * DbManager and announces the change through MessageBroadcaster. When a GET_NEWS response is
 * accepted, requests for the like and confirmed lists follow, which the likes and confirmed
 * handlers turn into flags on stored rows.
 */
package team.uplink.app.model.manager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.news.GetNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.GetSpecificNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsConfirmMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsConfirmResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsEavesdropperMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsGetConfirmedMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsGetConfirmedResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsLikeMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsLikesResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsReadMessage;
import team.uplink.app.mqtt.objects.messages.news.NewsReadResponse;
import team.uplink.app.mqtt.objects.messages.news.NewsResponse;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsMessage;
import team.uplink.app.mqtt.objects.messages.news.QueryNewsResponse;
import team.uplink.app.mqtt.objects.messages.news.SpecificNewsResponse;

/**
 * Stateless holder of static methods; all state lives in the DbManager and MyUserManager
 * singletons, and results reach the rest of the app only as broadcasts.
 */
public class NewsManager {

    /**
     * Reports that the news under the given topic was read, tagging the message with a fresh id
     * from DbManager so the reply can carry an id.
     */
    public static void sendNewsRead(IMqttClient target, String topic){
        MyMessageManager.send(target,
                "t/m/v1/news_read",
                MessagePayloadCreator.getBytes(new NewsReadMessage(topic, DbManager.getInstance().getNewMqttMessageId())),
                false,
                2);
    }

    /**
     * Sends a like or unlike for one topic; the stored like flag is not changed here but in
     * handleNewsLike when the reply arrives.
     */
    public static void sendNewsLike(IMqttClient target, String topic, boolean like){
        MyMessageManager.send(target,
                "t/m/v1/news_like",
                MessagePayloadCreator.getBytes(new NewsLikeMessage(topic, like, DbManager.getInstance().getNewMqttMessageId())),
                false,
                2);
    }

    /**
     * Sends the user's confirmation choice for a topic; the stored flag changes only in
     * handleNewsConfirm, after an OK reply.
     */
    public static void sendNewsConfirm(IMqttClient target, String topic, boolean confirmed){
        MyMessageManager.send(target,
                "b/m/v1/news_confirm",
                MessagePayloadCreator.getBytes(new NewsConfirmMessage(topic, confirmed, DbManager.getInstance().getNewMqttMessageId())),
                false,
                2);
    }

    /**
     * Asks which of the given topics are confirmed; handleGetNews calls it with a null target and
     * null topics.
     */
    public static void getNewsConfirmed(IMqttClient target, List<String> topics){
        MyMessageManager.send(target,
                "b/m/v1/news_confirmed",
                MessagePayloadCreator.getBytes(new NewsGetConfirmedMessage(topics, DbManager.getInstance().getNewMqttMessageId())),
                false,
                2);
    }

    /**
     * Requests news since the given time value, filtered by customTags; unlike the read, like and
     * confirm sends, no message id is attached.
     */
    public static void getNews(IMqttClient target, long since, List<String> customTags){
        MyMessageManager.send(target, "b/m/v1/news_request",
                MessagePayloadCreator.getBytes(new GetNewsMessage(since, customTags)),
                false,
                2);
    }

    /**
     * Sends a search; query and type are passed through unchanged, and the reply is handled by
     * handleQueryNews, which does not store anything.
     */
    public static void queryNews(IMqttClient target, long since, String query, int type) {
        MyMessageManager.send(target, "b/m/v1/news_query",
                MessagePayloadCreator.getBytes(new QueryNewsMessage(since, query, type)),
                false,
                2);
    }

    /**
     * Requests the listed topics with a fixed id of -1 instead of a fresh one from DbManager.
     */
    public static void getSpecificNews(IMqttClient target, List<String> topics) {
        MyMessageManager.send(target, "b/m/v1/news_specific",
                MessagePayloadCreator.getBytes(new GetSpecificNewsMessage(topics, -1L)),
                false,
                2);
    }

    /**
     * Sends the literal bytes "n_k" rather than a serialized message, using the platform default
     * charset of String.getBytes, with level 1 where the other sends use 2.
     */
    public static void getLikes(IMqttClient target){
        MyMessageManager.send(target,
                "b/m/v1/news_likes",
                "n_k".getBytes(),
                false,
                1);
    }

    /**
     * Applies a read-count reply: the count is stored and broadcast only when the status is OK and
     * the reply id is below zero, so an id of -1 updates the row while an id of 3 is ignored.
     */
    static void handleNewsRead(String payload) {
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        // Parsing happens before the try block, so only errors after this line become an
        // UNKNOWN_ERROR broadcast.
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsReadResponse response = gson.fromJson(content, NewsReadResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                if (response.getId() < 0) {
                    // If no row exists for the topic, the setter below throws and the catch
                    // broadcasts UNKNOWN_ERROR for NEWS_READ.
                    News news = DbManager.getInstance().getNewsWithTopic(response.getTopic());
                    news.setReadCount(response.getCount());
                    DbManager.getInstance().insertNews(news);
                    MessageBroadcaster.broadcastNewsRead(response.getTopic(), response.getCount());
                }
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_READ);
        }
    }

    /**
     * Like replies are read with the same NewsReadResponse type as read replies, using its topic,
     * id and count.
     */
    static void handleNewsLike(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsReadResponse response = gson.fromJson(content, NewsReadResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                News news = DbManager.getInstance().getNewsWithTopic(response.getTopic());
                // A non-negative id flips the stored like flag and broadcasts with true; a
                // negative id only refreshes the likes count and broadcasts with false, leaving
                // the flag as it was.
                if (response.getId() >= 0) {
                    news.setLike(!news.isLike());
                    news.setLikesCount(response.getCount());
                    DbManager.getInstance().insertNews(news);
                    MessageBroadcaster.broadcastNewsLike(response.getTopic(), response.getCount(), true);
                }
                else {
                    news.setLikesCount(response.getCount());
                    DbManager.getInstance().insertNews(news);
                    MessageBroadcaster.broadcastNewsLike(response.getTopic(), response.getCount(), false);
                }
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_LIKE);
        }
    }

    /**
     * Stores a batch of news from the server, keeping local-only state for topics already in the
     * database.
     */
    static void handleGetNews(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsResponse response = gson.fromJson(content, NewsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // For each non-null item whose topic is already stored, the local media download
                // status and confirmed flag are copied onto the incoming item so the insert below
                // keeps them instead of taking the server's values.
                for (NewsIf newsIf: response.getNews()) {
                    if (newsIf != null) {
                        News existingNews = DbManager.getInstance().getNewsWithTopic(newsIf.getTopic());
                        if (existingNews != null) {
                            newsIf.setMediaDownloadStatus(existingNews.getMediaDownloadStatus());
                            newsIf.setConfirmed(existingNews.isConfirmed());
                        }
                    }
                }
                // The full list, null entries included, goes to insertNewsListIf; a null list
                // makes the loop above throw and ends in an UNKNOWN_ERROR broadcast.
                DbManager.getInstance().insertNewsListIf(response.getNews());
                // The like flags and confirmed flags are requested again after each stored batch;
                // their replies set those flags through handleNewsLikes and handleNewsConfirmed.
                getLikes(null);
                getNewsConfirmed(null, null);
                MessageBroadcaster.broadcastGetNews();
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.GET_NEWS);
        }
    }

    /**
     * Turns search results into News objects that are broadcast as JSON but never written to the
     * database.
     */
    static void handleQueryNews(String payload) {
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            QueryNewsResponse response = gson.fromJson(content, QueryNewsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                List<News> newsList = new ArrayList<>();
                for (NewsIf item : response.getNews()) {
                    // Each result gets the current time as its local timestamp and NOT_DOWNLOADED
                    // as media status; the argument after isConfirmed is true only for a CONFIRM
                    // type that is not yet confirmed, so CONFIRM with confirmed false gives true
                    // and CONFIRM with confirmed true gives false.
                    newsList.add(new News(item.getTopic(), item.getTitle(),
                                          item.getText(), item.getMedia(),
                                          item.getTimestamp(), item.getCreator(),
                                          item.getCreatorName(), TagsHelper.getTags(item.getTags(), true), item.getType(),
                                          item.getReadCount(), item.getLikesCount(), item.getCommentsCount(),
                                          item.isPush(), item.isBoardActive(),
                                          System.currentTimeMillis(), item.getConfirmationType(), item.isConfirmed(),
                                          item.getConfirmationType() == NewsConfirmationType.CONFIRM && !item.isConfirmed(),
                                          MediaDownloadStatus.NOT_DOWNLOADED, item.getAttachments())
                    );
                }
                // An empty result list still broadcasts, as the JSON array "[]".
                MessageBroadcaster.broadcastQueryNews(gson.toJson(newsList));
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.QUERY_NEWS);
        }
    }

    /**
     * Builds the requested topics in the same way as handleQueryNews and broadcasts them as JSON
     * without storing them.
     */
    static void handleSpecificNews(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            SpecificNewsResponse response = gson.fromJson(content, SpecificNewsResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                List<News> newsList = new ArrayList<>();
                for (NewsIf item : response.getNews()) {
                    newsList.add(new News(item.getTopic(), item.getTitle(),
                            item.getText(), item.getMedia(),
                            item.getTimestamp(), item.getCreator(),
                            item.getCreatorName(), TagsHelper.getTags(item.getTags(), true), item.getType(),
                            item.getReadCount(), item.getLikesCount(), item.getCommentsCount(),
                            item.isPush(), item.isBoardActive(),
                            System.currentTimeMillis(), item.getConfirmationType(), item.isConfirmed(),
                            item.getConfirmationType() == NewsConfirmationType.CONFIRM && !item.isConfirmed(),
                            MediaDownloadStatus.NOT_DOWNLOADED, item.getAttachments())
                    );
                }
                MessageBroadcaster.broadcastSpecificNews(gson.toJson(newsList));
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SPECIFIC_NEWS);
        }
    }

    /**
     * Marks every stored news whose topic is in the reply as liked; topics not in the list keep
     * their current flag, so this only ever sets likes and never clears them.
     */
    static void handleNewsLikes(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsLikesResponse response = gson.fromJson(content, NewsLikesResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // Topics in the reply that are not stored locally are simply absent from this list
                // and are skipped.
                List<News> newsList = DbManager.getInstance().getNews(response.getTopics());

                for (News news: newsList) {
                    news.setLike(true);
                }

                DbManager.getInstance().insertNews(newsList);
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_LIKES);
        }
    }

    /**
     * Handles a pushed news item; no status code is checked, only that the payload mapped to a
     * non-null item.
     */
    static void handleNewsPublished(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsIf response = gson.fromJson(content, NewsIf.class);
            if (response != null) {

                News existingNews = DbManager.getInstance().getNewsWithTopic(response.getTopic());
                // A topic not seen before is inserted, adds a notification under NEWS_INDEX and is
                // broadcast as published.
                if (existingNews == null) {
                    DbManager.getInstance().insertNewsIf(response);
                    NotificationsManager.getInstance()
                            .addNotification(NotificationsManager.NEWS_INDEX);
                    MessageBroadcaster.broadcastNewsPublished(response.getTopic());
                }
                else {
                    // A repeated topic is stored again with its local media status and confirmed
                    // flag kept, and with no notification or broadcast.
                    response.setMediaDownloadStatus(existingNews.getMediaDownloadStatus());
                    response.setConfirmed(existingNews.isConfirmed());
                    DbManager.getInstance().insertNewsIf(response);
                }
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_TEXT);
        }
    }

    /**
     * Stores the comment count sent for one topic and broadcasts it; a topic with no stored row
     * throws and is reported as an UNKNOWN_ERROR for NEWS_EAVESDROPPER.
     */
    static void handleNewsEavesdropper(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsEavesdropperMessage response = gson.fromJson(content, NewsEavesdropperMessage.class);
            if (response != null) {

                News news = DbManager.getInstance().getNewsWithTopic(response.getTopic());
                news.setCommentsCount(response.getCount());
                DbManager.getInstance().insertNews(news);
                MessageBroadcaster.broadcastNewsEavesdropper(response.getTopic(), response.getCount());
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_EAVESDROPPER);
        }
    }

    static void handleNewsDeleted(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            // The deleted topic is read as a string from the "p" field inside "m"; a missing field
            // throws here and ends in the error broadcast.
            JsonElement idElement = content.getAsJsonObject().get("p");
            String topic = idElement.getAsString();
            if (topic != null) {

                DbManager.getInstance().deleteNews(topic);
                MessageBroadcaster.broadcastNewsDeleted(topic);
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_DELETE);
        }
    }

    /**
     * Replaces a stored news item with the edited version found under "m" then "n".
     */
    static void handleNewsUpdated(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            JsonElement newsElement = content.getAsJsonObject().get("n");
            NewsIf newsIf = gson.fromJson(newsElement, NewsIf.class);
            if (newsIf != null) {
                News oldNews = DbManager.getInstance().getNewsWithTopic(newsIf.getTopic());
                // The read, likes and comments counts, the media download status and the confirmed
                // flag come from the stored row, so an edit changes content but not these values;
                // with no stored row the item is inserted as sent.
                if (oldNews != null) {
                    newsIf.setReadCount(oldNews.getReadCount());
                    newsIf.setLikesCount(oldNews.getLikesCount());
                    newsIf.setCommentsCount(oldNews.getCommentsCount());
                    newsIf.setMediaDownloadStatus(oldNews.getMediaDownloadStatus());
                    newsIf.setConfirmed(oldNews.isConfirmed());
                }
                DbManager.getInstance().insertNewsIf(newsIf);
                // The update is broadcast whether or not the topic existed before.
                MessageBroadcaster.broadcastNewsUpdated(newsIf.getTopic());
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_UPDATE);
        }
    }

    /**
     * Applies a confirm reply by switching on its status code directly instead of using
     * isStatusCodeOk.
     */
    static void handleNewsConfirm(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsConfirmResponse response = gson.fromJson(content, NewsConfirmResponse.class);
            if (response != null) {
                switch (response.getStatusCode()){
                    case OK:
                        // Only replies with a non-negative id are acted on, in both branches;
                        // negative ids are ignored whatever the status.
                        if (response.getId() >= 0) {

                            News news = DbManager.getInstance().getNewsWithTopic(response.getTopic());
                            // The confirmed value comes from the reply, so a reply with false
                            // clears the stored flag.
                            news.setConfirmed(response.isConfirmed());
                            DbManager.getInstance().insertNews(news);
                            MessageBroadcaster.broadcastNewsConfirm(response.getTopic(), response.isConfirmed());
                        }
                        break;
                    default:
                        // A non-OK status is forwarded to listeners with the server's own code and
                        // type rather than UNKNOWN_ERROR.
                        if (response.getId() >= 0)
                            MessageBroadcaster.broadcastError(response.getStatusCode(), response.getType());
                        break;
                }
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_CONFIRM);
        }
    }

    /**
     * Sets the confirmed flag on stored news whose topics the server lists; as in handleNewsLikes,
     * flags are only set to true here, never cleared.
     */
    static void handleNewsConfirmed(String payload){
        if (!MyUserManager.getInstance().areNewsEnabled())
            return;

        Gson gson = MyMessageManager.getInstance().getGson();
        JsonElement content = new JsonParser().parse(payload).getAsJsonObject().get("m");
        try {
            NewsGetConfirmedResponse response = gson.fromJson(content, NewsGetConfirmedResponse.class);
            if (response != null) {
                if (MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                    List<News> newsList = DbManager.getInstance().getNews(response.getTopics());

                    for (News news: newsList) {
                        news.setConfirmed(true);
                    }

                    DbManager.getInstance().insertNews(newsList);
                    // The reply type is broadcast after the flags are stored, with no per-topic
                    // detail.
                    MessageBroadcaster.broadcastMinionResponse(response.getType());
                }
            }
        }
        catch (Exception e)
        {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.NEWS_CONFIRMED);
        }
    }
}
