package com.fenmetra.hemmingsapp.fenmetra;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches one further page of search results. Loader id k asks for the page after the first one
 * the list fetched itself: start = (k + 1) * 30, page_size = 30. The rows are those of HMNSearch.
 */
public class SearchLoader extends AsyncTaskLoader<ArrayList> {

    private int id;
    private ArrayList params;

    public SearchLoader(Context context) {
        super(context);
    }

    public void setParameters(int id, ArrayList params) {
        this.id = id;
        this.params = params;
    }

    @Override
    public ArrayList loadInBackground() {
        ArrayList list = new ArrayList(params);
        list.add(new BasicNameValuePair("page_size", "30"));
        list.add(new BasicNameValuePair("start", String.valueOf((id + 1) * 30)));

        try {
            return new HMNSearch(list).execute();
        } catch (Exception e) {
            return null;
        }
    }
}
