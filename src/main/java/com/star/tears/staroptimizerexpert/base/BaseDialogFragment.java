package com.star.tears.staroptimizerexpert.base;

import android.app.DialogFragment;

/**
 * Common parent of the app's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
