/*
 * Binds a notification entry to a list row. A model flagged as last becomes an add-notification
 * row with a fixed icon and label. Every other model shows the contact's picture, an email icon
 * when e-mail delivery is set up, a multi-line list of the enabled event categories and the
 * contact name. Rows are recycled between both kinds, so each populate step overwrites what the
 * other kind may have left, and clicks on either kind hand the model to the listener.
 */
package com.fendavel.irisco.views.viewholders;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.NotificationFragment;
import com.fendavel.irisco.model.NotificationListItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import lannetor.base.RecyclerViewHolderBase;

public class NotificationListItemViewHolder extends RecyclerViewHolderBase<NotificationListItemViewModel> {
    private DesignController designController;
    private INotificationListItemViewHolderListener listener;
    private View view;
    private ImageView contactImage;
    private TextView contactName;
    private TextView alertDescription;
    private ImageView descriptionImage;

    public NotificationListItemViewHolder(View itemView, INotificationListItemViewHolderListener listener) {
        super(itemView);
        this.listener = listener;
        designController = DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void initView(View view) {
        this.view = view;
        this.contactImage = (ImageView) view.findViewById(R.id.contactImage);
        this.contactName = (TextView) view.findViewById(R.id.contactName);
        this.alertDescription = (TextView) view.findViewById(R.id.notificationDescription);
        this.descriptionImage = (ImageView) view.findViewById(R.id.notificationImage);
    }

    @Override
    public void populateFrom(NotificationListItemViewModel model, int position) {
        // Set before the branch so that both the add row and ordinary rows report their model.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(model);
                    }
                }
        );
        if (model.isLast()) {
            populateLast();
        } else {
            populateContactImage(model);
            populateDescriptionImage(model);
            populateAlertDescription(model);
            populateContactName(model);
        }
    }


    private void populateLast() {
        contactImage.setBackgroundResource(R.drawable.notification_existing_user);
        contactImage.setContentDescription("+ add notification");
        // Hidden without being removed, so the row keeps its layout; populateDescriptionImage
        // makes it visible again when the row is reused for an ordinary entry.
        descriptionImage.setVisibility(View.INVISIBLE);
        // This colour stays until populateContactName restores the general text colour on an
        // ordinary bind.
        designController.setAddNotificationTextColor(contactName);
        contactName.setText(R.string.add_notification);
        alertDescription.setText("");
    }

    private void populateContactImage(NotificationListItemViewModel model) {
        // Pictures are looked up in a shared map keyed by the alert's follower id. A missing entry
        // and an image that fails to load both fall back to the default user icon.
        Uri uri = RGSystem.getInstance().getAlertImeges().get(model.getAlert().getFollowerId());
        if (uri != null) {
            Drawable image = GeneralMethods.getImage(view.getContext(), uri);
            if (image != null) {
                contactImage.setBackground(image);
            } else {
                contactImage.setBackgroundResource(R.drawable.notification_existing_user);
            }
            contactImage.setContentDescription("contact");
        } else {
            contactImage.setBackgroundResource(R.drawable.notification_existing_user);
            contactImage.setContentDescription("contact");
        }
        // The cast holds only while the image sits in a LinearLayout. The params are changed and
        // set back so the image is centred vertically.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contactImage.getLayoutParams();
        lp.gravity = Gravity.CENTER_VERTICAL;
        contactImage.setLayoutParams(lp);

        // Only the default icon chosen for a missing picture is tinted; in every other case the
        // ImageView's own colour filter is cleared.
        if (designController != null && uri == null) {
            designController.setIconColor(contactImage.getBackground());
        } else {
            contactImage.clearColorFilter();
        }
    }

    private void populateDescriptionImage(NotificationListItemViewModel model) {
        descriptionImage.setVisibility(View.VISIBLE);
        // The email icon needs an address that is non-blank after trimming and at least one active
        // group. An address of only spaces, or an empty group list, clears the image and its
        // description instead.
        if (model.getAlert().getEmail() != null && model.getAlert().getEmail().toString().trim().length() > 0 && model.getAlert().getActiveGroupsPerEmail() != null && model.getAlert().getActiveGroupsPerEmail().size() > 0) {
            descriptionImage.setImageResource(R.drawable.notification_email_icon);
            descriptionImage.setContentDescription("email image");
        } else {
            descriptionImage.setImageDrawable(null);
            descriptionImage.setContentDescription("");
        }
        if (designController != null) {
            designController.setImageColor(descriptionImage);
        }
    }

    private void populateAlertDescription(NotificationListItemViewModel model) {
        // Each enabled category appends its text and a newline in a fixed order. Two enabled
        // categories give two lines plus a trailing newline, and none gives an empty description.
        // The first step uses plain assignment, which equals appending to the empty start.
        String description = "";

        if (NotificationFragment.alarmNotificationsIsOn(model.getAlert()))
            description = view.getResources().getString(R.string.notification_events_items_new) + "\n";
        if (NotificationFragment.armDisarmNotificationsIsOn(model.getAlert()))
            description += view.getResources().getString(R.string.notification_events_items_1_new) + "\n";
        if (NotificationFragment.sosNotificationsIsOn(model.getAlert()))
            description += view.getResources().getString(R.string.notification_events_items_2_new) + "\n";
        if (NotificationFragment.faultsNotificationsIsOn(model.getAlert()))
            description += view.getResources().getString(R.string.faults_notification) + "\n";
        if (NotificationFragment.maintenanceNotificationsIsOn(model.getAlert()))
            description += view.getResources().getString(R.string.maintenance_notification) + "\n";
        if (NotificationFragment.cloudRelatedNotificationsIsOn(model.getAlert()))
            description += view.getResources().getString(R.string.cloud_related_notification) + "\n";
        if (NotificationFragment.elderyCareNotificationsIsOn(model.getAlert()))
            description += view.getResources().getString(R.string.alarms_notification) + "\n";
        alertDescription.setText(description);
    }

    private void populateContactName(NotificationListItemViewModel model) {
        // Resets the colour that populateLast may have applied to this recycled row.
        contactName.setTextColor(designController.getGeneralTextColor());
        contactName.setText(model.getAlert().getContact());

    }
}
