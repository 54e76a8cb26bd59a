/*
 * Shows the user's profile fields in a fixed layout. onViewCreated passes the fragment to
 * AccountActivity.onProfileLoaded, and bindProfile then fills the views. Because it calls
 * requireView, bindProfile only works while the view exists. Some icons are swapped based on exact
 * string matches on the gender and status values.
 */
package account;

import agenpulsa.expay.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import app.account.AppConfig;
import app.account.UserProfile;

import com.w38s.AccountActivity;
import com.w38s.VerificationsActivity;

public class AccountProfileFragment extends Fragment {
    public static AccountProfileFragment newInstance() {
        return new AccountProfileFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((AccountActivity) requireActivity()).onProfileLoaded(this);
    }

    /**
     * Copies each UserProfile field into its TextView. getGender and getStatus are compared with
     * equals, so a null gender or status throws NullPointerException.
     */
    public void bindProfile(UserProfile account) {
        View view = requireView();

        // The account-type row opens the relative link "akun/reseller" through the shared
        // AppConfig instance.
        view.findViewById(R.id.jenisAkunLayout).setOnClickListener(view2 ->
                AppConfig.getInstance(getContext()).openLink("akun/reseller")
        );
        TextView name = view.findViewById(R.id.namaLengkap);
        name.setText(account.getName());

        TextView username = view.findViewById(R.id.username);
        username.setText(account.getUsername());

        TextView email = view.findViewById(R.id.email);
        email.setText(account.getEmail());

        // Only the exact value "Perempuan" swaps the gender icon; any other value keeps the
        // layout's icon.
        if (account.getGender().equals("Perempuan") && getContext() != null) {
            ImageView icon = view.findViewById(R.id.jenisKelaminIkon);
            icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_female));
        }
        TextView gender = view.findViewById(R.id.jenisKelamin);
        gender.setText(account.getGender());

        TextView address = view.findViewById(R.id.alamat);
        address.setText(account.getAddress());

        // The phone row's icon and label are set in code to the WhatsApp versions.
        ImageView iconPhone = view.findViewById(R.id.iconPhone);
        iconPhone.setImageResource(R.drawable.ic_whatsapp);
        TextView phoneNumberLabel = view.findViewById(R.id.phoneNumberLabel);
        phoneNumberLabel.setText(R.string.wa_number);
        TextView phone = view.findViewById(R.id.nomorHP);
        phone.setText(account.getPhone());

        // Any status other than exactly "Terverifikasi" gets the close icon; for example,
        // "Reseller" gets it too.
        if (!account.getStatus().equals("Terverifikasi") && getContext() != null) {
            ImageView statusAkunIkon = view.findViewById(R.id.statusAkunIkon);
            statusAkunIkon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_close_black_24dp));
        }
        TextView status = view.findViewById(R.id.statusAkun);
        status.setText(account.getStatus());
        // The status row opens VerificationsActivity whatever the status is.
        view.findViewById(R.id.statusAkunLayout).setOnClickListener(view2 -> {
            startActivity(new Intent(getContext(), VerificationsActivity.class));
        });

        // When the status is exactly "Reseller", icon6, which sits with the account-type field,
        // gets the reseller icon.
        if (account.getStatus().equals("Reseller") && getContext() != null) {
            ImageView icon6 = view.findViewById(R.id.icon6);
            icon6.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_reseller));
        }
        TextView type = view.findViewById(R.id.jenisAkun);
        type.setText(account.getType());
        TextView regDate = view.findViewById(R.id.tanggalMendaftar);
        regDate.setText(account.getRegDate());
    }
}
