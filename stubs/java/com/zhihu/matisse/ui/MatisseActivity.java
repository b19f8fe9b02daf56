// Stand-in for the Matisse media picker (com.zhihu.matisse): a grid of the device's media files
// that the user picks from, within the limits and filters the SelectionCreator set.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends Activity {
    static final int REQUEST_CODE_CAPTURE = 24;
    private static final String[] MEDIA_DIRECTORIES = {
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES};

    private SelectionCreator spec;
    private final List<Item> items = new ArrayList<>();
    private final List<Item> selected = new ArrayList<>();
    private File captureFile;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null unless forResult ran first in this process, and the next line then throws, where
        // Matisse finishes with RESULT_CANCELED.
        spec = SelectionCreator.current;
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        setRequestedOrientation(spec.orientation);
        // Walks these folders, where Matisse queries the media store and lists the newest items
        // first.
        for (String directory : MEDIA_DIRECTORIES) {
            collect(Environment.getExternalStoragePublicDirectory(directory));
        }
        items.sort((a, b) -> a.path.compareTo(b.path));

        GridView grid = new GridView(this);
        grid.setId(android.R.id.list);
        grid.setNumColumns(spec.spanCount);
        adapter = new CellAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onCellClick(position));
        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> finishWithSelection());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(confirm);
        setContentView(root);
    }

    private void collect(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            MimeType type = MimeType.of(file.getName());
            if (file.isDirectory()) {
                collect(file);
            } else if (type != null && spec.mimeTypes.contains(type)) {
                items.add(new Item(file, type, type.isImage() ? 0 : durationOf(file)));
            }
        }
    }

    /**
     * Reads the length from the file itself and gives 0 when it can't be read, where Matisse takes
     * it from the media store.
     */
    private static long durationOf(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }

    private void onCellClick(int position) {
        if (spec.capture && position == 0) {
            capture();
            return;
        }
        Item item = itemAt(position);
        if (selected.remove(item)) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Filters run before the type-mix and count checks, the reverse of Matisse's order, so
        // when several would refuse, the filter's message is the one shown.
        for (Filter filter : spec.filters) {
            IncapableCause cause = filter.filter(this, item);
            if (cause != null) {
                Toast.makeText(this, cause.message, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (spec.mediaTypeExclusive && !selected.isEmpty() && selected.get(0).isImage() != item.isImage()) {
            Toast.makeText(this, "不能同时选择图片和视频", Toast.LENGTH_SHORT).show();
            return;
        }
        int max = spec.maxSelectable;
        // Per-type limits win over maxSelectable here whenever both are above 0, where Matisse
        // uses them only once maxSelectable is not above 0.
        if (spec.mediaTypeExclusive && spec.maxImageSelectable > 0 && spec.maxVideoSelectable > 0) {
            max = item.isImage() ? spec.maxImageSelectable : spec.maxVideoSelectable;
        }
        if (selected.size() >= max) {
            Toast.makeText(this, "最多只能选择" + max + "个", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(item);
        adapter.notifyDataSetChanged();
        if (spec.maxAutoFinish && selected.size() == max) {
            finishWithSelection();
        }
    }

    /** The item in a grid cell; with capture on, the first cell is the camera. */
    private Item itemAt(int position) {
        return items.get(spec.capture ? position - 1 : position);
    }

    private void capture() {
        // A null captureStrategy fails only here, on the camera cell's click, where Matisse throws
        // when the picker opens with capture on.
        File directory = spec.captureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        captureFile = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(this, spec.captureStrategy.authority, captureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAPTURE && resultCode == RESULT_OK) {
            selected.clear();
            selected.add(new Item(captureFile, MimeType.JPEG, 0));
            finishWithSelection();
        }
    }

    private void finishWithSelection() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : selected) {
            paths.add(item.path);
        }
        // Only the paths go back, where Matisse also returns the items' Uris.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        finish();
    }

    private class CellAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size() + (spec.capture ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(MatisseActivity.this);
            cell.setMinHeight(parent.getWidth() / spec.spanCount);
            if (spec.capture && position == 0) {
                cell.setText("拍照");
                return cell;
            }
            Item item = itemAt(position);
            int index = selected.indexOf(item);
            String mark = index < 0 ? "" : spec.countable ? " (" + (index + 1) + ")" : " ✓";
            cell.setText(new File(item.path).getName() + mark);
            cell.setBackgroundColor(index < 0 ? 0xFFFFFFFF : 0xFFBBDEFB);
            return cell;
        }
    }
}
