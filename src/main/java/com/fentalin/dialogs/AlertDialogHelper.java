/*
 * Builds and shows a one-button alert dialog from the alert_view layout, with a title, a
 * description, an orange dismiss button, a full-width transparent window and an optional image
 * loaded by Picasso.
 */
package com.fentalin.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalin.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class AlertDialogHelper {

    /**
     * imagePath must be non-null. With "" the dialog is shown at once. Otherwise it is shown only
     * from onSuccess(), and only while context is an Activity that is not finishing. Context is
     * cast to Activity there, so any other Context type throws.
     */
    public void showAlert(final Context context, String title, String description, String imagePath) {
        // A new Dialog is built on every call, so nothing carries over between alerts.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_view);

        TextView title_view = dialog.findViewById(R.id.alert_title);
        TextView description_view = dialog.findViewById(R.id.alert_description);

        title_view.setText(title);
        description_view.setText(description);

        ImageView imageView = dialog.findViewById(R.id.alert_image);
        Button dialogButton = dialog.findViewById(R.id.alert_button);

        dialogButton.setOnClickListener(v -> dialog.dismiss());
        dialogButton.setTextColor(context.getResources().getColor(R.color.orange));

        // Set after setContentView: the width fills the screen, and the height wraps the content.
        Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!imagePath.equals("")) {
            Picasso.with(context)
                    .load(imagePath)
                    .into(imageView, new Callback() {
                        @Override
                        public void onError() {
                            // If the image fails to load, the dialog is never shown, and only this
                            // line is printed.
                            System.out.println("Error getting imagefrom the Picasso");
                        }

                        @Override
                        public void onSuccess() {
                            // Posts show() to the UI thread and skips it once the activity is
                            // finishing, so no dialog is shown on a closing screen.
                            if (!((Activity) context).isFinishing()) {
                                ((Activity) context).runOnUiThread(dialog::show);
                            }

                        }
                    });
        } else
            dialog.show();
    }
}
