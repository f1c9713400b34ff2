package team.uplink.app.ui.objects.views.richLinkPreview;

/**
 * Receives the result of {@link RichPreview#getPreview} on the main thread, with the url and the
 * position that were asked for.
 */
public interface ResponseListener {

    void onData(MetaData metaData, String extractedUrl, int pos);

    void onError(Exception e, int pos);
}
