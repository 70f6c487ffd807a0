/*
 * Shows a card that saves contact details to the system contacts app. After inflation it makes the
 * save label the click target and sets the card's icon and title. A save click, the full-window
 * intent and the multi-window intent all come from the same insert intent built from mContactData.
 * Sharing is not supported here and only shows a toast.
 */
package com.miui.contentextension.text.card;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.text.CardView;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.view.SourceIcon;

import java.util.List;

public class BusinessCardView extends CardView implements View.OnClickListener {
    private LinearLayout mCardContainer;
    /**
     * Holds the contact fields to prefill. When it is null, an empty ContactData is used instead,
     * so the insert screen opens blank.
     */
    private ContactData mContactData;

    /**
     * A plain holder in which any field may be null. Each list feeds at most three intent extras.
     */
    private class ContactData {
        String company;
        List<String> emails;
        String job;
        String name;
        List<String> phones;

        public ContactData() {
        }
    }

    public BusinessCardView(Context context) {
        super(context);
    }

    public BusinessCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BusinessCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mCardContainer = (LinearLayout) findViewById(R.id.card_container);
        ((TextView) findViewById(R.id.tv_business_card_save)).setOnClickListener(this);
        ((SourceIcon) findViewById(R.id.src_icon_card)).setImageResource(R.drawable.ic_business_card);
        ((TextView) findViewById(R.id.tv_card_title)).setText(R.string.card_view_business_title);
    }

    public void onClick(View v) {
        // The base class handles the click first; this method then acts only on the save label.
        super.onClick(v);
        if (v.getId() == R.id.tv_business_card_save) {
            if (this.mContactData == null) {
                this.mContactData = new ContactData();
            }
            Intent intent = addContactIntent(this.mContactData);
            getContext().startActivity(intent);
        }
    }

    public Intent generateFullWindowIntent() {
        return addContactIntent(this.mContactData);
    }

    public Intent generateMultiWindowIntent() {
        return addContactIntent(this.mContactData);
    }

    public void onShareClicked() {
        ToastUtils.showToast(getContext(), R.string.share_not_support);
    }

    /**
     * Copies the fields into an insert intent for ContactsContract.Contacts. Null name, company or
     * job values are still put as extras, with a null value.
     */
    private Intent addContactIntent(ContactData data) {
        if (data == null) {
            data = new ContactData();
        }
        Intent intent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra("name", data.name);
        intent.putExtra("company", data.company);
        intent.putExtra("job_title", data.job);
        int i;
        if (data.phones != null) {
            // Only indexes 0 to 2 map to extras. With four phones, the first three go to phone,
            // secondary_phone and tertiary_phone, and the fourth is dropped.
            for (i = 0; i < data.phones.size(); i++) {
                if (i == 0) {
                    intent.putExtra("phone", data.phones.get(i));
                } else if (i == 1) {
                    intent.putExtra("secondary_phone", data.phones.get(i));
                } else if (i == 2) {
                    intent.putExtra("tertiary_phone", data.phones.get(i));
                }
            }
        }
        if (data.emails != null) {
            // Emails follow the same rule: only the first three become email, secondary_email and
            // tertiary_email.
            for (i = 0; i < data.emails.size(); i++) {
                if (i == 0) {
                    intent.putExtra("email", data.emails.get(i));
                } else if (i == 1) {
                    intent.putExtra("secondary_email", data.emails.get(i));
                } else if (i == 2) {
                    intent.putExtra("tertiary_email", data.emails.get(i));
                }
            }
        }
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
