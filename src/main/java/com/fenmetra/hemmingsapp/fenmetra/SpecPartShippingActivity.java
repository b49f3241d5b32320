/*
 * Lets the user pick how a part ships and keeps its list of shipping-cost rows. The choice and the
 * rows arrive in the "params" bundle and go back the same way. The choice is an index from 0 to 3
 * set by four radio buttons, and only choice 3 keeps rows and shows the cost list. Rows are maps
 * made by SpecPartShippingCostActivity: request 16 appends a new row, and request 17 replaces the
 * row at editIndex. ShippingAdapter and every listener read and change the shared listData
 * directly. The menu switches between a normal mode (done, edit) and an edit mode (delete,
 * cancel), where each row's tick is kept under an "is_checked" key that is removed before the list
 * is returned.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpecPartShippingActivity extends ActionBarActivity {

    private RadioButton shippingNotIncluded;
    private RadioButton localPickup;
    private LinearLayout shippingCostLayout;

    private RadioButton freeShipping;
    private RadioButton shippingCost;

    private Map<String, String> objs;
    Context ctx;
    SharedPreferences pref;

    ShippingAdapter adapter;
    private ListView listView;
    private Button addButton;
    private Menu mMenu;

    /**
     * Rows shared by the adapter, the listeners and the result; a row is read through keys such as
     * cost, service_name, formatted_cost and shipto_zone, and carries a Boolean "is_checked" only
     * while this screen is open.
     */
    private ArrayList<HashMap> listData = new ArrayList<HashMap>();
    /**
     * True from the edit menu item until delete or cancel; the adapter shows the row checkboxes
     * only while it is true.
     */
    private Boolean isEdit = false;

    private String userId;
    private Boolean isLoggedIn = false;

    /**
     * Position of the row last sent out with request 17; onActivityResult puts the edited row back
     * at this same position.
     */
    private int editIndex = 0;

    /**
     * Shipping choice: 0 not included, 1 local pickup, 2 free, 3 with cost; -1 leaves all four
     * radio buttons unchecked.
     */
    private int shippingIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_shipping);

        ctx = this.getApplicationContext();

        // The caller must supply "params" holding a "spec_shipping" list, because both the bundle
        // and the list are dereferenced without a null check.
        Bundle params = getIntent().getBundleExtra("params");

        // Checking the key first keeps -1 when no choice was sent, instead of the 0 that getInt
        // returns for a missing key.
        if (params.get("spec_shipping_index") != null) {
            shippingIndex = params.getInt("spec_shipping_index");
        }
        ArrayList savedCosts = (ArrayList) params.getSerializable("spec_shipping");

        shippingCostLayout = (LinearLayout) findViewById(R.id.shipping_cost_layout);
        // With choice 3 but no saved rows, the layout stays hidden here and is shown when the cost
        // screen returns.
        if (shippingIndex == 3 && savedCosts.size() > 0) {
            shippingCostLayout.setVisibility(View.VISIBLE);
        } else {
            shippingCostLayout.setVisibility(View.GONE);
        }

        if (savedCosts.size() > 0) {
            listData.addAll(savedCosts);
        } else if (shippingIndex == 3) {
            Intent costIntent = new Intent(SpecPartShippingActivity.this, SpecPartShippingCostActivity.class);
            Bundle cost_params = new Bundle();
            costIntent.putExtra("params", cost_params);
            // Request code 16 means add a row; 17, used from the row click, means edit one.
            startActivityForResult(costIntent, 16);
        }

        shippingNotIncluded = (RadioButton) findViewById(R.id.ship_not_include_check);
        localPickup = (RadioButton) findViewById(R.id.local_pickup_check);

        freeShipping = (RadioButton) findViewById(R.id.free_check);
        shippingCost = (RadioButton) findViewById(R.id.cost_check);

        switch (shippingIndex) {
            case 0:
                shippingNotIncluded.setChecked(true);
                break;
            case 1:
                localPickup.setChecked(true);
                break;
            case 2:
                freeShipping.setChecked(true);
                break;
            case 3:
                shippingCost.setChecked(true);
                break;
            default:
                break;
        }

        // Each click handler unchecks the other three buttons itself. Picking 0, 1 or 2 also hides
        // the cost list and discards every row, so an empty list goes back for those choices.
        shippingNotIncluded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shippingIndex = 0;
                localPickup.setChecked(false);
                freeShipping.setChecked(false);
                shippingCost.setChecked(false);
                shippingCostLayout.setVisibility(View.GONE);
                listData.clear();
            }
        });

        localPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shippingIndex = 1;
                shippingNotIncluded.setChecked(false);
                freeShipping.setChecked(false);
                shippingCost.setChecked(false);
                shippingCostLayout.setVisibility(View.GONE);
                listData.clear();
            }
        });

        freeShipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shippingIndex = 2;
                shippingNotIncluded.setChecked(false);
                localPickup.setChecked(false);
                shippingCost.setChecked(false);
                shippingCostLayout.setVisibility(View.GONE);
                listData.clear();
            }
        });

        shippingCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shippingIndex = 3;
                shippingNotIncluded.setChecked(false);
                localPickup.setChecked(false);
                freeShipping.setChecked(false);

                // Only the first switch to choice 3 with no rows opens the cost screen; after
                // that, rows are added with the add button.
                if (listData.size() == 0) {
                    Intent costIntent = new Intent(SpecPartShippingActivity.this, SpecPartShippingCostActivity.class);
                    Bundle cost_params = new Bundle();
                    costIntent.putExtra("params", cost_params);
                    startActivityForResult(costIntent, 16);
                }
            }
        });

        addButton = (Button) findViewById(R.id.add_more_button);
        // The add button appears only once there are rows; request 16's result handler shows it
        // after the first cost screen.
        if (listData.size() > 0) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent costIntent = new Intent(SpecPartShippingActivity.this, SpecPartShippingCostActivity.class);
                Bundle cost_params = new Bundle();
                costIntent.putExtra("params", cost_params);
                startActivityForResult(costIntent, 16);
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Keeps the row checkboxes from taking focus, so that a tap on the row still reaches the
        // item click listener.
        listView.setItemsCanFocus(false);

        adapter = new ShippingAdapter(ctx);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row map is sent to the edit screen under "spec_shipping_cost", and editIndex
                // records where its replacement belongs.
                HashMap row = listData.get(position);

                editIndex = position;

                Intent costIntent = new Intent(SpecPartShippingActivity.this, SpecPartShippingCostActivity.class);
                Bundle cost_params = new Bundle();
                cost_params.putSerializable("spec_shipping_cost", row);
                costIntent.putExtra("params", cost_params);
                startActivityForResult(costIntent, 17);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_only, menu);
        // The menu is kept so that hideOption and showOption can find items, which means those
        // helpers work only after this method has run.
        this.mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_cancel:

                showOption(R.id.menu_item_done);
                showOption(R.id.menu_item_edit);

                hideOption(R.id.menu_item_delete);
                hideOption(R.id.menu_item_cancel);

                isEdit = false;

                // Cancel drops the ticks too, so a later delete starts from none.
                for (int i = 0; i < listData.size(); i++) {
                    listData.get(i).put("is_checked", false);
                }

                listView.clearChoices();

                // Only the row views on screen exist as children, so their boxes are unticked
                // directly before notifyDataSetChanged rebinds them.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    CheckBox chk = (CheckBox) listView.getChildAt(i).findViewById(R.id.checkBox);
                    chk.setChecked(false);
                }

                addButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

                break;

            case R.id.menu_item_delete:

                showOption(R.id.menu_item_done);

                hideOption(R.id.menu_item_delete);
                hideOption(R.id.menu_item_cancel);

                isEdit = false;

                // Walks from the end so that each removal shifts only rows already checked.
                // Example: rows 0, 1 and 2 with 1 and 2 ticked; i=2 removes row 2, then i=1
                // removes row 1, leaving row 0. A forward walk would skip the row after each one
                // removed.
                for (int i=listData.size()-1; i>=0; i--) {
                    // Every row carries "is_checked", set by the adapter constructor for loaded
                    // rows and by onActivityResult for new or edited ones.
                    Boolean isChecked = (Boolean) listData.get(i).get("is_checked");
                    if (isChecked) {
                        listData.remove(i);
                    }
                }

                listView.clearChoices();

                for (int i = 0; i < listView.getChildCount(); i++) {
                    CheckBox chk = (CheckBox) listView.getChildAt(i).findViewById(R.id.checkBox);
                    chk.setChecked(false);
                }

                // With nothing left to select, the edit item is hidden until a new row is added.
                if (listData.size() == 0) {
                    hideOption(R.id.menu_item_edit);
                } else {
                    showOption(R.id.menu_item_edit);
                }

                addButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

                break;

            case R.id.menu_item_edit:
                hideOption(R.id.menu_item_done);
                hideOption(R.id.menu_item_edit);

                showOption(R.id.menu_item_delete);
                showOption(R.id.menu_item_cancel);

                // The add button is hidden during edit mode; delete and cancel both show it again.
                addButton.setVisibility(View.GONE);

                isEdit = true;

                adapter.notifyDataSetChanged();

                return true;
            case R.id.menu_item_done:

                // The launching intent is reused as the result, and its "params" extra is replaced
                // by the new bundle.
                Intent returnIntent = getIntent();
                Bundle addResult = new Bundle();

                // Removes the screen-only tick flag so that the caller gets just the row data.
                for (int i=0; i<listData.size(); i++) {
                    listData.get(i).remove("is_checked");
                }

                addResult.putSerializable("spec_shipping", listData);
                addResult.putInt("spec_shipping_index", shippingIndex);
                returnIntent.putExtra("params", addResult);
                setResult(RESULT_OK, returnIntent);
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Edit is offered only when rows exist, and delete and cancel start hidden until edit mode
        // is entered.
        if (listData != null && listData.size() == 0) {
            hideOption(R.id.menu_item_edit);
        }

        hideOption(R.id.menu_item_delete);
        hideOption(R.id.menu_item_cancel);

        return true;
    }

    private void hideOption(int id) {
        MenuItem item = mMenu.findItem(id);
        item.setVisible(false);
    }

    private void showOption(int id) {
        MenuItem item = mMenu.findItem(id);
        item.setVisible(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For request 16 the cost list and add button are shown whatever the result, cancel
        // included. A row is appended only on OK and only if it has both cost and service_name, so
        // the empty map that comes back from a blank form is dropped.
        if (requestCode == 16) {
            shippingCostLayout.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);

            if (resultCode == RESULT_OK) {
                Bundle result = data.getBundleExtra("params");
                HashMap costResult = (HashMap) result.getSerializable("spec_shipping_cost");
                if (costResult.size() > 0 && costResult.containsKey("cost") && costResult.containsKey("service_name")) {
                    // New rows start unticked, so that edit mode and delete can read the flag.
                    costResult.put("is_checked", new Boolean(false));
                    listData.add(costResult);
                    adapter.notifyDataSetChanged();
                }

                if (listData.size() > 0) {
                    showOption(R.id.menu_item_edit);
                }
            }
        } else if (requestCode == 17 && resultCode == RESULT_OK) {
            Bundle result = data.getBundleExtra("params");
            HashMap costResult = (HashMap) result.getSerializable("spec_shipping_cost");
            if (costResult.size() > 0 && costResult.containsKey("cost") && costResult.containsKey("service_name")) {
                costResult.put("is_checked", new Boolean(false));
                listData.set(editIndex, costResult);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Back works like done: the list, without tick flags, and the choice are returned with
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = getIntent();
        Bundle addResult = new Bundle();

        for (int i=0; i<listData.size(); i++) {
            listData.get(i).remove("is_checked");
        }

        addResult.putSerializable("spec_shipping", listData);
        addResult.putInt("spec_shipping_index", shippingIndex);
        returnIntent.putExtra("params", addResult);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Draws each row from the enclosing listData, so changes made elsewhere appear after
     * notifyDataSetChanged.
     */
    class ShippingAdapter extends BaseAdapter {
        private final Context context;
        private int cbResourceId;

        ShippingAdapter(Context context) {
            // Looks up a platform checkbox drawable by name at run time; getIdentifier returns 0
            // when there is no such resource.
            cbResourceId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            this.context = context;

            // Rows loaded from the caller have no tick flag yet, so each one is set to unticked
            // here.
            if (listData.size() > 0) {
                for (int i=0; i<listData.size(); i++) {
                    HashMap item = listData.get(i);
                    item.put("is_checked", false);
                }
            }
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map; the callers here read rows from
            // listData directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_saved_search, parent, false);
            }

            TextView searchTxt = (TextView) convertView.findViewById(R.id.saved_search);

            final CheckBox itemCB = (CheckBox) convertView.findViewById(R.id.checkBox);
            if (isEdit == false) {
                itemCB.setVisibility(View.GONE);
            } else {
                itemCB.setVisibility(View.VISIBLE);
                itemCB.setButtonDrawable(cbResourceId);
                // A reused row view shows the tick of the row it is bound to now.
                itemCB.setChecked((Boolean) listData.get(position).get("is_checked"));

                // The click flips the flag stored on the row itself, read fresh from listData at
                // the position captured when the view was bound.
                itemCB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean isChecked = (Boolean) listData.get(position).get("is_checked");
                        listData.get(position).put("is_checked", !isChecked);
                    }
                });
            }

            if (position < listData.size()) {
                HashMap listItems = listData.get(position);
                Object costTxt = listItems.get("formatted_cost");
                Object shiptoTxt = listItems.get("shipto_zone");
                Object serviceTxt = listItems.get("service_name");
                // String concatenation turns a missing key into the text "null" in the row label.
                searchTxt.setText(costTxt + " " + shiptoTxt + " " + serviceTxt);
            }

            return convertView;
        }
    }
}
