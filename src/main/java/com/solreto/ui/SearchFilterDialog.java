/*
 * Shows a dialog with a date-range spinner and a sort-key spinner, preselected from the order key
 * and date passed to newInstance. onCreateDialog turns the stored date and key into spinner
 * positions, and the two getters turn the chosen positions back into a Date and a key. The OK
 * button has no listener of its own, so it only closes the dialog. onDismiss then hands this
 * dialog to the hosting activity if that activity implements OnFilterDismissListener, and the
 * activity can read the getters. The getters depend on onCreateDialog having run, because the
 * spinners are assigned there.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.keepinmind.altoadige.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SearchFilterDialog extends DialogFragment {

    private String orderBy;
    private Date date;

    private Spinner dateSpinner;
    private Spinner orderBySpinner;

    /**
     * Positions must line up with the entries of search_filter_order_by_values, because
     * getSelectedOrderBy indexes this array by the spinner position.
     */
    private String[] orderByValues = new String[] {
            "magazine_downloads",
            "publication_name",
            "published_at"
    };

    /**
     * Maps a date to a date-spinner position by its age in whole days: null gives 0, more than 300
     * days gives 1, more than 20 gives 2, and anything newer gives 3. For example, a date 30 days
     * old fails the first test and passes the second, giving 2, which getSelectedDate maps back to
     * one month ago.
     */
    private int dateToFilterIndex(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            return 0;
        }
        long rawDiff = calendar.getTimeInMillis() - date.getTime();
        long diff = TimeUnit.MILLISECONDS.toDays(rawDiff);

        if (diff > 300L) {
            // need filter by year
            return 1;
        } else if (diff > 20L) {
            // filter by month
            return 2;
        }
        return 3;
    }

    /**
     * Linear search for needle: a null needle selects position 0, and a value not found in the
     * array returns -1.
     */
    private static int indexOfOrderBy(String[] orderBy, String needle) {
        if (needle == null) {
            return 0;
        }
        int length = orderBy.length;
        for (int i = 0; i < length; ++i) {
            if (needle.equals(orderBy[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both values go into the arguments Bundle so that onCreateDialog can read them again when the
     * fragment is recreated; either value may be null.
     */
    public static SearchFilterDialog newInstance(String orderBy, Date date) {
        SearchFilterDialog searchFilterDialog = new SearchFilterDialog();
        Bundle bundle = new Bundle();
        bundle.putString("ORDER_BY", orderBy);
        bundle.putSerializable("DATE", date);
        searchFilterDialog.setArguments(bundle);
        return searchFilterDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_search_filter, null, false);

        orderBy = getArguments().getString("ORDER_BY");
        date = (Date) getArguments().getSerializable("DATE");

        dateSpinner = view.findViewById(R.id.spinner_order_date);
        orderBySpinner = view.findViewById(R.id.spinner_order_by);

        ArrayAdapter<CharSequence> dateAdapter = ArrayAdapter.createFromResource(getContext(), R.array.search_filter_date_values, android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateAdapter);
        dateSpinner.setSelection(dateToFilterIndex(date));

        ArrayAdapter<CharSequence> orderByAdapter = ArrayAdapter.createFromResource(getContext(), R.array.search_filter_order_by_values, android.R.layout.simple_spinner_dropdown_item);
        orderBySpinner.setAdapter(orderByAdapter);
        orderBySpinner.setSelection(indexOfOrderBy(orderByValues, orderBy));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.search_filter_title));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setView(view);

        return builder.create();
    }

    /**
     * Rebuilds a cutoff relative to the current time from the spinner position: 1 is one year
     * back, 2 is one month back, and 3 is seven days back. 0 or any other position returns null,
     * the same value that dateToFilterIndex maps to 0.
     */
    public Date getSelectedDate() {
        int index = dateSpinner.getSelectedItemPosition();
        Calendar calendar = Calendar.getInstance();
        switch (index) {
            case 1: {
                calendar.add(Calendar.YEAR, -1);
                return new Date(calendar.getTimeInMillis());
            }
            case 2: {
                calendar.add(Calendar.MONTH, -1);
                return new Date(calendar.getTimeInMillis());
            }
            case 3: {
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                return new Date(calendar.getTimeInMillis());
            }
            default:
                return null;
        }
    }

    public String getSelectedOrderBy() {
        int index = orderBySpinner.getSelectedItemPosition();
        return orderByValues[index];
    }

    public interface OnFilterDismissListener {
        void onFilterDismissed(DialogFragment dialog);
    }

    /**
     * Runs on every dismissal, including the OK button, so the listener sees whatever the spinners
     * hold at that moment.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof OnFilterDismissListener) {
            ((OnFilterDismissListener) activity).onFilterDismissed(this);
        }
    }
}
