/*
 * Binds a SliderData model to the main_content_balance layout. The label comes from the "balance"
 * custom message, with the balance string as fallback. The balance and bell open fixed in-app
 * paths through openLink.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import adapters.SectionRenderer;

import com.google.android.material.card.MaterialCardView;

/**
 * Default Home header when the server sends no top menu: the stored balance text and the unread
 * notification count. Tapping the balance opens the balance history, the bell the notifications.
 */
public class SliderSection {

    public static class SliderData {
        public boolean hasBackground;
        public String balance = "";
        public int notificationCount;
    }

    public final SectionRenderer host;
    public final SliderData data;
    public final View rootView;

    public SliderSection(SectionRenderer host, SliderData data) {
        this.host = host;
        this.data = data;
        rootView = View.inflate(host.activity, R.layout.main_content_balance, null);
    }

    public SliderSection bind() {
        MaterialCardView card = rootView.findViewById(R.id.materialCardView);
        // Only transparency applies here, and it ignores dark mode.
        if (data.hasBackground) card.setCardBackgroundColor(Color.TRANSPARENT);

        ((TextView) rootView.findViewById(R.id.label)).setText(host.dataStore.getCustomMessage("balance", host.activity.getString(R.string.balance)));
        ((TextView) rootView.findViewById(R.id.balance)).setText(data.balance);
        TextView badge = rootView.findViewById(R.id.badge);
        badge.setText(String.valueOf(data.notificationCount));
        // A count of 0 or below hides the badge. Its text is still set.
        badge.setVisibility(data.notificationCount > 0 ? View.VISIBLE : View.GONE);

        // Fixed relative paths, which openLink resolves.
        rootView.findViewById(R.id.balanceLayout).setOnClickListener(v -> host.dataStore.openLink("/akun/riwayat-saldo"));
        rootView.findViewById(R.id.notification).setOnClickListener(v -> host.dataStore.openLink("/akun/notifikasi"));
        return this;
    }
}
