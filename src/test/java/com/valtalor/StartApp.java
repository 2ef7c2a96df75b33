package com.valtalor;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way it runs here (README): the stand-in shop server, then MainActivity, the
 * launcher, under Robolectric; prints what the home screen shows once the server has answered.
 * Not one of the tests: run it with mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Shop.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        Shop.waitFor(() -> list.getAdapter().getCount() > 0);
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.ProductName) + " |" + text(row, R.id.Gram) + " |" + text(row, R.id.Price)
                    + (row.findViewById(R.id.textViewOutOFStock).getVisibility() == View.VISIBLE ? " | out of stock" : ""));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
