package com.valtalor;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Shop.start();
    }

    @Test
    public void homeShowsTheFirstCategorysProducts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        Shop.waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chicken Curry Cut", ((TextView) row.findViewById(R.id.ProductName)).getText().toString());
        assertEquals(" 500 g apx", ((TextView) row.findViewById(R.id.Gram)).getText().toString());
        assertEquals(" ₹ 180", ((TextView) row.findViewById(R.id.Price)).getText().toString());
    }
}
