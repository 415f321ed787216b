/*
 * Confirmation dialog whose buttons and back key are handled by the hosting activity. The
 * AlertDialog subclass inflates item_dialog_fragment, casts the activity to DialogActionListener
 * in onCreate and passes it the yes and no buttons. The back key calls the listener's onCancel
 * instead of dismissing the dialog.
 */
package com.star.tears.staroptimizerexpert.applock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.base.BaseDialogFragment;

public class ConfirmDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog(getActivity()) {
            private DialogActionListener listener;

            // Replaces the default dismiss, so the dialog stays open on back unless onCancel
            // closes it.
            @Override
            public void onBackPressed() {
                listener.onCancel();
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.item_dialog_fragment);

                Button yes = findViewById(R.id.dialog_yes);
                Button no = findViewById(R.id.dialog_no);

                // The host activity must implement DialogActionListener, or this cast throws
                // ClassCastException when the dialog is created.
                listener = (DialogActionListener) ConfirmDialogFragment.this.getActivity();
                listener.setButtons(yes, no);
            }
        };
    }

    /**
     * Implemented by the activity hosting the dialog, which receives both buttons once the dialog
     * layout is set.
     */
    public interface DialogActionListener {
        void setButtons(Button yes, Button no);

        void onCancel();
    }
}
