/*
 * A read-only content provider that serves member search results to Android's search framework.
 * Query URIs are matched against three patterns, and each match is answered with a cursor from
 * DbManager. Delete, insert, update and getType do nothing and return 0 or null, and onCreate
 * needs no setup.
 */
package team.uplink.app.model.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import team.uplink.app.model.manager.DbManager;

public class MembersSuggestionProvider extends ContentProvider
{

    /**
     * Its authority must equal AUTHORITY for URIs built from it to match the patterns below.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://MembersSuggestionProvider/users");
    private static final String AUTHORITY = "MembersSuggestionProvider";
    private static final int SUGGESTIONS_USERS = 1;
    private static final int SEARCH_USERS = 2;
    private static final int GET_USERS = 3;
    /**
     * Built when the provider instance is created, so matching is ready before the first query.
     */
    private UriMatcher mUriMatcher = buildUriMatcher();


    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(final Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        Cursor cursor;

        String query;

        switch (mUriMatcher.match(uri))
        {
            case SUGGESTIONS_USERS:
                // Suggestion and search queries both read their term from selectionArgs[0], so
                // callers must pass at least one selection argument. With null or empty args, this
                // line throws.
                query = selectionArgs[0];
                cursor = DbManager.getInstance().queryUsersCursor(query);
                break;
            case SEARCH_USERS:
                query = selectionArgs[0];
                cursor = DbManager.getInstance().queryUsersCursor(query);
                break;
            case GET_USERS:
                // The "#" pattern only matches a numeric last segment, so for example users/42
                // yields the id "42".
                final String userId = uri.getLastPathSegment();
                cursor = DbManager.getInstance().getUsersCursor(userId);
                break;
            default:
                // Unmatched URIs return null rather than an empty cursor.
                cursor = null;
        }
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        return 0;
    }

    private UriMatcher buildUriMatcher()
    {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // search suggestions
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS_USERS);

        // for searchable
        matcher.addURI(AUTHORITY, "users", SEARCH_USERS);

        // to get a particular user
        matcher.addURI(AUTHORITY, "users/#", GET_USERS);
        return matcher;
    }

}
