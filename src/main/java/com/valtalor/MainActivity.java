/*
 * Builds the navigation drawer from the category name and id resource arrays plus four fixed
 * entries, and swaps fragments into FrameLay as entries are chosen. Category entries show a
 * ChickenFragment for that category id under the home toolbar, while My Orders and Change Mobile
 * Number show fragments that bring their own toolbar. showFragment re-creates the drawer toggle
 * whenever the home toolbar returns and refreshes the options menu, so the cart title follows the
 * session's cart count. On start it shows the first category and asks for RECEIVE_SMS if that
 * permission is not granted.
 */
package com.valtalor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtalor.SessionManger.SessionManager;
import com.valtalor.fragment.CartFragment;
import com.valtalor.fragment.ChangeMobileNumberFragment;
import com.valtalor.fragment.ChickenFragment;
import com.valtalor.fragment.OrderHistoryFragment;
import com.valtalor.utils.DialogAlertBox;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The home screen: a drawer of product categories and account entries, the fragments in FrameLay,
 * and the cart item of the options menu.
 */
public class MainActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private ListView drawerList;
    private ActionBarDrawerToggle toggle;
    /**
     * Must be the same length as categoryIds, since drawer positions and titles index both arrays
     * by the same number.
     */
    private String[] categoryNames;
    private String[] categoryIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sessionManager = new SessionManager(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        categoryNames = getResources().getStringArray(R.array.category_names);
        categoryIds = getResources().getStringArray(R.array.category_ids);

        drawerList = (ListView) findViewById(R.id.drawerList);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(GravityCompat.START);
                // Fixed entries follow the categories. With 3 categories, positions 0 to 2 show a
                // category, 3 is My Orders, 4 is Change Mobile Number, 5 is About Us, and 6 is
                // Login or Logout.
                if (position < categoryIds.length) {
                    showCategory(position);
                } else if (position == categoryIds.length) {
                    setTitle(parent.getItemAtPosition(position).toString());
                    showFragment(new OrderHistoryFragment(), true);
                } else if (position == categoryIds.length + 1) {
                    setTitle(parent.getItemAtPosition(position).toString());
                    showFragment(new ChangeMobileNumberFragment(), true);
                } else if (position == categoryIds.length + 2) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ABOUT_URL)));
                } else if (sessionManager.isLogin()) {
                    // After logging out, the drawer is rebuilt so its last entry reads Login, and
                    // the first category is shown again.
                    sessionManager.Logout();
                    showDrawerItems();
                    showCategory(0);
                } else {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
        showDrawerItems();
        showCategory(0);
        // SmsReceiver fills the code screens only once the user has allowed it to receive SMS
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECEIVE_SMS}, 1);
        }
    }

    private void showDrawerItems() {
        // Copies the names into a new list, because Arrays.asList alone is fixed-size and could
        // not take the extra entries.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(categoryNames));
        items.add("My Orders");
        items.add("Change Mobile Number");
        items.add("About Us");
        // The order of these entries must match the position checks in the click listener.
        items.add(sessionManager.isLogin() ? "Logout" : "Login");
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    private void showCategory(int position) {
        Fragment fragment = new ChickenFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category_id", categoryIds[position]);
        fragment.setArguments(bundle);
        showFragment(fragment, false);
        setTitle(categoryNames[position]);
    }

    /**
     * A screen that brings its own toolbar takes the place of the home toolbar.
     */
    private void showFragment(Fragment fragment, boolean ownToolbar) {
        toolbar.setVisibility(ownToolbar ? View.GONE : View.VISIBLE);
        if (!ownToolbar) {
            setSupportActionBar(toolbar);
            // Removing the previous toggle before adding a new one keeps a single toggle listening
            // to the drawer; syncState then sets its icon to the drawer's current state.
            drawer.removeDrawerListener(toggle);
            toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.FrameLay, fragment).commit();
        // Makes the system call onCreateOptionsMenu again, so the cart title is read afresh.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // getCartCount returns a String, shown as for example "Cart 2".
        menu.findItem(R.id.action_cart).setTitle("Cart " + sessionManager.getCartCount());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cart) {
            // The count is compared as text, so only exactly "0" counts as empty. CartFragment is
            // started as an activity.
            if (sessionManager.getCartCount().equals("0")) {
                DialogAlertBox.alertBox(this, Constants.MSG_EMPTY_CART);
            } else {
                startActivity(new Intent(this, CartFragment.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
