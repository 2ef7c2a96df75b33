/*
 * Starts MainActivity under Robolectric, logged out or with a session written directly. It checks
 * the product list, the drawer, the toolbar cart item and the image pager against what Shop
 * serves. The helpers find the fragment in FrameLay and wait for its list adapter to fill. Rows
 * are built through the adapter's getView, so each one reflects the adapter's current data rather
 * than what the ListView last drew. A cart change has to agree in three places: the row's
 * quantity, the session's cart count, and Shop's get_cart_items.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalor.SessionManger.SessionManager;
import com.valtalor.fragment.CartFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's jobs, started from MainActivity as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        Shop.start();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a session for user id 1 directly, so tests start logged in without going through OTP.
     */
    private void loginAsAsha() {
        session.createLoginSession("1", "Asha", "Rao", "asha@example.com", "9876543210");
    }

    /** The product list in FrameLay, once the server's products are in it. */
    private static ListView products(MainActivity activity) throws Exception {
        // The fragment's view exists only after its transaction runs, and the adapter only after
        // the products arrive, so there are two separate waits.
        Shop.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.FrameLay).getView() != null);
        final ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.FrameLay).getView().findViewById(R.id.listView);
        Shop.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row instead of reusing a recycled
        // one.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void chooseInDrawer(MainActivity activity, int position) {
        // Runs the drawer's item-click listener as a tap on that position would.
        shadowOf((ListView) activity.findViewById(R.id.drawerList)).performItemClick(position);
    }

    private static String drawerItem(MainActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.drawerList)).getAdapter().getItem(position).toString();
    }

    /**
     * Goes through the toolbar menu's action for R.id.action_cart, the same path as tapping the
     * cart icon.
     */
    private static void clickCart(MainActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_cart, 0);
    }

    @Test
    public void homeShowsTheFirstCategorysProducts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = products(activity);

        // The first category names the title and its four products fill the list. Price and weight
        // carry a leading space, as in " ₹ 180".
        assertEquals("Chicken", activity.getTitle().toString());
        assertEquals(4, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Chicken Curry Cut", text(row, R.id.ProductName));
        assertEquals("Skinless, bone-in pieces", text(row, R.id.description));
        assertEquals(" 500 g apx", text(row, R.id.Gram));
        assertEquals(" ₹ 180", text(row, R.id.Price));
        assertEquals(View.GONE, row.findViewById(R.id.textViewOutOFStock).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.llqtyLayout).getVisibility());
        // Chicken Liver has no stock left: out of stock, and no + or -
        row = row(list, 2);
        // A product with no stock shows the out-of-stock label in place of the quantity controls.
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewOutOFStock).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.llqtyLayout).getVisibility());
        // a product with no weight shows none
        assertEquals("", text(row(list, 3), R.id.Gram));
        // Rebinding row 0's view, which shows a weight, for product 3 must clear the weight rather
        // than leave the old text behind.
        assertEquals("", text(list.getAdapter().getView(3, row(list, 0), list), R.id.Gram));
    }

    @Test
    public void aCategoryChosenInTheDrawerShowsItsOwnProducts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView chicken = products(activity);
        // Drawer position 2 is the Fish category.
        chooseInDrawer(activity, 2);
        // Waits until FrameLay holds a different ListView from the Chicken one; otherwise
        // products() could return the old list.
        Shop.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.FrameLay).getView() != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.FrameLay).getView().findViewById(R.id.listView) != chicken);
        ListView list = products(activity);

        assertEquals("Fish", activity.getTitle().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Rohu Steaks", text(row(list, 0), R.id.ProductName));
        assertEquals("Whole Pomfret", text(row(list, 2), R.id.ProductName));
    }

    @Test
    public void aProductsImageOpensItsImagesFromTheServer() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        row(products(activity), 0).findViewById(R.id.imageView2).performClick();
        ImageViewPage page = Shop.next(activity, ImageViewPage.class);

        final ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        // The first product has two images, and the test waits until page 0's progress bar is
        // gone, which means its image has either loaded or failed.
        assertEquals(2, pager.getAdapter().getCount());
        Shop.waitFor(() -> pager.getChildCount() > 0
                && pager.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // the stand-in's placeholder is 32 x 32; ic_none, shown while loading or on failure, is 48 x 48
        BitmapDrawable image = (BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.imageView)).getDrawable();
        // A width of 32 tells the loaded image apart from ic_none, which is 48 wide and shown
        // while loading or on failure.
        assertEquals(32, image.getBitmap().getWidth());

        page.findViewById(R.id.imageClose).performClick();
        // The close button finishes the pager activity.
        assertTrue(page.isFinishing());
    }

    @Test
    public void loggedOutPlusOrMinusAsksToLogIn() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = products(activity);

        row(list, 0).findViewById(R.id.imageViewRemove).performClick();
        assertEquals(Constants.MSG_LOGIN, Shop.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button of the login prompt only closes it; no activity is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(list, 0).findViewById(R.id.imageViewAdd).performClick();
        assertEquals(Constants.MSG_LOGIN, Shop.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts LoginActivity and finishes home, and the cart of user 1 stays
        // empty, so nothing was added while logged out.
        shadowOf(Looper.getMainLooper()).idle();
        Shop.next(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals("0", Shop.call("get_cart_items", "user_id", "1").getString("status"));
    }

    @Test
    public void plusAndMinusChangeTheCartUpToTheStock() throws Exception {
        // Logged in, so + and - act on the cart instead of prompting for login.
        loginAsAsha();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = products(activity);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // Chicken Breast Boneless: 3 in stock
        for (int quantity = 1; quantity <= 3; quantity++) {
            // Each press must move four things together: the row quantity, the toolbar title "Cart
            // n", the session count and the image badge. The wait covers the round trip to Shop.
            row(list, 1).findViewById(R.id.imageViewAdd).performClick();
            final String expected = String.valueOf(quantity);
            Shop.waitFor(() -> text(row(list, 1), R.id.textQuantity).equals(expected)
                    && ("Cart " + expected).contentEquals(toolbar.getMenu().findItem(R.id.action_cart).getTitle()));
            assertEquals(expected, session.getCartCount());
            assertEquals(expected, text(row(list, 1), R.id.textImageQuantity));
        }
        JSONObject cart = Shop.call("get_cart_items", "user_id", "1");
        assertEquals("3", cart.getJSONArray("data").getJSONObject(0).getString("quantity"));
        // the cart holds all the stock
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.textViewOutOFStock).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.llqtyLayout).getVisibility());

        row(list, 1).findViewById(R.id.imageViewRemove).performClick();
        Shop.waitFor(() -> text(row(list, 1), R.id.textQuantity).equals("2"));
        assertEquals("2", session.getCartCount());
        assertEquals("2", Shop.call("get_cart_items", "user_id", "1").getJSONArray("data").getJSONObject(0).getString("quantity"));
        // Dropping to 2 leaves one in stock, so the controls come back and the label hides.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.textViewOutOFStock).getVisibility());

        row(list, 1).findViewById(R.id.imageViewRemove).performClick();
        Shop.waitFor(() -> text(row(list, 1), R.id.textQuantity).equals("1"));
        row(list, 1).findViewById(R.id.imageViewRemove).performClick();
        Shop.waitFor(() -> text(row(list, 1), R.id.textQuantity).equals("0"));
        assertEquals("0", session.getCartCount());
        // At zero the badge area rlImage is hidden and Shop reports status 0 for an empty cart.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rlImage).getVisibility());
        assertEquals(0, Shop.call("get_cart_items", "user_id", "1").getInt("status"));
    }

    @Test
    public void anAnswerWithoutStatusEndsTheWaitOfPlusAndMinus() throws Exception {
        loginAsAsha();
        // One unit of product 101 is put in the cart beforehand, so the minus press has something
        // to remove.
        Shop.call("add_to_cart", "user_id", "1", "product_id", "101", "quantity", "1");
        ListView list = products(Robolectric.setupActivity(MainActivity.class));
        // Every later answer is an empty JSON object with no status, and each click must still
        // close its loading dialog.
        Shop.answerWith(200, "{}");
        for (int control : new int[] {R.id.imageViewAdd, R.id.imageViewRemove}) {
            row(list, 0).findViewById(control).performClick();
            Shop.waitForNoLoading();
        }
    }

    @Test
    public void answersThatComeAfterTheScreenIsMadeAnewAreLeftAside() throws Exception {
        loginAsAsha();
        Shop.call("add_to_cart", "user_id", "1", "product_id", "101", "quantity", "1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // turned before the products and the cart come
        controller.recreate();
        // Answers meant for the destroyed instance must not disturb the new one: loading ends and
        // the new instance still fills its list.
        Shop.waitForNoLoading();
        products(controller.get());
    }

    @Test
    public void logoutClearsTheSessionAndOffersLogin() throws Exception {
        loginAsAsha();
        // A stored count of 2 shows that logout resets the cart count to 0.
        session.saveCartCount("2");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        products(activity);
        // Position 6 reads Logout while logged in and Login afterwards, so the same position does
        // both jobs.
        assertEquals("Logout", drawerItem(activity, 6));

        chooseInDrawer(activity, 6);
        assertFalse(session.isLogin());
        assertEquals("0", session.getUserId());
        assertEquals("0", session.getCartCount());
        assertEquals("Login", drawerItem(activity, 6));

        // The second tap on position 6, now Login, opens LoginActivity.
        chooseInDrawer(activity, 6);
        Shop.next(activity, LoginActivity.class);
    }

    @Test
    public void aboutUsOpensTheAboutPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Position 5 sends a view intent for Constants.ABOUT_URL instead of opening a screen of
        // the app.
        assertEquals("About Us", drawerItem(activity, 5));
        chooseInDrawer(activity, 5);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Constants.ABOUT_URL, intent.getDataString());
    }

    @Test
    public void theCartItemSaysTheCartIsEmptyOrOpensTheCart() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no cart count saved, the cart item shows the empty-cart dialog and starts nothing.
        clickCart(activity);
        assertEquals(Constants.MSG_EMPTY_CART, Shop.dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        session.saveCartCount("2");
        clickCart(activity);
        // Once the session holds a count of 2, the cart item starts the component named
        // CartFragment.
        assertEquals(CartFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
