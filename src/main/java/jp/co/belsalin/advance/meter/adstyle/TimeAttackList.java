/*
 * Lists the PNG runs in the log directory as rows, newest first, and either hands one run's path
 * back to the caller or deletes it. runs and the adapter's rows are built in the same order, so
 * one list position indexes both, and onItemClick must keep them in step.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Saved time attack runs, newest first: when it was run, its time on the left button and delete on
 * the right. Left returns the run's picture path to samMain under EXTRA_RECORD; right deletes it.
 */
public class TimeAttackList extends Activity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_RECORD = "record";
    private final List<File> runs = new ArrayList<>();
    private SegmentedListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a choice returns canceled, and samMain ignores that result for this
        // request.
        setResult(RESULT_CANCELED);
        // samMain names each run <epoch millis>_<time millis>.png
        File[] files = new File(new StoragePaths().getLogDir()).listFiles((dir, name) -> name.endsWith(".png"));
        // listFiles gives null when the directory is missing or unreadable; the list is then
        // empty.
        if (files != null) {
            runs.addAll(Arrays.asList(files));
        }
        // Names compare as text, so descending order is newest first as long as the leading millis
        // have the same number of digits.
        Collections.sort(runs, (a, b) -> b.getName().compareTo(a.getName()));
        List<ButtonRowItem> rows = new ArrayList<>();
        for (File run : runs) {
            // Example: for a name ending _5230.png, parts[1] is 5230, which shows as 5.23s.
            String[] parts = run.getName().replace(".png", "").split("_");
            ButtonRowItem row = new ButtonRowItem();
            row.setNoteText(DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(parts[0]))));
            row.setLeftText(samMain.formatTime(Long.parseLong(parts[1])));
            row.setRightText(getString(R.string.delete));
            row.setLeftBackground(getResources().getDrawable(R.drawable.segmented_left_normal));
            row.setRightBackground(getResources().getDrawable(R.drawable.segmented_right_normal));
            row.setLeftTextColor(0xFF7F7F7F);
            row.setRightTextColor(0xFF7F7F7F);
            rows.add(row);
        }
        adapter = new SegmentedListAdapter(this, R.layout.list, rows);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Per the class comment, 1 is the left half (open the run) and 2 the right half (delete);
        // any other value does nothing.
        if (adapter.getSelectedIndex() == 1) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, runs.get(position).getPath()));
            finish();
        } else if (adapter.getSelectedIndex() == 2) {
            // Removing from runs and from the adapter together keeps the later positions aligned.
            runs.remove(position).delete();
            adapter.remove(adapter.getItem(position));
        }
    }
}
