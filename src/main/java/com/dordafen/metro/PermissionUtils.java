/*
 * Helpers for asking for a runtime permission. requestPermission either asks the system directly
 * or, when the system reports that a rationale should be shown, shows PermissionRationaleDialog,
 * whose OK button asks for fine location. isPermissionGranted reads the result arrays.
 * PermissionInfoDialog only shows the location rationale text. Both dialogs keep their settings in
 * fragment arguments and show a toast on dismiss when built with the finish flag.
 */
package com.dordafen.metro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dordafen.metro.hongkong.R;

public abstract class PermissionUtils {

	public static class PermissionRationaleDialog extends DialogFragment {

		/**
		 * Read from the arguments in onCreateDialog. OK clears it, so dismissing after a request
		 * shows no toast, while Cancel or back leaves it set.
		 */
		private boolean finishOnDismiss = false;

		/**
		 * The request code and flag travel in arguments rather than fields, so they survive the
		 * fragment being recreated.
		 */
		public static PermissionRationaleDialog newInstance(int requestCode, boolean finishOnDismiss) {
			Bundle arguments = new Bundle();
			arguments.putInt("requestCode", requestCode);
			arguments.putBoolean("finish", finishOnDismiss);
			PermissionRationaleDialog dialog = new PermissionRationaleDialog();
			dialog.setArguments(arguments);
			return dialog;
		}

		/**
		 * Empty constructor the framework needs to recreate the fragment.
		 */
		public PermissionRationaleDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle arguments = getArguments();
			final int requestCode = arguments.getInt("requestCode");
			finishOnDismiss = arguments.getBoolean("finish");
			return new AlertDialog.Builder(getActivity())
					.setMessage(
							R.string.permission_rationale_location)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// After click on Ok, request the permission.
									ActivityCompat.requestPermissions(getActivity(),
											new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
											requestCode);
									// Do not show the toast while requesting
									// permission.
									finishOnDismiss = false;
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (finishOnDismiss) {
				// Any failure while showing the toast is ignored, so dismissal does not throw.
				try {
				Toast.makeText(getActivity(), R.string.permission_rationale_location,
						Toast.LENGTH_SHORT).show();
				} catch (Exception e) {					
				}
			}
		}

	}

	public static class PermissionInfoDialog extends DialogFragment {

		private boolean finishOnDismiss = false;

		public static PermissionInfoDialog newInstance(boolean finishOnDismiss) {
			Bundle arguments = new Bundle();
			arguments.putBoolean("finish", finishOnDismiss);
			PermissionInfoDialog dialog = new PermissionInfoDialog();
			dialog.setArguments(arguments);
			return dialog;
		}

		public PermissionInfoDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle arguments = getArguments();
			// Only OK is offered, and it just dismisses the dialog.
			finishOnDismiss = arguments.getBoolean("finish");
			return new AlertDialog.Builder(getActivity())
					.setMessage(
							R.string.permission_rationale_location)
					.setPositiveButton(android.R.string.ok, null).create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (finishOnDismiss) {
				Toast.makeText(getActivity(), R.string.permission_rationale_location,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	public static void requestPermission(FragmentActivity activity, int requestCode,
			String permission, boolean finish) {
		// The system returns true when the user has declined before but has not chosen to stop
		// being asked; in that case the dialog explains first and requests on OK.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			PermissionRationaleDialog.newInstance(requestCode, finish).show(
					activity.getSupportFragmentManager(), "dialog");
		} else {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		}
	}

	/**
	 * Scans the parallel arrays from a permission result, and the first entry naming permission
	 * decides. Example: names [A, B] with results [granted, denied] give false for B. A permission
	 * that is not present, or empty arrays, give false.
	 */
	public static boolean isPermissionGranted(String[] grantPermissions,
			int[] grantResults, String permission) {
		for (int i = 0; i < grantPermissions.length; i++) {
			if (permission.equals(grantPermissions[i])) {
				return grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
		}
		return false;
	}

}
