package com.quanetia.ai.view.dialog.entity;

/**
 * Told when the single button of a ZKCustomDialogUtils dialog is pressed; the dialog is already
 * dismissed then.
 */
public class DialogCallback {

    public void onSingle() {
    }
}
