package com.quanetia.ai.view.dialog.entity;

/**
 * What a ZKCustomDialogUtils dialog shows: title, message, an optional picture above them and the
 * text of its single button. A style of 1 is the one-button dialog.
 */
public class DialogInfo {

    private String mDialogTitle;
    private String mDialogMessage;
    private String mSingleText;
    private int mDrawable;
    private int mDialogStyle;

    public String getmDialogTitle() {
        return mDialogTitle;
    }

    public void setmDialogTitle(String mDialogTitle) {
        this.mDialogTitle = mDialogTitle;
    }

    public String getmDialogMessage() {
        return mDialogMessage;
    }

    public void setmDialogMessage(String mDialogMessage) {
        this.mDialogMessage = mDialogMessage;
    }

    public String getmSingleText() {
        return mSingleText;
    }

    public void setmSingleText(String mSingleText) {
        this.mSingleText = mSingleText;
    }

    public int getmDrawable() {
        return mDrawable;
    }

    public void setmDrawable(int mDrawable) {
        this.mDrawable = mDrawable;
    }

    public int getmDialogStyle() {
        return mDialogStyle;
    }

    public void setmDialogStyle(int mDialogStyle) {
        this.mDialogStyle = mDialogStyle;
    }
}
