package team.uplink.app.ui.objects.views.richLinkPreview;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import team.uplink.app.model.helper.HttpClient;

/**
 * Fetches a linked page and reads its title, description and image from the Open Graph meta
 * tags, else from its title and description tags.
 */
public class RichPreview {

    /**
     * Matches each whole meta start tag, whatever the order of its attributes; the attributes are
     * read out afterwards.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets a title span several lines, and the lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * OkHttp runs its callbacks on its own worker threads; posting through this handler moves the
     * results to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A url without scheme (www.…) is fetched over http. Pages that are not HTML give a MetaData
     * with an empty url.
     */
    public void getPreview(final ResponseListener listener, final String url, final int position) {
        Request request;
        try {
            request = new Request.Builder().url(url.matches("(?i)https?://.*") ? url : "http://" + url).build();
        } catch (IllegalArgumentException e) {
            listener.onError(e, position);
            return;
        }
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> listener.onError(e, position));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is reported like a network failure, e.g. "HTTP 404"; the
                // response is closed first to free the connection.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                MetaData metaData = new MetaData();
                // If there is no content type or it is not HTML, metaData keeps its empty url and
                // the listener still gets onData.
                MediaType type = response.body().contentType();
                if (type != null && type.subtype().contains("html")) {
                    // response.request().url() is the url reached after any redirects, against
                    // which relative image paths are resolved; the url that was asked for serves
                    // as the fallback page url.
                    readMetaData(response.body().string(), response.request().url(), url, metaData);
                }
                response.close();
                // The listener gets back the url it asked for, not the normalised one, so it can
                // match the answer to its request.
                mHandler.post(() -> listener.onData(metaData, url, position));
            }
        });
    }

    private static void readMetaData(String html, HttpUrl pageUrl, String url, MetaData metaData) {
        // Keys are lower-cased, so "OG:Title" and "og:title" count as one entry.
        Map<String, String> tags = new HashMap<>();
        Matcher matcher = META_TAG.matcher(html);
        while (matcher.find()) {
            // An Open Graph property attribute is preferred; a name attribute, as on a plain
            // description tag, is used otherwise.
            String key = getAttribute(matcher.group(), "property");
            if (key == null) {
                key = getAttribute(matcher.group(), "name");
            }
            String content = getAttribute(matcher.group(), "content");
            // The first tag for a key wins and later duplicates are ignored; the content is
            // HTML-unescaped, e.g. "&amp;" becomes "&".
            if (key != null && content != null && !tags.containsKey(key.toLowerCase(Locale.US))) {
                tags.put(key.toLowerCase(Locale.US), Html.fromHtml(content).toString().trim());
            }
        }
        String title = tags.get("og:title");
        Matcher titleTag = TITLE_TAG.matcher(html);
        // The title tag is used only when there is no og:title.
        if (title == null && titleTag.find()) {
            title = Html.fromHtml(titleTag.group(1)).toString().trim();
        }
        String description = tags.containsKey("og:description") ? tags.get("og:description") : tags.get("description");
        // With neither a title nor a description, metaData is left as for a non-HTML page.
        if (title != null || description != null) {
            metaData.setTitle(title);
            metaData.setDescription(description);
            metaData.setUrl(tags.containsKey("og:url") ? tags.get("og:url") : url);
            HttpUrl image = tags.containsKey("og:image") ? pageUrl.resolve(tags.get("og:image")) : null;
            metaData.setImageurl(image != null ? image.toString() : null);
        }
    }

    private static String getAttribute(String tag, String name) {
        // The leading \s keeps "name" from matching inside e.g. "data-name"; the value may be
        // double-quoted, single-quoted or bare up to whitespace or ">".
        Matcher matcher = Pattern.compile("(?i)\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        if (!matcher.find()) {
            return null;
        }
        // Only the group of the form that matched is set, e.g. content='a b' yields group 2, "a
        // b".
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
    }
}
