/*
 * Drives the cart screen end to end against a test server started by Shop, with user 1 logged in.
 * Each test seeds carts and addresses through Shop.call using the app's method names, opens the
 * cart from the home screen's cart item, and clicks through it. It then checks both the screen and
 * the server's state. Shop.waitFor waits until a condition holds, since the screens load from the
 * server asynchronously, and Shop.next returns the activity a screen started.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalor.SessionManger.SessionManager;
import com.valtalor.fragment.CartFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The cart screen, opened from the home screen's cart item, its delivery address and the order. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    private SessionManager session;
    private ActivityController<CartFragment> controller;
    private CartFragment cart;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Shop.start();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        // Logs in as user 1, the user whose cart the tests seed.
        session.createLoginSession("1", "Asha", "Rao", "asha@example.com", "9876543210");
    }

    private static void addToCart(String userId, String productId, int quantity) throws Exception {
        Shop.call("add_to_cart", "user_id", userId, "product_id", productId, "quantity", String.valueOf(quantity));
    }

    /** The home screen's cart item, once the count has come from the server; the cart screen with its lines. */
    private void openCart() throws Exception {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        Shop.waitFor(() -> toolbar.getMenu().findItem(R.id.action_cart) != null
                && !"Cart 0".contentEquals(toolbar.getMenu().findItem(R.id.action_cart).getTitle()));
        toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The cart item starts CartFragment as an activity. The intent is replayed into a
        // controller so a test can later pause and resume it.
        assertEquals(CartFragment.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CartFragment.class, intent).setup();
        cart = controller.get();
        list = (ListView) cart.findViewById(R.id.listView);
        // Ready means the line adapter has rows and the delivery address text is filled.
        Shop.waitFor(() -> list.getAdapter() != null && lines().getCount() > 0 && !text(R.id.textViewAddress).isEmpty());
    }

    private ListAdapter lines() {
        // The list wraps its cart-line adapter in a HeaderViewListAdapter, so this unwraps it to
        // count and render lines without header or footer rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private View line(int position) {
        // Renders a fresh view for the line on each call, so the view reflects the adapter's
        // current data.
        return lines().getView(position, null, list);
    }

    private String text(int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks a control of a cart line and waits until that line's quantity is the given one. */
    private void click(int position, int control, final String quantity) throws Exception {
        line(position).findViewById(control).performClick();
        // The count check guards against reading a position that a delete has just removed.
        Shop.waitFor(() -> lines().getCount() > position && text(line(position), R.id.textQuantity).equals(quantity));
    }

    private static int serverQuantity(String productId) throws Exception {
        JSONObject answer = Shop.call("get_cart_items", "user_id", "1");
        JSONArray data = answer.optJSONArray("data");
        // A reply without a data array, or one without the product, gives 0.
        for (int i = 0; data != null && i < data.length(); i++) {
            if (data.getJSONObject(i).getString("product_id").equals(productId)) {
                return data.getJSONObject(i).getInt("quantity");
            }
        }
        return 0;
    }

    @Test
    public void theCartShowsItsLinesTotalsAndTheLastAddress() throws Exception {
        addToCart("1", "101", 1);
        addToCart("1", "102", 1);
        Shop.call("add_address", "user_id", "1", "address_name", "Asha at work", "address", "3 Dock Road",
                "landmark", "Gate 2", "area", "North Market", "mobile", "9876543210");
        openCart();

        // Lines appear in the order the products were added: 101, then 102.
        assertEquals(2, lines().getCount());
        assertEquals("Chicken Curry Cut", text(line(0), R.id.ProductName));
        assertEquals("₹ 180", text(line(0), R.id.Price));
        assertEquals("1", text(line(0), R.id.textQuantity));
        assertEquals("Asha at work,\nAddress : 3 Dock Road,\nLandmark : Gate 2,\nArea : North Market,\nMobile : 9876543210",
                text(R.id.textViewAddress));
        // under 500: the server's delivery charge is added
        assertEquals("₹ 330", text(R.id.textViewTotal));
        // The subtotal of 330 is 180 for 101 plus 150 for 102; it is below 500, so 30 is added for
        // 360.
        assertEquals("₹ 30", text(R.id.textViewDeliveryAmount));
        assertEquals("₹ 360", text(R.id.textViewTotalAmount));

        // One more 101 makes 2 × 180 + 150 = 510, which reaches 500 and drops the delivery charge
        // to 0.
        click(0, R.id.imageViewAdd, "2");
        // at 500 or more there is none
        assertEquals("₹ 510", text(R.id.textViewTotal));
        assertEquals("₹ 0", text(R.id.textViewDeliveryAmount));
        assertEquals("₹ 510", text(R.id.textViewTotalAmount));
        // The server's cart holds the new quantity, not just the screen.
        assertEquals(2, serverQuantity("101"));
    }

    @Test
    public void plusMinusAndDeleteChangeTheServersCart() throws Exception {
        addToCart("1", "102", 2);
        addToCart("1", "101", 1);
        openCart();

        // Chicken Breast Boneless: 3 in stock
        click(0, R.id.imageViewAdd, "3");
        assertEquals(3, serverQuantity("102"));
        // A plus click at the stock limit of 3. It is not awaited through click, because the
        // quantity is meant to stay at 3.
        line(0).findViewById(R.id.imageViewAdd).performClick();
        assertEquals("This product is sold out for today.", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper gives any request from that click time to reach the server
        // before its quantity is read again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(3, serverQuantity("102"));

        click(0, R.id.imageViewRemove, "2");
        assertEquals(2, serverQuantity("102"));
        click(0, R.id.buttonDelete, "1");
        assertEquals(0, serverQuantity("102"));
        assertEquals("Chicken Curry Cut", text(line(0), R.id.ProductName));

        // the last line goes: back to the home screen with an empty cart
        line(0).findViewById(R.id.imageViewRemove).performClick();
        // Minus on a last line of quantity 1 empties the cart and returns home; the session count
        // and the server both read empty.
        Shop.next(cart, MainActivity.class);
        assertTrue(cart.isFinishing());
        assertEquals("0", session.getCartCount());
        assertEquals(0, Shop.call("get_cart_items", "user_id", "1").getInt("status"));
    }

    @Test
    public void addMoreGoesBackToTheProducts() throws Exception {
        addToCart("1", "101", 1);
        openCart();
        cart.findViewById(R.id.item_addmore).performClick();

        Shop.next(cart, MainActivity.class);
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aNewAddressIsCheckedStoredShownAndOrderedTo() throws Exception {
        addToCart("1", "301", 1);
        openCart();
        cart.findViewById(R.id.changeAddress).performClick();
        final ChangeAddressActivity change = Shop.next(cart, ChangeAddressActivity.class);
        final Spinner areas = (Spinner) change.findViewById(R.id.NewAre);
        // Four delivery areas come from the test server, and the wait holds Save until the
        // spinner's adapter has them.
        Shop.waitFor(() -> areas.getAdapter() != null && areas.getAdapter().getCount() == 4);

        String[] messages = {Constants.MSG_ERR_NAME, Constants.MSG_ERR_AREA, Constants.MSG_ERR_ADDR, Constants.MSG_ERR_NUM};
        // Zero marks the area step, which is filled by selecting in the spinner instead of typing.
        // Each pass presses Save, expects the message of the first check still failing, then fixes
        // that field, so the loop also proves the check order.
        int[] fields = {R.id.EditTextName, 0, R.id.EditTextAddress, R.id.EditTextMobile};
        String[] good = {"Asha Rao", null, "21 Lake Road", "9876500000"};
        for (int i = 0; i < messages.length; i++) {
            change.findViewById(R.id.Save).performClick();
            assertEquals(messages[i], Shop.dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            if (fields[i] == 0) {
                // setSelection marks NoDefaultSpinner as picked; position 1 is "Lake View".
                areas.setSelection(1);
            } else {
                ((EditText) change.findViewById(fields[i])).setText(good[i]);
            }
        }
        ((EditText) change.findViewById(R.id.EditTextLandMark)).setText("Near the temple");
        change.findViewById(R.id.Save).performClick();
        Shop.waitFor(change::isFinishing);

        // The cart shows the new address only after a pause and resume.
        controller.pause().resume();
        final String shown = "Asha Rao,\nAddress : 21 Lake Road,\nLandmark : Near the temple,\nArea : Lake View,\nMobile : 9876500000";
        Shop.waitFor(() -> text(R.id.textViewAddress).equals(shown));

        line(0);
        cart.findViewById(R.id.buttonPlaceOrder).performClick();
        Shop.next(cart, OrderConfirmActivity.class);
        // The order request body is read from the first log entry with the tag "errror".
        JSONObject sent = new JSONObject(ShadowLog.getLogsForTag("errror").get(0).msg);
        assertEquals("21 Lake Road", sent.getString("address"));
        assertEquals("Near the temple", sent.getString("landmark"));
        assertEquals("Lake View", sent.getString("area"));
        assertEquals("9876500000", sent.getString("mobile"));
        assertEquals("1-2", sent.getString("shipping_address_id"));
    }

    @Test
    public void placingTheOrderStoresItAndConfirmsItsNumber() throws Exception {
        addToCart("1", "101", 1);
        addToCart("1", "102", 1);
        openCart();
        line(0);
        assertEquals("₹ 360", text(R.id.textViewTotalAmount));
        cart.findViewById(R.id.buttonPlaceOrder).performClick();
        Intent confirmation = Shop.next(cart, OrderConfirmActivity.class).getIntent();

        JSONArray history = Shop.call("order_history", "user_id", "1").getJSONArray("order_history");
        JSONObject order = history.getJSONObject(history.length() - 1);
        // final_amount matches the 360 shown before ordering.
        assertEquals("360", order.getString("final_amount"));
        assertEquals("0", order.getString("status"));
        assertEquals(order.getString("order_no"), confirmation.getStringExtra("order_no"));
        assertEquals(0, Shop.call("get_cart_items", "user_id", "1").getInt("status"));
        assertEquals("19", Shop.call("products_by_category", "category_id", "1", "user_id", "1")
                .getJSONArray("data").getJSONObject(0).getString("available_qty"));
        assertEquals("0", session.getCartCount());

        for (int control : new int[] {R.id.textViewHome, R.id.imageViewBack}) {
            // A fresh confirmation screen is built from the same intent for each control, since
            // the previous one finishes on its click.
            OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class, confirmation).setup().get();
            assertTrue(((TextView) confirm.findViewById(R.id.textOrderNO)).getText().toString()
                    .startsWith("Your Order " + order.getString("order_no") + " has been confirmed."));
            confirm.findViewById(control).performClick();
            Shop.next(confirm, MainActivity.class);
            assertTrue(confirm.isFinishing());
        }
    }

    @Test
    public void aServerErrorEndsTheWaitsAndALineWithoutPriceIsLeftOutOfTheTotal() throws Exception {
        // Requests are answered with 403 and an empty body; the cart's loading dialog must still
        // close.
        Shop.answerWith(403, "");
        Robolectric.buildActivity(CartFragment.class).setup();
        Shop.waitForNoLoading();

        // A canned reply whose second line has no price.
        Shop.answerWith(200, "{\"status\":1,\"total_qty\":\"3\",\"data\":["
                + "{\"cart_id\":\"1\",\"product_id\":\"101\",\"product_name\":\"Chicken Curry Cut\",\"image\":\"\",\"description\":\"\",\"quantity\":\"2\",\"available_qty\":\"9\",\"price\":\"180\"},"
                + "{\"cart_id\":\"1\",\"product_id\":\"104\",\"product_name\":\"Chicken Seekh Kebab\",\"image\":\"\",\"description\":\"\",\"quantity\":\"1\",\"available_qty\":\"9\"}]}");
        cart = Robolectric.buildActivity(CartFragment.class).setup().get();
        list = (ListView) cart.findViewById(R.id.listView);
        Shop.waitFor(() -> list.getAdapter() != null && lines().getCount() == 2);
        assertEquals("₹ ", text(line(1), R.id.Price));
        // Only the priced line counts, 2 × 180 = 360, and the unpriced line shows just the
        // currency sign.
        assertEquals("₹ 360", text(R.id.textViewTotal));
    }

    @Test
    public void stockThatFellShortIsOfferedAsACutCart() throws Exception {
        addToCart("1", "102", 3);
        openCart();
        // another user's order takes 2 of the 3 Chicken Breast Boneless
        addToCart("2", "102", 2);
        // User 2 orders 2 at 150 each plus 30 delivery, which leaves 1 of the 3 in stock.
        Shop.call("place_order", "user_id", "2", "final_amount", "330");

        // The first pass declines the update and the second accepts it; the dialog appears again
        // on each order attempt.
        for (int answer : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            line(0);
            cart.findViewById(R.id.buttonPlaceOrder).performClick();
            assertEquals("Item : Chicken Breast Boneless\nAvailable quantity : 1\n\nDo you want to update cart?", Shop.dialogMessage());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Some items are no longer available in the quantity in your cart.", shadowOf(dialog).getTitle().toString());
            dialog.getButton(answer).performClick();
            // Runs the work posted by the button click before the quantities are read.
            shadowOf(Looper.getMainLooper()).idle();
            if (answer == AlertDialog.BUTTON_NEGATIVE) {
                assertEquals("3", text(line(0), R.id.textQuantity));
                assertEquals(3, serverQuantity("102"));
            }
        }
        // Accepting cuts the line to the 1 still available, both on screen and in the server's
        // cart.
        Shop.waitFor(() -> text(line(0), R.id.textQuantity).equals("1"));
        assertEquals(1, serverQuantity("102"));
    }
}
