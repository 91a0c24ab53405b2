/*
 * Spinner whose single displayed row is the comma-joined names of the checked items; a click opens
 * a multi-choice dialog over items and the parallel selection array instead of the usual dropdown.
 * Every change to selection goes through refresh to rebuild that row, and each tap in the dialog
 * is passed to the delegate, which may change other checks.
 */
package pt.priravan.aircourts.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.priravan.aircourts.R;

/**
 * Spinner that lets the user check several items; shows the checked ones
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface MultiSelectionSpinnerDelegate {
        void onItemClicked(int position);
    }

    public MultiSelectionSpinnerDelegate delegate;
    /**
     * items and selection are parallel arrays of the same length; setItems replaces both together.
     */
    String[] items = new String[0];
    boolean[] selection = new boolean[0];
    ArrayAdapter<String> adapter;
    AlertDialog dialog;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        setAdapter(adapter);
    }

    @Override
    public boolean performClick() {
        // The dialog takes selection as its initial checked state and is kept so onClick can
        // resync its list after the delegate runs.
        dialog = new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface d, int which, boolean isChecked) {
        selection[which] = isChecked;
        // The delegate is called without a null check, so it has to be set before the user opens
        // the dialog.
        delegate.onItemClicked(which);

        // The delegate may have changed other items
        for (int i = 0; i < selection.length; i++) {
            // The dialog only tracks its own taps, so every check is pushed back from selection.
            dialog.getListView().setItemChecked(i, selection[i]);
        }
        refresh();
    }

    public void setItems(List<String> items) {
        this.items = items.toArray(new String[0]);
        // A new all-unchecked array sized to the new items, so old checks don't carry over.
        selection = new boolean[this.items.length];
        refresh();
    }

    public void setSelection(int[] indices) {
        // Everything is cleared first, so indices is the whole selection; each index must be
        // within items.
        Arrays.fill(selection, false);
        for (int i : indices) {
            selection[i] = true;
        }
        refresh();
    }

    public List<Integer> getSelectedIndicies() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) selected.add(i);
        }
        return selected;
    }

    public boolean isIndexSelected(int i) {
        return selection[i];
    }

    public void setIndexSelected(int i, boolean selected) {
        selection[i] = selected;
        refresh();
    }

    /**
     * Shows the checked items, comma separated
     */
    void refresh() {
        List<String> names = new ArrayList<>();
        for (int i : getSelectedIndicies()) {
            names.add(items[i]);
        }
        adapter.clear();
        // The adapter holds one entry: items {A, B, C} with 0 and 2 checked show "A, C", and
        // nothing checked shows an empty row.
        adapter.add(TextUtils.join(", ", names));
    }
}
