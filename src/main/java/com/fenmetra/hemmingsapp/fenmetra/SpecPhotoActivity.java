/*
 * Shows and edits the photos of a classified or part spec passed in the "params" bundle, then
 * returns the spec as the activity result. The spec's existing images seed imageData and matching
 * grid items in init. Picks from the gallery activity (request 200) run through a PhotoLoader, and
 * its results are appended to both lists. Deletes and drag-drops change both lists at the same
 * index and, in edit mode, post the change to the server. saveSpec writes imageData back into the
 * spec, and for new touched specs into the "car_spec_list" preference, before each exit path
 * finishes the activity.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.adobe.mobile.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Photo step for a classified or part spec. imageData (server and loader maps) and galleryItems
 * (grid items) are kept parallel, so index i in one always describes the same photo as index i in
 * the other.
 */
public class SpecPhotoActivity extends ActionBarActivity implements View.OnClickListener, DynGridView.DynGridViewListener, LoaderManager.LoaderCallbacks<ArrayList>{
    DynGridView gridGallery;

    Handler handler;
    GalleryAdapter adapter;
    ViewSwitcher viewSwitcher;
    private FrameLayout fl;
    Button  btnGalleryPickMul;
    ProgressDialog progressDialog;
    private Context ctx;
    private LoaderManager loadManager;
    private String[] allPath;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Bundle extra;
    private ClassifiedSpec specData;
    private PartSpec partData;
    private String objId, objType;
    /**
     * Cap on total photos: 35 by default, lowered to 25 for parts and raised to 50 for dealer or
     * auction users in onCreate. The picker is only offered the slots that remain.
     */
    private int maxImageSelection = 35;
    /**
     * Each entry is a string map from the spec or the loader, read for the keys image_local_url,
     * image_uri and image_id.
     */
    private ArrayList<Object> imageData = new ArrayList<Object>();
    /**
     * Count of shown photos. It is incremented on each add and reset to galleryItems.size() after
     * a delete, and it feeds the remaining-slot count sent to the picker.
     */
    private int totalImage = 0;
    private ArrayList<CustomGallery> galleryItems = new ArrayList<CustomGallery>();
    /**
     * Grid position captured on long click and consumed by onDropCompleted, which sets it back to
     * -1 afterwards.
     */
    private int beginDragPosition = -1;
    private DragController dragController;
    private boolean isPart = false;
    private boolean isUploading = false;
    /**
     * Each pick batch uses a new loader id, so initLoader creates a fresh loader instead of
     * returning the earlier one that still holds the old paths.
     */
    private int loadId = 0;
    /**
     * Recomputed in init from device width; both the grid layout and the drop-position math in
     * onDropCompleted depend on it.
     */
    private int numColumns = 4;
    private boolean isEdit = false;
    /**
     * Captured in onCreateOptionsMenu. The item click listener and deleteSelectedItem dereference
     * it, so they rely on the options menu having been created first.
     */
    private Menu menu;
    private Boolean mIsDealerAuction = false;
    private String uploadFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_image);

        ctx = getApplicationContext();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");

        extra = getIntent().getBundleExtra("params");

        // Edit mode needs is_edit to be exactly "1". Only then are obj_id and obj_type read, and
        // they are later sent with delete, reorder and loader requests.
        String isFromEditStr = extra.getString("is_edit", "");
        if ((isFromEditStr.length() > 0) && "1".equals(isFromEditStr)) {
            isEdit = true;
            objId = extra.getString("obj_id", "");
            objType = extra.getString("obj_type", "");
        }

        Serializable s = extra.getSerializable("spec");
        // The spec type is chosen by class name: a class whose name contains PartSpec is cast to
        // PartSpec, and anything else to ClassifiedSpec.
        if (s.getClass().getName().contains("PartSpec")) {
            isPart = true;
            partData = (PartSpec)s;
            this.maxImageSelection = 25;
        } else {
            specData = (ClassifiedSpec)s;

            SharedPreferences pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
            String user_info_obj = pref.getString("user_info_obj", "");

            if ((user_info_obj != null) && (user_info_obj.length() > 0)) {
                // The stored user info is a serialized HashMap; a non-empty dealer_id or
                // auction_id marks a dealer or auction account.
                HashMap hObj = (HashMap) ObjectSerializer.deserialize(user_info_obj);

                String dealer_id = (String) hObj.get("dealer_id");
                String auction_id = (String) hObj.get("auction_id");

                if (((dealer_id != null) && (dealer_id.length() > 0)) || ((auction_id != null && (auction_id.length() > 0)))) {
                    this.mIsDealerAuction = true;
                    this.maxImageSelection = 50; // for dealer or auction accounts
                }
            }
        }

        // Copies the spec's images into imageData, so removals and reorders change this list
        // rather than the spec's own list until saveSpec sets it back.
        if (isPart) {
            for(Object o: partData.getSpecImage()){
                imageData.add(o);
            }
        } else {
            for(Object o: specData.getSpecImage()){
                imageData.add(o);
            }
        }

        // The ImageLoader singleton must be initialised before GalleryAdapter uses it. The default
        // configuration is applied only when no earlier init has run.
        if(!imageLoader.isInited()){
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        init();

        // send event
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Channel", "Classifieds");
        data.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:PlaceClassified:AddPhotos", data);
        Analytics.trackAction("HEM:Classifieds:PlaceClassified:AddPhotos", data);
    }

    private void init(){
        // Allows one column per 90 units of device width, truncated; for example, a width of 400
        // gives 4 columns.
        numColumns = (int) (MainActivity.DEVICE_WIDTH / 90.0F);

        handler = new Handler();
        gridGallery = (DynGridView) findViewById(R.id.gridPhoto);
        gridGallery.setFastScrollEnabled(true);
        gridGallery.setNumColumns(numColumns);
        gridGallery.setSelection(2);

        gridGallery.setDynGridViewListener(this);
        dragController = new DragController(this);
        dragController.setDragListener(this);
        gridGallery.setDragController(dragController);

        adapter = new GalleryAdapter(getApplicationContext(), imageLoader);
        adapter.setColumnNumber(numColumns);
        adapter.setMultiplePick(true);
        gridGallery.setAdapter(adapter);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        // Child 1 stays displayed until photos exist; both the seeding loop below and
        // onLoadFinished switch to child 0.
        viewSwitcher.setDisplayedChild(1);
        fl = (FrameLayout) findViewById(R.id.msg_layout);

        // On first creation totalImage is still 0 here, so the message layout stays hidden until
        // the seeding loop below finds photos.
        if (totalImage > 0)
            fl.setVisibility(View.VISIBLE);
        else
            fl.setVisibility(View.GONE);

        if(this.imageData.size() > 0){
            for (int index = 0; index < this.imageData.size(); index++) {
                CustomGallery custom = new CustomGallery();
                HashMap<String, String> temp = (HashMap<String, String>)this.imageData.get(index);
                
                if(temp.containsKey("image_local_url")) {
                	String path = temp.get("image_local_url");
                	if(path.indexOf("file:") == -1) {
                    	custom.sdcardPath = "file://" + temp.get("image_local_url");
                    }
                    else {
                    	custom.sdcardPath = temp.get("image_local_url");
                    }
                }
                else {
                	custom.sdcardPath = temp.get("image_uri");
                }
                
                this.galleryItems.add(custom);
                totalImage++;
            }

            viewSwitcher.setDisplayedChild(0);
            if (totalImage > 0)
                fl.setVisibility(View.VISIBLE);

            // Clears the selection flags before the items reach the adapter, so no photo starts
            // out selected.
            clearSelectedFlag();
            adapter.addAll(galleryItems);
            adapter.selectAll(false);
        }

        // long click, hard click actually, to engage drag-drop
        gridGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Remember the source index; the drop handler moves the entry at this index in
                // both imageData and galleryItems.
                beginDragPosition = position;

                ImageView dragHandle = (ImageView) view.findViewById(R.id.imgQueue);

                // enable dragging from the item's handle
                gridGallery.setDragEnabled(true, dragHandle);
                dragController.setDragEnabled(true);

                return true;
            }
        });


        gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid position indexes galleryItems directly, which relies on the adapter
                // showing galleryItems in the same order.
                final CustomGallery data = galleryItems.get(position);
                if(data.isSelected){
                    data.isSelected = false;
                } else {
                    data.isSelected = true;
                }

                // Selecting any photo turns the menu item and the button into Delete. With none
                // selected, edit mode hides the button and a new spec shows Next.
                if(isItemSelected()){
                    btnGalleryPickMul.setVisibility(View.VISIBLE);
                    menu.findItem(R.id.menu_item_addphoto).setTitle("Delete");
                    btnGalleryPickMul.setText("Delete");
                } else {
                    menu.findItem(R.id.menu_item_addphoto).setTitle("Add");
                    if(isEdit){
                        btnGalleryPickMul.setVisibility(View.GONE);
                    } else {
                        btnGalleryPickMul.setText("Next");
                    }

                }

                adapter.setCheckBox(view, position, data.isSelected);
            }
        });

        btnGalleryPickMul = (Button) findViewById(R.id.btnGalleryPickMul);

        if(isEdit){
            btnGalleryPickMul.setVisibility(View.GONE);
        }

        btnGalleryPickMul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With photos selected the button deletes them. Otherwise it saves and returns the
                // spec with a step flag: "stepp" for parts and for dealer or auction classifieds,
                // "step4" for other classifieds.
                if(isItemSelected()){
                    // delete photo
                    deleteSelectedItem();
                } else {
                    saveSpec();

                    // Reuses the launching intent as the result, replacing its params bundle with
                    // the updated spec.
                    Intent upload_intent = getIntent();
                    Bundle upload_params = new Bundle();

                    if(isPart) {
                        upload_params.putSerializable("spec", partData);

                        // for step number
                        upload_params.putString("stepp", "1");
                    } else {
                        upload_params.putSerializable("spec", specData);

                        // for step number
                        if(mIsDealerAuction) {
                            upload_params.putString("stepp", "1");
                        }
                        else {
                            upload_params.putString("step4", "1");
                        }
                    }

                    upload_intent.putExtra("params", upload_params);

                    setResult(RESULT_OK, upload_intent);
                    finish();
                }
            }
        });

        loadManager = this.getLoaderManager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 200 is the multi-pick gallery. Its chosen paths are kept in allPath, which
        // onCreateLoader reads when the loader is created.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            allPath = data.getStringArrayExtra("all_path");

            if(allPath != null && allPath.length > 0){
                // forceLoad starts loading right away; the id then advances for the next batch.
                loadManager.initLoader(loadId, null, this).forceLoad();
                loadId++;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_photo, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent upload_intent;
        Bundle upload_params;

        switch (item.getItemId()) {
            case R.id.menu_item_addphoto:
                if(isItemSelected()){
                    // delete photo
                    deleteSelectedItem();

                    // back to add mode
                    item.setTitle("Add");

                    if(isEdit){
                        btnGalleryPickMul.setVisibility(View.GONE);
                    } else {
                        btnGalleryPickMul.setText("Next");
                    }
                } else {
                    // Opens the multi-pick gallery limited to the free slots; for example, a
                    // maximum of 35 with 10 photos present passes 25.
                    Intent i = new Intent("hmn.ACTION_MULTIPLE_PICK");
                    Bundle params = new Bundle();
                    int remainPhoto = maxImageSelection - totalImage;
                    params.putInt(CustomGalleryActivity.KEY_MAX_IMAGE_SELECTION_LIMIT, remainPhoto);
                    i.putExtras(params);
                    startActivityForResult(i, 200);
                }

                break;
            // Done saves the spec and returns it without the step flag that the Next button adds.
            case R.id.menu_item_donephoto:
                saveSpec();

                upload_intent = getIntent();
                upload_params = new Bundle();

                if(isPart) {
                    upload_params.putSerializable("spec", partData);
                } else {
                    upload_params.putSerializable("spec", specData);
                }
                upload_intent.putExtra("params", upload_params);

                setResult(RESULT_OK, upload_intent);
                finish();
                break;
        }

        return true;
    }

    /**
     * Returns true as soon as any grid item is selected, and false when none is or the list is
     * empty.
     */
    private boolean isItemSelected(){
        for(int index = 0; index < galleryItems.size(); index++){
            final CustomGallery data = galleryItems.get(index);
            if(data.isSelected) return true;
        }

        return false;
    }

    private void deleteSelectedItem(){
        // Walks backwards, so removing index i does not shift the indices still to be checked. The
        // same index is removed from imageData to keep the two lists aligned.
        for(int index = (galleryItems.size() - 1); index >= 0; index--){
            final CustomGallery data = galleryItems.get(index);
            if(data.isSelected) {
                galleryItems.remove(index);
                // An item with no imageData entry at that index is only dropped from the grid.
                // Otherwise the server is asked to delete its image_id, with obj_id and obj_type
                // added in edit mode.
                if(this.imageData.size() > index) {
                    HashMap<String, String> obj = (HashMap<String, String>)this.imageData.get(index);

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("image_id", obj.get("image_id")));

                    if(isEdit){
                        params.add(new BasicNameValuePair("obj_id", objId));
                        params.add(new BasicNameValuePair("obj_type", objType));
                    }

                    new HMNHttpPostHandler("placement/deleteimage", params).execute();

                    this.imageData.remove(index);
                }
            }
        }

        // totalImage is resynced to the grid count so the picker limit reflects the deletions.
        totalImage = galleryItems.size();
        if (galleryItems.size() == 0) {
            fl.setVisibility(View.GONE);
        }

        menu.findItem(R.id.menu_item_addphoto).setTitle("Add");
        if(isEdit) {
            btnGalleryPickMul.setVisibility(View.GONE);
        } else {
            btnGalleryPickMul.setText("Next");
        }

        adapter.addAll(galleryItems);
    }

    /**
     * Resets every item's isSelected flag; set writes back the same object, so the list order is
     * unchanged.
     */
    private void clearSelectedFlag(){
        for(int index = 0; index < galleryItems.size(); index++){
            final CustomGallery data = galleryItems.get(index);
            data.isSelected = false;
            galleryItems.set(index, data);
        }
    }

    @Override
    public Loader<ArrayList> onCreateLoader(int id, Bundle args) {
        // The dialog shown here is dismissed in onLoadFinished once the loader delivers its
        // results.
        progressDialog.show();

        // The loader receives the picked paths and, in edit mode, the object id and type.
        PhotoLoader loader = new PhotoLoader(ctx);
        loader.setParameters(allPath);
        if(isEdit) {
            loader.setObjId(objId);
            loader.setObjType(objType);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList> loader, ArrayList list) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Only result maps with image_local_url are kept. Each is appended to both imageData and
        // galleryItems, so an entry lacking that key is dropped from both lists.
        for(int index = 0; index < list.size(); index++){
            HashMap<String, String> hm = (HashMap<String, String>)list.get(index);

            CustomGallery custom = new CustomGallery();

            if(hm.containsKey("image_local_url")) {
                custom.sdcardPath = hm.get("image_local_url");
               
                this.imageData.add(hm);
                this.galleryItems.add(custom);
                totalImage++;
            }
        }

        viewSwitcher.setDisplayedChild(0);
        if (totalImage > 0)
            fl.setVisibility(View.VISIBLE);

        clearSelectedFlag();
        adapter.addAll(galleryItems);

        adapter.selectAll(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList> loader) {

    }

    @Override
    public void onDragStart() {

    }

    @Override
    public void onDragStop() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDropCompleted(float movePosX, float movePosY) {
        // disable DynGridView dragging
        gridGallery.setDragDisabled();

        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Column width is estimated from the screen width plus 200 pixels; for example, 1080 px
        // and 4 columns give (1080+200)/4 = 320.
        int cellWidth = (displayMetrics.widthPixels + 200) / numColumns; // estimated column width
        int curPosition;

        // Shifting X by half a cell makes the floor below land on the nearest column rather than
        // the one to the left.
        movePosX += cellWidth / 2;

        // determine new position to move view
        int vPosY = (int) Math.floor((movePosY - (100 * MainActivity.DEVICE_DENSITY)) / (100 * MainActivity.DEVICE_DENSITY));
        int vPosX = (int) Math.floor(movePosX / cellWidth);

        if (vPosY < 0) vPosY = 0;
        curPosition = (vPosY * numColumns) + vPosX;

        if(curPosition > (galleryItems.size() - 1)){
            curPosition = galleryItems.size() - 1;
        }

        if (curPosition < 0) {
            curPosition = 0;
        }

        this.adapter.reorderItems(beginDragPosition, curPosition);

        // The lists are moved only when both indices are in range. Both get the same
        // remove-then-insert, so they stay aligned.
        if(this.imageData != null && this.imageData.size() > beginDragPosition && this.imageData.size() > curPosition) {
            HashMap<String, String> dragged = (HashMap<String, String>) this.imageData.get(beginDragPosition);
            this.imageData.remove(beginDragPosition);
            this.imageData.add(curPosition, dragged);

            CustomGallery m = this.galleryItems.get(beginDragPosition);
            this.galleryItems.remove(beginDragPosition);
            this.galleryItems.add(curPosition, m);

            // In edit mode the full new order of image_ids is posted, together with the object id
            // and type.
            if(isEdit) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                for (int i = 0; i < this.imageData.size(); i++) {
                    params.add(new BasicNameValuePair("image_ids[]", ((HashMap<String, String>) this.imageData.get(i)).get("image_id")));
                }

                params.add(new BasicNameValuePair("obj_id", objId));
                params.add(new BasicNameValuePair("obj_type", objType));

                new HMNHttpPostHandler("placement/reorder_image", params).execute();
            }
        }

        beginDragPosition = -1;
    }

    @Override
    public void onItemClick(View view, int position, int selectedColumnNum) {

    }

    @Override
    public void onItemsChanged(int oldPosition, int newPosition) {
    }

    /**
     * Writes imageData back into the spec and refreshes its title. Then, for a touched spec
     * outside edit mode, it stores the spec in the car_spec_list preference.
     */
    private void saveSpec() {
        if (isPart){
            partData.setSpecImage(this.imageData);
            partData.setTitle();
        } else {
            specData.setSpecImage(this.imageData);
            specData.setTitle();
        }

        if ((this.isPart && this.partData.isTouched() && !isEdit) || (!this.isPart && this.specData.isTouched() && !isEdit)){
            // Save it to local storage
            SharedPreferences pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            ArrayList<Object> carSpecArr = new ArrayList<Object>();

            // Index -1 means the spec is not stored yet: it is appended, given its working index,
            // and that index is saved. Otherwise the stored entry at the working index is replaced
            // in place.
            int working_index = pref.getInt("working_car_spec_index", -1);
            if (working_index == -1) {
                String arr = pref.getString("car_spec_list", "");
                if (arr.length() > 0) {
                    ArrayList<Object> storedSpecs = (ArrayList<Object>) ObjectSerializer.deserialize(arr);
                    for (Object o : storedSpecs) {
                        carSpecArr.add(o);
                    }
                }

                if (isPart) {
                    carSpecArr.add(this.partData);
                    this.partData.setWorkingIndex(carSpecArr.size() - 1);
                } else {
                    carSpecArr.add(this.specData);
                    this.specData.setWorkingIndex(carSpecArr.size() - 1);
                }

                working_index = carSpecArr.size() - 1;
            } else {
                String arr = pref.getString("car_spec_list", "");
                ArrayList<Object> storedSpecs = (ArrayList<Object>) ObjectSerializer.deserialize(arr);
                for (Object o : storedSpecs) {
                    carSpecArr.add(o);
                }

                if (isPart) {
                    carSpecArr.set(working_index, this.partData);
                } else {
                    carSpecArr.set(working_index, this.specData);
                }
            }

            // The count, the list and the working index are written in one editor and committed
            // together.
            editor.putInt("car_spec_count", carSpecArr.size());
            editor.putString("car_spec_list", ObjectSerializer.serialize(carSpecArr));
            editor.putInt("working_car_spec_index", working_index);
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back saves like Done and returns the spec as an OK result instead of just closing.
        saveSpec();

        Intent upload_intent = getIntent();
        Bundle upload_params = new Bundle();

        if (isPart){
            upload_params.putSerializable("spec", partData);
        } else {
            upload_params.putSerializable("spec", specData);
        }
        upload_intent.putExtra("params", upload_params);

        setResult(RESULT_OK, upload_intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the image loader's memory and disk caches when the activity is destroyed.
        super.onDestroy();
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }
}
