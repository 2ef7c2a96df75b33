/*
 * Writes a session directly, opens MainActivity, and picks a drawer entry to reach My Orders, an
 * order's details, or the change-number screen, then checks each against Shop's records. open()
 * waits for the home loading dialog to close before tapping the drawer. It then waits for a
 * fragment of the expected type in FrameLay and compares that fragment's toolbar title with the
 * drawer text. A number change runs through changeNumber, save and enter: fill three fields, press
 * Save, then type the texted code into the OtpActivity that Save starts. The activity field holds
 * the MainActivity of the latest open(), which shown() and save() read.
 */
package com.valtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalor.SessionManger.SessionManager;
import com.valtalor.fragment.ChangeMobileNumberFragment;
import com.valtalor.fragment.OrderDetailFragment;
import com.valtalor.fragment.OrderHistoryFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Orders, an order's details and its cancellation, and the change of mobile number, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * ASHA is user 1 with no orders.
     */
    private static final String ASHA = "9876543210";
    /**
     * RAVI is user 2, whose seven orders cover seven statuses, one each.
     */
    private static final String RAVI = "9123456780";
    private SessionManager session;
    /**
     * Set by open(), so shown(), save() and the started-activity checks only work after open() has
     * run.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Shop.start();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** The home screen of a logged-in user, with the drawer entry at the position chosen; the fragment it shows. */
    private Fragment open(String userId, String mobile, final Class<? extends Fragment> type, int entry) throws Exception {
        // Only the id and mobile matter to these screens; the names and email are left empty.
        session.createLoginSession(userId, "", "", "", mobile);
        activity = Robolectric.setupActivity(MainActivity.class);
        // the home's "Loading. Please wait." keeps the drawer out of reach until the products are in
        Shop.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        shadowOf(drawer).performItemClick(entry);
        // Checking the type rules out the home fragment still sitting in FrameLay, and checking
        // the view makes sure the toolbar can be read.
        Shop.waitFor(() -> type.isInstance(shown()) && shown().getView() != null);
        // the screen's own toolbar is titled as the drawer names it
        assertEquals(drawer.getAdapter().getItem(entry), ((Toolbar) shown().getView().findViewById(R.id.toolbar)).getTitle().toString());
        // Returns the fragment for the caller to read its list or fields.
        return shown();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.FrameLay);
    }

    private static ListView list(Fragment fragment) throws Exception {
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        // An adapter is set only once orders arrive. For a user with no orders it never is, which
        // is why the no-orders test reads the list directly instead of using this helper.
        Shop.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView ravisOrders() throws Exception {
        // Drawer entry 3 is My Orders.
        return list(open("2", RAVI, OrderHistoryFragment.class, 3));
    }

    @Test
    public void myOrdersListsTheOrdersWithTheirStatus() throws Exception {
        ListView list = ravisOrders();
        // the screen's own toolbar takes the home toolbar's place
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        // Shop returns the statuses in this order, and only the last, Placed at index 6, offers a
        // Cancel button.
        String[] statuses = {"Confirmed", "Out For Delivery", "Delivered", "Refunded", "Replaced", "Cancelled", "Placed"};
        assertEquals(statuses.length, list.getAdapter().getCount());
        for (int i = 0; i < statuses.length; i++) {
            View row = row(list, i);
            assertEquals(statuses[i], text(row, R.id.textOrderStatus));
            assertEquals(i == 6 ? View.VISIBLE : View.GONE, row.findViewById(R.id.buttonViewCancelOrder).getVisibility());
        }
        View first = row(list, 0);
        // The first order's fields: order number, time, amount with the rupee sign, and items as
        // name x quantity.
        assertEquals("VT1001", text(first, R.id.textOrderNO));
        assertEquals("2026-11-02 09:15", text(first, R.id.textDate));
        assertEquals("₹ 390", text(first, R.id.textAmount));
        assertEquals("Chicken Curry Cut x 2", text(first, R.id.textItem));
    }

    @Test
    public void aUserWithNoOrdersIsToldSo() throws Exception {
        final Fragment history = open("1", ASHA, OrderHistoryFragment.class, 3);
        // With no orders the empty message shows, and the list never receives an adapter.
        Shop.waitFor(() -> history.getView().findViewById(R.id.textNOOrder).getVisibility() == View.VISIBLE);
        assertNull(((ListView) history.getView().findViewById(R.id.listView)).getAdapter());
    }

    @Test
    public void viewShowsTheOrdersItemsAndBackReturnsToTheList() throws Exception {
        ListView list = ravisOrders();
        final Fragment history = shown();
        // Row 2 is the Delivered order; its View button replaces the list with
        // OrderDetailFragment.
        row(list, 2).findViewById(R.id.buttonViewOrder).performClick();
        Shop.waitFor(() -> shown() instanceof OrderDetailFragment && shown().getView() != null);
        // drawn over the list, the details hide it
        assertEquals(PixelFormat.OPAQUE, shown().getView().getBackground().getOpacity());
        final ListView items = list(shown());
        // Waits for both items, which load after the view appears.
        Shop.waitFor(() -> items.getAdapter().getCount() == 2);

        View rohu = row(items, 0);
        assertEquals("Rohu Steaks", text(rohu, R.id.ProductName));
        assertEquals("Freshwater fish, cut in steaks", text(rohu, R.id.description));
        // The detail rows have their own formats, " 500 g approx" and "Qty : 1", rather than the
        // product list's.
        assertEquals(" 500 g approx", text(rohu, R.id.Gram));
        assertEquals(" ₹ 220", text(rohu, R.id.Price));
        assertEquals("Qty : 1", text(rohu, R.id.textQuantity));
        assertEquals("Prawns Medium", text(row(items, 1), R.id.ProductName));
        // its view made anew, as when it comes back from the back stack, lists each item once
        final Fragment details = shown();
        // Detaching and attaching rebuild the view on the same fragment instance, so the item
        // count must stay 2 instead of doubling to 4.
        activity.getSupportFragmentManager().beginTransaction().detach(details).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(details).commitNow();
        final ListView again = list(details);
        Shop.waitForNoLoading();
        assertEquals(2, again.getAdapter().getCount());

        Toolbar toolbar = (Toolbar) shown().getView().findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, and clicking it must return to
        // the same history fragment instance.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Shop.waitFor(() -> shown() == history);
    }

    @Test
    public void cancelCancelsAPlacedOrderOnly() throws Exception {
        final ListView list = ravisOrders();
        row(list, 6).findViewById(R.id.buttonViewCancelOrder).performClick();
        // Cancelling the Placed order turns its row Cancelled and hides its button, and Shop
        // records the order's status as 2.
        Shop.waitFor(() -> text(row(list, 6), R.id.textOrderStatus).equals("Cancelled"));
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.buttonViewCancelOrder).getVisibility());
        JSONArray history = Shop.call("order_history", "user_id", "2").getJSONArray("order_history");
        assertEquals("2", history.getJSONObject(6).getString("status"));

        // Ravi's order placed now, and cancelled at once from elsewhere: the list still offers to cancel it
        Shop.call("add_to_cart", "user_id", "2", "product_id", "101", "quantity", "1");
        // A new order of 210 for user 2 becomes the eighth entry, at index 7.
        String orderNo = Shop.call("place_order", "user_id", "2", "final_amount", "210").getJSONObject("data").getString("order_no");
        final ListView again = ravisOrders();
        // Cancelled through Shop while the list is shown, so the screen still says Placed.
        Shop.call("cancel_order", "user_id", "2", "order_no", orderNo, "order_id", "8");
        // Cancelling an order the server has already cancelled leaves the row as Placed with its
        // button still visible, and the dialog still closes.
        row(again, 7).findViewById(R.id.buttonViewCancelOrder).performClick();
        Shop.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Placed", text(row(again, 7), R.id.textOrderStatus));
        assertEquals(View.VISIBLE, row(again, 7).findViewById(R.id.buttonViewCancelOrder).getVisibility());

        // a server error ends the wait and leaves the order as it was
        Shop.answerWith(403, "");
        // The 403 answer must end the wait without changing the row.
        row(again, 7).findViewById(R.id.buttonViewCancelOrder).performClick();
        Shop.waitForNoLoading();
        assertEquals("Placed", text(row(again, 7), R.id.textOrderStatus));
    }

    /** The change-number screen of Asha; each field filled in. */
    private ChangeMobileNumberFragment changeNumber(String old, String mobile, String confirmation) throws Exception {
        // Drawer entry 4 is the change-number screen, always opened for ASHA.
        ChangeMobileNumberFragment change = (ChangeMobileNumberFragment) open("1", ASHA, ChangeMobileNumberFragment.class, 4);
        ((EditText) change.getView().findViewById(R.id.oldMobileNumber)).setText(old);
        ((EditText) change.getView().findViewById(R.id.NewMobile)).setText(mobile);
        ((EditText) change.getView().findViewById(R.id.ConNewMobile)).setText(confirmation);
        // All three fields are set before Save, since the checks read them when Save is pressed.
        return change;
    }

    /** Save on the change-number screen; the OTP screen it opens. */
    private OtpActivity save(ChangeMobileNumberFragment change) throws Exception {
        // Returns the OtpActivity that Save starts from the home activity.
        change.getView().findViewById(R.id.Save).performClick();
        return Shop.next(activity, OtpActivity.class);
    }

    private static void enter(OtpActivity otp, String code) {
        ((EditText) otp.findViewById(R.id.otp)).setText(code);
        otp.findViewById(R.id.buttonEnter).performClick();
    }

    @Test
    public void theChangeNumberChecksComeInOrder() throws Exception {
        // The cases follow the order of the checks. First the old number's format is tested (5
        // digits, then a leading 0), then whether it matches the logged-in number, then the new
        // number's format, and last whether the confirmation matches.
        String[][] cases = {
                {"98765", "9000000002", "9000000002", "Please enter a valid old mobile number."},
                {"0876543210", "9000000002", "9000000002", "Please enter a valid old mobile number."},
                {"9876543211", "9000000002", "9000000002", "Old mobile number did not match our records. Please enter the number you used for logging in."},
                {ASHA, "90000", "90000", "Please enter a valid mobile number."},
                {ASHA, "0900000002", "0900000002", "Please enter a valid mobile number."},
                {ASHA, "9000000002", "9000000003", "New mobile number match failed. Please enter same number in both boxes."},
        };
        for (String[] c : cases) {
            // Each case opens a fresh activity and screen, so values from the previous case cannot
            // carry over.
            changeNumber(c[0], c[1], c[2]).getView().findViewById(R.id.Save).performClick();
            assertEquals(c[0] + " " + c[1], c[3], Shop.dialogMessage());
            // No case reaches the OTP screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void theRightCodeChangesTheNumber() throws Exception {
        OtpActivity otp = save(changeNumber(ASHA, "9000000002", "9000000002"));
        // the code comes by SMS only: the screen does not show it
        assertEquals("MSG Send", ShadowToast.getTextOfLatestToast());
        // The code is texted to the new number, not to the old one.
        enter(otp, Shop.textedTo("9000000002"));

        Shop.next(otp, MainActivity.class);
        // The session now holds the new number, and at Shop the new number logs in as user 1 while
        // the old one no longer logs in.
        assertEquals("9000000002", session.getMobile());
        assertEquals("1", Shop.call("login", "mobile", "9000000002").getJSONObject("data").getString("id"));
        assertEquals(0, Shop.call("login", "mobile", ASHA).getInt("status"));
    }

    @Test
    public void aWrongCodeChangesNothing() throws Exception {
        OtpActivity otp = save(changeNumber(ASHA, "9000000002", "9000000002"));
        // Prefixing x makes a code that cannot match.
        enter(otp, "x" + Shop.textedTo("9000000002"));

        assertEquals(Constants.MSG_INVALID_OTP, Shop.dialogMessage());
        // A wrong code leaves both the session and Shop on the old number.
        assertEquals(ASHA, session.getMobile());
        assertEquals(1, Shop.call("login", "mobile", ASHA).getInt("status"));
    }

    @Test
    public void saveEndsItsWaitOnAServerErrorAndOpensNothingOnceLeft() throws Exception {
        ChangeMobileNumberFragment change = changeNumber(ASHA, "9000000002", "9000000002");
        Shop.answerWith(403, "");
        change.getView().findViewById(R.id.Save).performClick();
        // The 403 answer must still close the Save's loading dialog.
        Shop.waitForNoLoading();

        // the user goes to the products before the server answers
        Shop.start();
        // After Shop.start() the Save is answered normally, so it would open the OTP screen if the
        // screen still acted on the answer.
        change.getView().findViewById(R.id.Save).performClick();
        // Entry 0 replaces the change-number fragment before the answer arrives, and executing the
        // transaction now makes sure that happens first.
        shadowOf((ListView) activity.findViewById(R.id.drawerList)).performItemClick(0);
        activity.getSupportFragmentManager().executePendingTransactions();
        Shop.waitForNoLoading();
        // Once loading ends, the answer to the left screen has started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNumberTakenByAnotherUserShowsTheServersError() throws Exception {
        // RAVI's number belongs to user 2, so the server refuses the change after the code is
        // entered.
        OtpActivity otp = save(changeNumber(ASHA, RAVI, RAVI));
        enter(otp, Shop.textedTo(RAVI));

        assertEquals("This mobile number is already registered with another account.", Shop.dialogMessage());
        // ASHA's number still logs in as user 1, so the refused change left the account as it was.
        assertEquals("1", Shop.call("login", "mobile", ASHA).getJSONObject("data").getString("id"));
    }
}
