/*
 * Supplies list rows built from ButtonRowItem objects, each row showing a note and either a left
 * and right button pair or a single center button. getView copies the item's texts, backgrounds
 * and colors onto the row, then attaches touch listeners. These listeners restyle the row's
 * buttons as a segmented control, record the pressed button in selectedIndex and report the press
 * to the ListView as an item click. A click listener on the list can then call getSelectedIndex to
 * tell which button in the row was touched.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
*  セグメントリストアダプタ
**/
public class SegmentedListAdapter extends ArrayAdapter<ButtonRowItem> {

    private LayoutInflater inflater;
    /**
     * Shared by all rows and set on touch to 1 for left, 2 for right and 3 for center; it stays 0
     * until the first press and keeps the last press from any row.
     */
    private int selectedIndex;

    public SegmentedListAdapter(Context context, int item_resource, List<ButtonRowItem> items) {
        super(context, item_resource, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // 選択されているボタンのIDを取得する
    public int getSelectedIndex(){
        return selectedIndex;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent){
        View view;
        final ButtonRowItem item = getItem(position);

        // Recycled views are reused, so every property below is set again each time, including
        // visibility and listeners, so that no state carries over from another row.
        if (convertView != null) {
            view = convertView;
        }else{
            view = inflater.inflate(R.layout.list, null);
        }

        TextView noteTextView   = view.findViewById(R.id.noteTextView);
        final Button leftBtn    = view.findViewById(R.id.leftBtn);
        final Button rightBtn   = view.findViewById(R.id.rightBtn);
        final Button centerBtn  = view.findViewById(R.id.centerBtn);

        noteTextView.setText(item.getNoteText());

        leftBtn.setText(item.getLeftText());
        rightBtn.setText(item.getRightText());
        centerBtn.setText(item.getCenterText());
        //背景
        leftBtn.setBackgroundDrawable(item.getLeftBackground());
        rightBtn.setBackgroundDrawable(item.getRightBackground());
        centerBtn.setBackgroundDrawable(item.getCenterBackground());
        //テキスト色
        leftBtn.setTextColor(item.getLeftTextColor());
        rightBtn.setTextColor(item.getRightTextColor());
        centerBtn.setTextColor(item.getCenterTextColor());

        // A non-null center text selects the single-button layout; GONE also removes the hidden
        // buttons from the layout.
        if(item.getCenterText() != null) {
            leftBtn.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
            centerBtn.setVisibility(View.VISIBLE);
        }else{
            leftBtn.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            centerBtn.setVisibility(View.GONE);
        }

        //左ボタンが押された時の処理
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN restyles and reports; the other actions of the gesture pass
                // through untouched.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The pressed look is applied to the views only, not stored in the item, so a
                    // row rebound by getView returns to the item's own backgrounds and colors.
                    leftBtn.setBackgroundDrawable(
                        v.getResources().getDrawable(R.drawable.segmented_left_checked));
                    leftBtn.setTextColor(Color.WHITE);
                    rightBtn.setBackgroundDrawable(
                        v.getResources().getDrawable(R.drawable.segmented_right_normal));
                    rightBtn.setTextColor(0xFF7F7F7F);
                    centerBtn.setBackgroundDrawable(
                    v.getResources().getDrawable(R.drawable.segmented_center_normal));
                    centerBtn.setTextColor(0xFF7F7F7F);

                    // selectedIndex is set before performItemClick so the list's click listener
                    // already sees the new value; the cast requires the parent to be a ListView,
                    // and the button's view and id are passed as the clicked view and item id.
                    selectedIndex = 1;
                    ((ListView)parent).performItemClick(v, position, v.getId());
                }
                // Returning false leaves the event unconsumed, so the button still gets its normal
                // pressed state and click handling.
                return false;
            }
        });

        //右ボタンが押された時の処理
        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    leftBtn.setBackgroundDrawable(
                        v.getResources().getDrawable(R.drawable.segmented_left_normal));
                    leftBtn.setTextColor(0xFF7F7F7F);
                    rightBtn.setBackgroundDrawable(
                        v.getResources().getDrawable(R.drawable.segmented_right_checked));
                    rightBtn.setTextColor(Color.WHITE);
                    centerBtn.setBackgroundDrawable(
                    v.getResources().getDrawable(R.drawable.segmented_center_normal));
                    centerBtn.setTextColor(0xFF7F7F7F);

                    // Follows the same flow as the left button, with the right one highlighted.
                    selectedIndex = 2;
                    ((ListView)parent).performItemClick(v, position, v.getId());
                }
                return false;
            }
        });
        //センターボタンが押された時の処理
        centerBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    leftBtn.setBackgroundDrawable(
                        v.getResources().getDrawable(R.drawable.segmented_left_normal));
                    leftBtn.setTextColor(0xFF7F7F7F);

                    rightBtn.setBackgroundDrawable(
                        v.getResources().getDrawable(R.drawable.segmented_right_normal));
                    rightBtn.setTextColor(0xFF7F7F7F);

                    centerBtn.setBackgroundDrawable(
                    v.getResources().getDrawable(R.drawable.segmented_center_checked));
                    centerBtn.setTextColor(Color.WHITE);

                    selectedIndex = 3;

                    ((ListView)parent).performItemClick(v, position, v.getId());
                }
                return false;
            }
        });
        return view;
    }
}
