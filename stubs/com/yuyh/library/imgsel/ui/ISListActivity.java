/*
 * Stand-in for the image selector's picture list (not served here). It shows the picture files of
 * the device's pictures folder through the caller's ImageLoader; a tap picks or drops one (up to
 * the most allowed, and a single pick returns at once), and Done returns the picked paths in the
 * String list extra "result".
 */
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuyh.library.imgsel.ISNav;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ISListActivity extends Activity {
    public static final String EXTRA_MAX_NUM = "maxNum";
    private final ArrayList<String> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxNum = getIntent().getIntExtra(EXTRA_MAX_NUM, 1);
        final List<String> paths = new ArrayList<>();
        // Lists only the image files directly in the public Pictures folder, sorted by path and
        // matched by extension, while the library's own list queries the MediaStore for images
        // across the device.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView done = new TextView(this);
        done.setPadding(30, 30, 30, 30);
        done.setText("Done (0/" + maxNum + ")");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPicks();
            }
        });
        layout.addView(done);

        final GridView grid = new GridView(this);
        grid.setNumColumns(3);
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setAlpha(picked.contains(paths.get(position)) ? 0.4f : 1f);
                ISNav.getInstance().getImageLoader().displayImage(getContext(), paths.get(position), image);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                if (picked.remove(path)) {
                    view.setAlpha(1f);
                } else if (picked.size() < maxNum) {
                    picked.add(path);
                    view.setAlpha(0.4f);
                    if (maxNum == 1) {
                        finishWithPicks();
                        return;
                    }
                }
                done.setText("Done (" + picked.size() + "/" + maxNum + ")");
            }
        });
        layout.addView(grid);
        setContentView(layout);
    }

    private void finishWithPicks() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", picked));
        finish();
    }
}
