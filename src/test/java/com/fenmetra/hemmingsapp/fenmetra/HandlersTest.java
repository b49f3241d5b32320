/*
 * Calls the request handlers directly against the test server inherited from ApiServerTestBase.
 * Each handler is built from name/value pairs, and execute() returns a list of rows. The
 * assertions check totals, filtering, paging, list shapes and the row an HTTP error yields. One
 * HMNSearch is reused through setParameters, so a handler keeps its parameters between executions.
 * The server is stopped only at the end of the last method, after every request that needs it.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** The first commit's search handlers against the running API stand-in. */
public class HandlersTest extends ApiServerTestBase {

    /**
     * Pairs consecutive arguments as key then value. With an odd count, kv[i + 1] throws
     * ArrayIndexOutOfBoundsException. No arguments give the empty list that the make and category
     * calls pass.
     */
    private static List<NameValuePair> params(String... kv) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < kv.length; i += 2)
            list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return list;
    }

    @Test
    public void searchNarrowsByFilterAndPages() {
        HMNSearch all = new HMNSearch(params("adtypeFacet", "Vehicles for Sale", "page_size", "5", "start", "0"));
        // Copied, so that executing the same handler again cannot alter the first page held here.
        ArrayList first = new ArrayList(all.execute());
        assertEquals(5, first.size());
        // totalCount counts every match (12), while the page holds only page_size (5) rows.
        assertEquals(12, all.totalCount);

        HMNSearch ford = new HMNSearch(params("adtypeFacet", "Vehicles for Sale", "makeFacet", "Ford"));
        ArrayList fords = ford.execute();
        assertEquals(4, ford.totalCount);
        // Each row returned for the Ford filter must name Ford in its ymmb field.
        for (Object row : fords)
            assertTrue(((String) ((HashMap) row).get("ymmb")).contains("Ford"));

        // Same handler with start moved from 0 to 5: none of the five ids on this page may appear
        // in the first page's text.
        all.setParameters(params("adtypeFacet", "Vehicles for Sale", "page_size", "5", "start", "5"));
        ArrayList second = all.execute();
        assertEquals(5, second.size());
        for (Object row : second)
            assertFalse(first.toString().contains((String) ((HashMap) row).get("id")));
    }

    @Test
    public void listsAndDetailParse() {
        ArrayList mostViewed = new HMNMostViewed(params("count", "10")).execute();
        assertEquals(10, mostViewed.size());
        assertTrue(((HashMap) mostViewed.get(0)).containsKey("cid"));

        // The list handlers return lists of lists, and the names are in the second list, for makes
        // and for models alike.
        ArrayList<ArrayList<String>> makes = new HMNMakeList(params()).execute();
        assertEquals(2, makes.size());
        assertTrue(makes.get(1).contains("Ford"));
        ArrayList<ArrayList<String>> models = new HMNModelList(params("make", "ford")).execute();
        assertTrue(models.get(1).contains("Mustang"));
        assertFalse(models.get(1).contains("Corvette"));

        // This handler takes its endpoint path, so one class serves both categories and
        // subcategories. The first value of the first category feeds category_id.
        HMNPartCategory categories = new HMNPartCategory("search/categorylist", params());
        ArrayList<ArrayList<String>> cats = categories.execute();
        assertTrue(categories.totalCount > 0);
        String firstCategory = cats.get(0).get(0);
        ArrayList<ArrayList<String>> subs =
                new HMNPartCategory("search/subcategorylist", params("category_id", firstCategory)).execute();
        assertFalse(subs.get(0).isEmpty());

        HMNStory story = new HMNStory(params("count", "5", "sort", "c_time_desc"));
        ArrayList stories = story.execute();
        assertEquals(5, stories.size());
        assertTrue(((HashMap) stories.get(0)).containsKey("display_date"));

        ArrayList part = new HMNPartDetail("search/detail",
                params("id", "5001001", "adtypeFacet", "Parts for Sale")).execute();
        // A found part carries no status_code key, unlike the missing id in the next test.
        assertFalse(((HashMap) part.get(0)).containsKey("status_code"));
    }

    @Test
    public void errorStatusAndServerDown() {
        ArrayList missing = new HMNPartDetail("search/detail",
                params("id", "999", "adtypeFacet", "Parts for Sale")).execute();
        // An HTTP error comes back as one row whose status_code is the Integer code, not as an
        // exception.
        assertEquals(Integer.valueOf(404), ((HashMap) missing.get(0)).get("status_code"));

        // With the server stopped, execute() gives an empty list instead of throwing.
        server.stop();
        assertTrue(new HMNMostViewed(params("count", "10")).execute().isEmpty());
    }
}
