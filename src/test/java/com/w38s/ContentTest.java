/*
 * Robolectric tests for the content screens, each reading what the test server serves: the blog
 * list and a post's category, the FAQ questions and answers, the testimonials, and the contact
 * form. The contact test sends feedback, finds it in budi's notifications on the server, and
 * checks that a second form opened straight after has its send button disabled.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentTest extends ServerTest {

    @Test
    public void theBlogListsPostsAndAPostOpensWithItsCategory() throws Exception {
        signIn("budi", "rahasia123");
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        RecyclerView posts = blog.findViewById(R.id.recyclerView);
        // The adapter is set only once the posts arrive, so the wait covers both its presence and
        // the two posts.
        waitFor("the posts", () -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list makes it bind its rows; without this the list has no
        // children to read or click.
        posts.measure(0, 0);
        posts.layout(0, 0, 1000, 2000);
        assertTrue(texts(posts).contains("Promo akhir pekan"));

        // Clicking the first row starts the single-post screen, whose intent is taken from the
        // application below.
        posts.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity post = Robolectric.buildActivity(BlogSinglePostActivity.class, open).setup().get();
        waitFor("the post's category", () -> texts(post.findViewById(R.id.category)).contains("Promo"));
    }

    @Test
    public void theFaqListsQuestionsWithTheirAnswers() throws Exception {
        signIn("budi", "rahasia123");
        ExpandableListView faq = Robolectric.buildActivity(FaqActivity.class).setup().get().findViewById(R.id.expandableListView);
        waitFor("the questions", () -> faq.getExpandableListAdapter() != null);
        // The server serves three questions; group 2 is the one about the transaction PIN.
        assertEquals(3, faq.getExpandableListAdapter().getGroupCount());
        assertEquals("Apa itu PIN transaksi?", texts(faq.getExpandableListAdapter().getGroupView(2, true, null, faq)).get(0));
        // The child view is built with no view to reuse, so the adapter inflates a fresh one to
        // read.
        assertTrue(texts(faq.getExpandableListAdapter().getChildView(2, 0, true, null, faq)).get(0).startsWith("PIN 4-6 angka"));
    }

    @Test
    public void testimonialsListTheSeededOnes() throws Exception {
        signIn("sari", "sari12345");
        RecyclerView list = Robolectric.buildActivity(TestimonialActivity.class).setup().get().findViewById(R.id.recyclerView);
        // At least three entries are awaited, so extra testimonials on the server do not fail the
        // test.
        waitFor("the testimonials", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        // budi's testimonial is a registered user's, whoever reads it
        assertTrue(texts(list).toString(), texts(list).contains("Budi S."));
    }

    @Test
    public void contactUsSendsFeedbackThenWaitsOutTheCooldown() throws Exception {
        String token = signIn("budi", "rahasia123").getJSONObject("results").getString("token");
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.message)).setText("Saldo belum masuk");
        screen.findViewById(R.id.button).performClick();
        waitFor("the send", () -> screen.isFinishing());
        // The notification list is read with status 2 through budi's own token.
        JSONArray inbox = post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[notifications][status]=2")
                .getJSONObject("notifications").getJSONArray("results");
        // The newest notification is the message just sent, marked as feedback.
        assertTrue(inbox.getJSONObject(0).getBoolean("is_feedback"));

        ContactUsActivity again = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // A form opened right after a send starts with its button disabled, which is the cooldown
        // under test.
        assertFalse(again.findViewById(R.id.button).isEnabled());
    }
}
