/*
 * Checks the staff search suggestions by going through the ContentResolver, and so through the
 * provider the manifest declares. The test clears the database and inserts three users with
 * DbManager. It then queries in three ways: the search suggestion path with "bob", CONTENT_URI
 * with "cid", and CONTENT_URI with the id "42" appended. names collects the SUGGEST_COLUMN_TEXT_1
 * value of each row in cursor order.
 */
package team.uplink.app.model.contentprovider;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.mqtt.objects.UserIf;

/** The staff search's suggestions, asked for through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class MembersSuggestionProviderTest {

    /**
     * Reads every row and closes the cursor; the order matters because the assertions compare
     * whole lists.
     */
    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        cursor.close();
        return names;
    }

    @Test
    public void usersAreSuggestedByNameAndFoundById() {
        // Clearing first keeps users stored by other tests out of the suggestions.
        DbManager.getInstance().deleteAllTables();
        // Bob is inserted before Bea, yet the first query expects Bea first, so the provider must
        // sort by name rather than by insertion.
        DbManager.getInstance().insertUsersIf(Arrays.asList(new UserIf("42", "Bob Brown", 1), new UserIf("bea", "Bea Bobbin", 1),
                new UserIf("cid", "Cid Carr", 1)));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // SUGGEST_URI_PATH_QUERY is the path the search framework uses to ask for suggestions.
        String query = "content://MembersSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY;
        // The search term goes in as the first selection argument, not in the uri; "bob" matches
        // inside "Bobbin" too.
        assertEquals(List.of("Bea Bobbin", "Bob Brown"), names(resolver.query(Uri.parse(query), null, null, new String[]{"bob"}, null)));
        assertEquals(List.of("Cid Carr"), names(resolver.query(MembersSuggestionProvider.CONTENT_URI, null, null, new String[]{"cid"}, null)));
        // The appended "42" is a user id, not a name, and it finds exactly one user.
        assertEquals(List.of("Bob Brown"), names(resolver.query(Uri.withAppendedPath(MembersSuggestionProvider.CONTENT_URI, "42"), null, null, null, null)));
    }
}
