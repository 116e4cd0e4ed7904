/*
 * Holds the display data for one row of the segmented list: a note text plus text, background and
 * text color for a left, right and center button. SegmentedListAdapter copies these values onto
 * the row's views in getView, and whether centerText is null decides which buttons that row shows.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.graphics.drawable.Drawable;

public class ButtonRowItem {

    private String noteText;
    private String leftText;
    private String rightText;
    private Drawable leftBackground;
    private Drawable rightBackground;
    /**
     * Colors are Android ARGB ints; an unset color stays 0, which is fully transparent, so callers
     * need to set each color they want to be visible.
     */
    private int leftTextColor;
    private int rightTextColor;
    /**
     * A non-null centerText switches the row to a single center button and hides left and right;
     * null, the default, shows the left and right pair.
     */
    private String centerText;
    private Drawable centerBackground;
    private int centerTextColor;

    public Drawable getCenterBackground(){
        return centerBackground;
    }
    public void setCenterTextColor(int color){
        this.centerTextColor = color;
    }
    public void setCenterBackground(Drawable image){
        this.centerBackground = image;
    }
    public void setCenterText(String text){
        this.centerText = text;
    }
    public int getCenterTextColor(){
        return this.centerTextColor;
    }
    public String getCenterText() {
        return centerText;
    }
    public void setLeftBackground(Drawable image){
        this.leftBackground = image;
    }
    public void setNoteText(String text) {
        this.noteText = text;
    }
    public void setRightBackground(Drawable image){
        this.rightBackground = image;
    }


    public void setLeftText(String text) {
        this.leftText = text;
    }
    public void setLeftTextColor(int color) {
        this.leftTextColor = color;
    }
    public void setRightText(String text) {
        this.rightText = text;
    }
    public void setRightTextColor(int color) {
        this.rightTextColor = color;
    }
    public Drawable getLeftBackground(){
        return leftBackground;
    }
    public int getLeftTextColor(){
        return this.leftTextColor;
    }
    public String getLeftText() {
        return leftText;
    }

    public Drawable getRightBackground(){
        return rightBackground;
    }
    public int getRightTextColor(){
        return this.rightTextColor;
    }
    public String getRightText() {
        return rightText;
    }
    public String getNoteText() {
        return noteText;
    }
}
