package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Grid of CustomGallery photos shown through the image loader. The adapter keeps its own copy of
 * the list; the CustomGallery objects themselves are shared with the caller.
 */
public class GalleryAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
    ImageLoader imageLoader;

    private boolean isActionMultiplePick;
    /**
     * Cell height in pixels: the screen width divided by the column count. 0 keeps the layout's
     * own height.
     */
    private int cellSize = 0;

    public GalleryAdapter(Context c, ImageLoader imageLoader) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = c;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setColumnNumber(int columns) {
        if (columns > 0) {
            cellSize = mContext.getResources().getDisplayMetrics().widthPixels / columns;
        }
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    public void selectAll(boolean selection) {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).isSelected = selection;
        }
        notifyDataSetChanged();
    }

    public ArrayList<CustomGallery> getSelected() {
        ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isSelected) {
                selected.add(data.get(i));
            }
        }
        return selected;
    }

    /**
     * Replaces the contents with the given items.
     */
    public void addAll(ArrayList<CustomGallery> files) {
        data.clear();
        data.addAll(files);
        notifyDataSetChanged();
    }

    public void changeSelection(View v, int position) {
        CustomGallery item = data.get(position);
        item.isSelected = !item.isSelected;
        setCheckBox(v, position, item.isSelected);
    }

    /**
     * Shows or hides the selection mark of a cell.
     */
    public void setCheckBox(View v, int position, boolean selected) {
        ((ViewHolder) v.getTag()).imgQueueMultiSelected.setVisibility(
                (isActionMultiplePick && selected) ? View.VISIBLE : View.GONE);
    }

    public void reorderItems(int from, int to) {
        CustomGallery item = data.remove(from);
        data.add(to, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_item, parent, false);
            holder = new ViewHolder();
            holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
            holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
            if (cellSize > 0) {
                convertView.getLayoutParams().height = cellSize;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        imageLoader.displayImage(data.get(position).sdcardPath, holder.imgQueue);
        setCheckBox(convertView, position, data.get(position).isSelected);

        return convertView;
    }

    static class ViewHolder {
        ImageView imgQueue;
        ImageView imgQueueMultiSelected;
    }
}
