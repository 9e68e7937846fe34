/*
 * Runs runtime permission requests for storage and camera on behalf of one activity. The
 * constructor records each permission's grant state. The activity then calls
 * onRequestPermissionsResult with null to start, and again with the system's results, which are
 * matched by position to deniedPermissions and fed back into requestMissingPermissions. That loop
 * either asks the system again, shows a dialog offering a retry or the app's settings screen, or
 * reports completion by passing "granted" to the ErrorCallback's onError. Each item's status
 * records whether it was never asked, denied with a rationale, or denied without one.
 */
package com.fentalin.services;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentalin.R;
import com.fentalin.callbacks.ErrorCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager 
{
    /**
     * Rebuilt by each requestMissingPermissions pass and reused by the dialog retry and by result
     * handling, so its order must match the array passed to requestPermissions.
     */
    private ArrayList<String> deniedPermissions;
    private Activity activity;
    private List<PermissionItem> permissionItems;
    private ErrorCallback callback;

    public PermissionManager(Activity activity, ErrorCallback callback) 
    {
        this.activity = activity;
        permissionItems = new ArrayList<>();
        this.callback = callback;
        initPermissionItems();
    }

    /**
     * Copies in list order, which keeps deniedPermissions and the result array aligned by index.
     */
    private String[] toStringArray(ArrayList<String> permissions)
    {
        String[] strings = new String[permissions.size()];

        for (int i = 0; i < permissions.size(); i++)
        {
            strings[i] = permissions.get(i);
        }

        return strings;
    }

    private void initPermissionItems() 
    {
        // An empty status marks a permission that has never been requested.
        permissionItems.add(new PermissionItem(1001, "", Manifest.permission.WRITE_EXTERNAL_STORAGE, isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        permissionItems.add(new PermissionItem(1002, "", Manifest.permission.READ_EXTERNAL_STORAGE, isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)));
        permissionItems.add(new PermissionItem(1003, "", Manifest.permission.CAMERA, isPermissionGranted(Manifest.permission.CAMERA)));
    }

    private void requestMissingPermissions() 
    {
        deniedPermissions = new ArrayList<>();

        for (int i = 0; i < permissionItems.size(); i++) 
        {
            PermissionItem item = permissionItems.get(i);

            // Items marked neveraskDenied are not collected, so the system is never asked for them
            // again.
            if (!item.isGranted())
            {
                if (item.getStatus().isEmpty() || item.getStatus().equals("denied")) 
                {
                    deniedPermissions.add(item.getPermission());
                }
            } else 
            {
                item.setStatus("granted");
            }
        }

        // Example: a camera permission refused with a rationale becomes denied, so the next pass
        // finds no empty status and shows the Try again dialog instead of asking the system
        // directly.
        if (deniedPermissions.size() > 0) 
        {
            // Ask the system again only if some missing permission has not been requested yet
            boolean neverAsked = false;

            for (int i = 0; i < deniedPermissions.size(); i++) 
            {
                for (int j = 0; j < permissionItems.size(); j++) 
                {
                    PermissionItem item = permissionItems.get(j);
                    if (deniedPermissions.get(i).equals(item.getPermission()))
                    {
                        if (item.getStatus().isEmpty()) 
                        {
                            neverAsked = true;
                            break;
                        }
                    }
                }
            }

            if (neverAsked) 
            {
                ActivityCompat.requestPermissions(activity, toStringArray(deniedPermissions), 100);
            } else 
            {
                String message = activity.getResources().getString(R.string.try_permission_message);
                String button = activity.getResources().getString(R.string.try_again);
                showPermissionDialog(button, message);
            }
        } else 
        {
            // An empty list with an ungranted item means every missing permission is
            // neveraskDenied, so only the settings screen can grant it.
            if (!allPermissionsGranted())
            {
                String message = activity.getResources().getString(R.string.camera_permission_message);
                String button = activity.getResources().getString(R.string.settings);

                showPermissionDialog(button, message);
            } else
            {
                // Completion is reported through onError with the string granted, so callers must
                // treat that value as success.
                callback.onError("granted");
            }
        }
    }

    private boolean isPermissionGranted(String permission) 
    {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void updatePermissionItem(String permission, boolean isGranted, String status) 
    {
        for (int i = 0; i < permissionItems.size(); i++) 
        {
            PermissionItem item = permissionItems.get(i);

            if (item.getPermission().equals(permission)) 
            {
                item.setGranted(isGranted);
                item.setStatus(status);
            }
        }
    }

    public boolean allPermissionsGranted() 
    {
        for (int i = 0; i < permissionItems.size(); i++)
        {
            if (!permissionItems.get(i).isGranted())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it.
     */
    public void showPermissionDialog(final String buttonText, String message)
    {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.permission_dialog);
        TextView title = dialog.findViewById(R.id.tvTitle);
        Button buttonBack = dialog.findViewById(R.id.btnBack);
        Button buttonTryAgain = dialog.findViewById(R.id.btnTryAgain);
        buttonTryAgain.setText(buttonText);
        title.setText(message);

        buttonTryAgain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The action is chosen by comparing the button text with literal English strings.
                // The try_again and settings resources must have exactly these values, or the
                // button only dismisses the dialog.
                if (buttonText.equals("Try again"))
                    ActivityCompat.requestPermissions(activity, toStringArray(deniedPermissions), 100);
                else if (buttonText.equals("Settings"))
                {
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(i);
                }
                dialog.dismiss();
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * null starts a check without new results. Otherwise this must follow a
     * requestMissingPermissions pass, and grantResults must be at least as long as
     * deniedPermissions and in the same order. An empty array, as the system returns when a
     * request is interrupted, is ignored.
     */
    public void onRequestPermissionsResult(int[] grantResults)
    {
        if (grantResults == null)
        {
            requestMissingPermissions();
        } else
        {
            if (grantResults.length > 0)
            {
                for (int i = 0; i < deniedPermissions.size(); i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        updatePermissionItem(deniedPermissions.get(i), true, "granted");
                    }
                    else if (grantResults[i] == PackageManager.PERMISSION_DENIED) 
                    {
                        // shouldShowRequestPermissionRationale returns false after a refusal with
                        // don't-ask-again. That refusal is recorded as neveraskDenied, so later
                        // passes send the user to settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermissions.get(i))) 
                        {
                            updatePermissionItem(deniedPermissions.get(i), false, "denied");
                        } 
                        else 
                        {
                            updatePermissionItem(deniedPermissions.get(i), false, "neveraskDenied");
                        }
                    }
                }
                requestMissingPermissions();
            }
        }
    }

    /**
     * Only upgrades items to granted, for example after the user returns from the settings screen;
     * a permission revoked in the meantime keeps its old state. Call this before
     * onRequestPermissionsResult(null) so the pass acts on the new state.
     */
    public void refreshGrantedPermissions() 
    {
        for (int i = 0; i < permissionItems.size(); i++) 
        {
            PermissionItem item = permissionItems.get(i);

            boolean permGranted = isPermissionGranted(item.getPermission());

            if (permGranted)
            {
                item.setGranted(permGranted);
                item.setStatus("granted");
            }
        }
    }
}
