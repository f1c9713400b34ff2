package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Multiple choice list whose summary names the chosen entries. Stores the set of chosen entry
 * values.
 */
public class MultiSelectPreference extends MultiSelectListPreference {

    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        setSummary(getSummaryText(new ArrayList<>(getValues())));
    }

    /**
     * The entries of the given values, in the order of the list, joined by ", ".
     */
    public String getSummaryText(ArrayList<String> selectedValues) {
        StringBuilder summary = new StringBuilder();
        CharSequence[] values = getEntryValues();
        for (int i = 0; i < values.length; i++) {
            if (selectedValues.contains(values[i].toString())) {
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(getEntries()[i]);
            }
        }
        return summary.toString();
    }
}
