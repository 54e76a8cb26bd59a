/*
 * Checks that the notification screen's tabs sort notifications by read status. A second account
 * signs in through the API and sends two balance transfers to the signed-in user, which must
 * produce two notifications. The pager positions 0, 1 and 2 are read as all, unread and read. A
 * tap on an item must open a dialog and drop the server's unread count from 2 to 1, which moves
 * the item into the read tab. unread() asks the server directly, and list() finds a tab's list
 * through its fragment tag.
 */
package com.w38s;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import agenpulsa.expay.R;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends ServerTest {

    @Test
    public void tabsListByStatusAndATapMarksOneRead() throws Exception {
        // The sender signs in over the API, and its token from the results object authorises both
        // transfers below.
        String sari = post("api/v2/login", "username=sari&password=sari12345").getJSONObject("results").getString("token");
        for (int amount : new int[]{1000, 2000}) {
            post("api/v2/send-balance", "auth_username=sari&auth_token=" + sari + "&receiver=budi&pin=654321&amount=" + amount);
        }
        signIn("budi", "rahasia123");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView all = list(screen, 0);
        waitFor("all notifications", () -> all.getAdapter().getItemCount() == 2);

        ((ViewPager2) screen.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The null check covers the short time after the switch before the unread tab's fragment
        // and view exist.
        waitFor("the unread tab", () -> list(screen, 1) != null && list(screen, 1).getAdapter().getItemCount() == 2);

        all.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        // The count is read from the server rather than the UI, so the wait proves the tap reached
        // the server and did not only change the row.
        waitFor("the mark as read", () -> unread() == 1);
        ((ViewPager2) screen.findViewById(R.id.pager)).setCurrentItem(2, false);
        waitFor("the read tab", () -> list(screen, 2) != null && list(screen, 2).getAdapter().getItemCount() == 1);
    }

    /**
     * Any failure from post or JSON parsing becomes an AssertionError, so a condition lambda can
     * call this without handling checked exceptions.
     */
    private int unread() {
        try {
            String token = config().getToken();
            JSONObject answer = post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[0]=unread_notification_count");
            return answer.getJSONObject("unread_notification_count").getInt("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(NotificationActivity screen, int tab) {
        // "f" followed by the position is the tag that FragmentStateAdapter gives its fragments
        // when item ids equal positions. Null is returned while the fragment or its view does not
        // exist yet.
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("f" + tab);
        View view = page == null ? null : page.getView();
        return view == null ? null : view.findViewById(R.id.recyclerView);
    }
}
