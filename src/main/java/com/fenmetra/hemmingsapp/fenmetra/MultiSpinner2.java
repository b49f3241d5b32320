package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Spinner for one search facet ("make" or "model"). It shows the current choice as its text and,
 * on click, fetches the facet's values for the current filters and offers them in a
 * multi-choice dialog. OK reports the checked values to the listener.
 */
public class MultiSpinner2 extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    private String facetName = "";
    private ArrayList filters = new ArrayList();
    private ArrayList<String> selectedValues = new ArrayList<String>();
    private ArrayList<String> items = new ArrayList<String>();
    private ArrayList<String> keys = new ArrayList<String>();
    private boolean[] selected = new boolean[0];
    private MultiSpinnerListener listener;

    public MultiSpinner2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFacetName(String facetName) {
        this.facetName = facetName;
    }

    public void setFilters(ArrayList filters) {
        this.filters = filters;
    }

    public void setSelected(String value) {
        selectedValues.clear();
        if (value != null && value.length() > 0) {
            selectedValues.add(value);
        }
    }

    public void setSelected(ArrayList values) {
        selectedValues.clear();
        for (Object o : values) {
            selectedValues.add((String) o);
        }
    }

    /**
     * items may be empty: the values are fetched on click. text is shown as the current choice.
     */
    public void setItems(ArrayList<String> items, String text, MultiSpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        showText(text);
    }

    /**
     * Takes new filters and re-reads this facet's choice from them (makeFacet for "make",
     * modelFacet[] for "model"), then shows it.
     */
    public void reset(ArrayList filters) {
        this.filters = filters;
        selectedValues.clear();
        String param = "make".equals(facetName) ? "makeFacet" : "modelFacet[]";
        for (Object o : filters) {
            NameValuePair p = (NameValuePair) o;
            if (param.equals(p.getName())) {
                selectedValues.add(p.getValue());
            }
        }
        redraw();
    }

    public void redraw() {
        String text = "";
        for (String one : selectedValues) {
            if (text.length() > 0) text += ",";
            text += one;
        }
        showText(text);
    }

    private void showText(String text) {
        if (text == null || text.length() == 0) {
            text = "make".equals(facetName) ? "Any make" : "Any model";
        }
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { text }));
    }

    /**
     * Fetches the facet values through HMNMakeList or HMNModelList with the current filters.
     * The facet's own filter is left out; for models, makeFacet is sent as make. Entries with an
     * empty key (such as "Not Model Specific") are not offered.
     */
    private void loadItems() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Object o : filters) {
            NameValuePair p = (NameValuePair) o;
            if ("make".equals(facetName)) {
                if (!"makeFacet".equals(p.getName())) params.add(p);
            } else if ("makeFacet".equals(p.getName())) {
                params.add(new BasicNameValuePair("make", p.getValue()));
            } else if (!"modelFacet[]".equals(p.getName())) {
                params.add(p);
            }
        }

        ArrayList result = new ArrayList();
        try {
            if ("make".equals(facetName)) {
                result = new HMNMakeList(params).execute();
            } else {
                result = new HMNModelList(params).execute();
            }
        } catch (Exception e) {
        }

        items = new ArrayList<String>();
        keys = new ArrayList<String>();
        if (result.size() == 2) {
            ArrayList k = (ArrayList) result.get(0);
            ArrayList n = (ArrayList) result.get(1);
            for (int i = 0; i < k.size(); i++) {
                if (((String) k.get(i)).length() > 0) {
                    keys.add((String) k.get(i));
                    items.add((String) n.get(i));
                }
            }
        }
    }

    @Override
    public boolean performClick() {
        loadItems();

        selected = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            selected[i] = selectedValues.contains(items.get(i));
        }

        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDone();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    private void onDone() {
        ArrayList values = new ArrayList();
        ArrayList mapped = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                values.add(items.get(i));
                mapped.add(keys.get(i));
            }
        }

        setSelected(values);
        redraw();
        if (listener != null) {
            listener.onItemsSelected(selected, facetName, values, mapped);
        }
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected, String facetName, ArrayList values, ArrayList mapped);
    }
}
