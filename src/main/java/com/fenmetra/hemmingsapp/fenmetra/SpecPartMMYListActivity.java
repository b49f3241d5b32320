/*
 * Keeps an editable list of entries. Each entry is a HashMap shown by its "mmy_label" value,
 * received under "spec_mmy_list" in the "params" bundle and handed back the same way when the
 * screen closes. Entries are added and edited by launching SpecPartMMYActivity, with request code
 * 19 for a new entry and 20 for replacing the entry at editIndex, and onActivityResult merges each
 * returned map into listData. An edit mode, toggled from the menu, makes the adapter show
 * checkboxes whose state lives in each map's "is_checked" key. Delete removes the ticked maps, and
 * that key is stripped before the list is returned.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpecPartMMYListActivity extends ActionBarActivity {
    private ListView listView;
    private Button addButton;
    /**
     * Read by the adapter on every getView call: true shows the row checkboxes, false hides them.
     */
    private Boolean isEdit = false;
    Context ctx;
    SharedPreferences pref;
    private Boolean isLoggedIn = false;
    private Map<String, Object> objs;
    ShippingAdapter adapter;
    private String userId;
    private ArrayList<Object> listData = new ArrayList<Object>();
    /**
     * Set in onCreateOptionsMenu and null until the action bar menu is built, which is why
     * showOption falls back to invalidateOptionsMenu.
     */
    private Menu mMenu;
    /**
     * Position of the row last tapped, so the request-20 result overwrites that same entry instead
     * of appending.
     */
    private int editIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_mmy_main);
        ctx = getApplicationContext();

        //check for arguments
        Intent intent = getIntent();
        Bundle extra = intent.getBundleExtra("params");

        // An empty list sends the user straight into the entry editor. A list with entries is
        // copied into listData before the adapter exists, because the adapter constructor sets
        // their ticks.
        ArrayList specMMYList = (ArrayList) extra.getSerializable("spec_mmy_list");
        if (specMMYList.size() > 0) {
            for (Object item : specMMYList) {
                listData.add(item);
            }
        } else {
            Intent i = new Intent(this, SpecPartMMYActivity.class);
            Bundle params = new Bundle();
            i.putExtra("params", params);
            startActivityForResult(i, 19);
        }
        addButton = (Button) findViewById(R.id.add_more_button);
        // The add button stays hidden until at least one entry exists; after the first editor
        // returns, onActivityResult shows it.
        if (listData.size() > 0) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(SpecPartMMYListActivity.this, SpecPartMMYActivity.class);
                Bundle extra = new Bundle();
                i.putExtra("params", extra);
                startActivityForResult(i, 19);
            }
        });

        listView = (ListView) findViewById(R.id.listView);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        // Must come after listData is filled: the constructor sets "is_checked" to false on every
        // entry present at this point, so getView and the delete loop can unbox it.
        adapter = new ShippingAdapter(ctx);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                HashMap lData = (HashMap) listData.get(position);
                // Remembered so onActivityResult (code 20) replaces this position; the current map
                // goes to the editor under "spec_mmy" so it opens with the entry's values.
                editIndex = position;

                Intent i = new Intent(SpecPartMMYListActivity.this, SpecPartMMYActivity.class);
                Bundle extra = new Bundle();
                extra.putSerializable("spec_mmy", lData);

                i.putExtra("params", extra);
                startActivityForResult(i, 20);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_only, menu);
        // Kept so hideOption and showOption can toggle items outside the menu callbacks.
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int position = 0;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_done:
                //save and go back
                Intent intent = getIntent();
                // Done and back both strip the "is_checked" key, which only this screen uses, then
                // return listData through the launching intent with RESULT_OK.
                Bundle params = new Bundle();
                //remove checkbox status

                for (position = 0; position < listData.size(); position ++) {
                    ((HashMap)listData.get(position)).remove("is_checked");
                }

                params.putSerializable("spec_mmy_list", listData);
                intent.putExtra("params", params);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.menu_item_edit:
                //toggle checkboxes
                hideOption(R.id.menu_item_done);
                hideOption(R.id.menu_item_edit);
                showOption(R.id.menu_item_delete);
                showOption(R.id.menu_item_cancel);
                // Edit mode swaps done and edit for delete and cancel and hides the add button;
                // notifyDataSetChanged makes getView rebuild rows with checkboxes visible.
                isEdit = true;
                addButton.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                return true;
            case R.id.menu_item_delete:
                //remove checked items
                showOption(R.id.menu_item_done);
                showOption(R.id.menu_item_edit);
                hideOption(R.id.menu_item_delete);
                hideOption(R.id.menu_item_cancel);
                isEdit = false;
                // Walks from the end so removing an entry does not shift the ones still to visit.
                // With three entries and positions 0 and 2 ticked, 2 is removed, 1 is kept and 0
                // is removed, leaving the old middle entry; a forward walk would skip the entry
                // sliding into a removed slot.
                for (position = listData.size() - 1; position >= 0; position --) {

                    Boolean isChecked = (Boolean) ((HashMap)(listData.get(position))).get("is_checked");

                    if (isChecked) {
                        listData.remove(position);
                    }
                }

                //close edit mode
                listView.clearChoices();
                // Unticks the checkbox views now on screen, since getView sets the checked state
                // only in edit mode.
                for (int j = 0; j < listView.getChildCount(); j++) {
                    View listElement = listView.getChildAt(j);
                    CheckBox cb = (CheckBox) listElement.findViewById(R.id.checkBox);
                    cb.setChecked(false);
                }
                // With no entries left the edit item stays hidden, matching onPrepareOptionsMenu.
                if (listData.size() == 0) hideOption(R.id.menu_item_edit); else showOption(R.id.menu_item_edit);
                addButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;
            case R.id.menu_item_cancel:
                //close edit mode
                showOption(R.id.menu_item_done);
                showOption(R.id.menu_item_edit);
                hideOption(R.id.menu_item_delete);
                hideOption(R.id.menu_item_cancel);
                isEdit = false;
                // Cancel drops the ticks too, so a later delete starts from none.
                for (position = 0; position < listData.size(); position ++) {
                    ((HashMap) listData.get(position)).put("is_checked", false);
                }
                listView.clearChoices();
                for (int j = 0; j < listView.getChildCount(); j++) {
                    View listElement = listView.getChildAt(j);
                    CheckBox cb = (CheckBox) listElement.findViewById(R.id.checkBox);
                    cb.setChecked(false);
                }
                addButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs when the menu is built or rebuilt: edit is offered only when entries exist, and
        // delete and cancel start hidden until edit mode shows them.
        if (listData != null && listData.size() == 0) hideOption(R.id.menu_item_edit);
        hideOption(R.id.menu_item_delete);
        hideOption(R.id.menu_item_cancel);

        return true;
    }

    private void hideOption(int id)
    {
        MenuItem item = mMenu.findItem(id);
        item.setVisible(false);
    }

    private void showOption(int id) {
        // Before the menu exists, a result can arrive first, as with the editor opened from
        // onCreate. In that case it only asks for a rebuild, and onPrepareOptionsMenu then decides
        // what is visible.
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(id);
            item.setVisible(true);
        } else {
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 19) {
            if(resultCode == RESULT_OK){
                //get data from intent, add to listData
                Bundle resultData = data.getBundleExtra("params");
                // The returned map is copied key by key into a fresh HashMap, with each key cast
                // to String. An empty map adds nothing.
                HashMap entry = new HashMap();

                HashMap mmyData = (HashMap) resultData.getSerializable("spec_mmy");

                for (Object key : mmyData .keySet()) {
                    entry.put((String) key, mmyData.get(key));
                }

                if (entry.size() > 0) {
                    // Each new entry gets an explicit false tick so the checkbox binding in
                    // getView and the delete loop can unbox it.
                    entry.put("is_checked", new Boolean(false));
                    listData.add(entry);
                    adapter.notifyDataSetChanged();
                    showOption(R.id.menu_item_edit);
                }


            }
            // Shown whatever the result code, so leaving the editor that onCreate opened for an
            // empty list still shows the add button.
            addButton.setVisibility(View.VISIBLE);
        } else if (requestCode == 20 && resultCode == RESULT_OK) {


            Bundle resultData = data.getBundleExtra("params");
            HashMap entry = new HashMap();

            HashMap mmyData = (HashMap) resultData.getSerializable("spec_mmy");

            for (Object key : mmyData .keySet()) {
                entry.put((String) key, mmyData.get(key));
            }

            if (entry.size() > 0) {
                entry.put("is_checked", new Boolean(false));
                // Replaces rather than appends, at the position stored when the row was tapped.
                listData.set(editIndex, entry);
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = getIntent();
        Bundle params = new Bundle();

        for (int i = 0; i < listData.size(); i ++) {
            ((HashMap) listData.get(i)).remove("is_checked");
        }

        params.putSerializable("spec_mmy_list", listData);
        intent.putExtra("params", params);
        setResult(RESULT_OK, intent);
        finish();
    }

    class ShippingAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Looks up a platform checkbox drawable by name at run time; the id is applied to each
         * visible checkbox in edit mode.
         */
        private int cbResourceId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

        ShippingAdapter(Context context){
            this.context = context;

            if (listData.size() > 0) {
                for (int i = 0; i < listData.size(); i ++) {
                    ((HashMap) (listData.get(i))).put("is_checked", false);
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Reuses the recycled row when one is given, so visibility, tick and text are set
            // again on every call.
            View rowView = (convertView == null)
                    ? inflater.inflate(R.layout.list_saved_search, parent, false)
                    : convertView;


            TextView savedSearch = (TextView) rowView.findViewById(R.id.saved_search);

            final CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkBox);
            if (!isEdit) {
                checkbox.setVisibility(View.GONE);
            } else {

                checkbox.setVisibility(View.VISIBLE);
                checkbox.setButtonDrawable(cbResourceId);
                // A recycled row shows the tick of the entry it is bound to now.
                checkbox.setChecked((Boolean) ((HashMap) listData.get(position)).get("is_checked"));
                // The listener captures this call's position and flips that entry's tick in
                // listData, which the delete step reads; the checkbox toggles its own displayed
                // state.
                checkbox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HashMap entry = (HashMap) listData.get(position);
                        entry.put("is_checked", !((Boolean) entry.get("is_checked")));

                    }
                });

            }

            if (position < listData.size()) {
                HashMap lData = (HashMap) listData.get(position);
                savedSearch.setText((String) lData.get("mmy_label"));
            }

            return rowView;
        }

        @Override
        public int getCount() {
            return listData.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the map; the activity reads listData directly.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }


    }

}
