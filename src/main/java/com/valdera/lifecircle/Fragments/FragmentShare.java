/*
 * On a tap of the share button, draws circleView into a bitmap of its current size and writes it
 * as a PNG under images in the cache directory, named after the current date and time. It then
 * gets a content URI for the file from FileProvider and opens a chooser for an ACTION_SEND
 * carrying the image. If writing the file fails, the error is logged and nothing is shared.
 */
package com.valdera.lifecircle.Fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The user's wheel and a button that sends a PNG of it to another app.
 */
public class FragmentShare extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container, false);
        final View circleView = rootView.findViewById(R.id.circleView);

        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view must already be laid out: Bitmap.createBitmap throws
                // IllegalArgumentException when the width or height is 0.
                Bitmap bitmap = Bitmap.createBitmap(circleView.getWidth(), circleView.getHeight(), Bitmap.Config.ARGB_8888);
                // Renders the view into the bitmap at its on-screen size, without scaling.
                circleView.draw(new Canvas(bitmap));

                // Shared from the cache through the FileProvider, which grants the receiving app
                // read access to the uri.
                File directory = new File(getActivity().getCacheDir(), "images");
                // The result is ignored; mkdirs returns false when the folder already exists, and
                // the write below then proceeds anyway.
                directory.mkdirs();
                // Each share writes a new file named after the moment of the tap; earlier images
                // stay in the cache.
                File file = new File(directory,
                        DateUtils.DATE_TIME_FORMAT.format(Calendar.getInstance().getTime()) + ".png");
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Leaves before building the intent, so no chooser opens for an image that was
                    // not written.
                    return;
                }
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under a path it exposes; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.valdera.lifecircle.fileprovider", file);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share_action)));
            }
        });
        return rootView;
    }
}
