/*
 * Shows one generated code full size. It reads a serialized DrawResult from the intent extra "dr"
 * and sets up a toolbar whose tinted up icon goes back. One-dimensional formats are drawn as a
 * bitmap; other formats are drawn as a VectorDrawable built from the result's subtitle.
 */
package org.cylerix.dk.qrdog;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.DrawResult;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.vector.VectorDrawable;

public class BigViewActivity extends BaseActivity {

    private ImageView imageView;
    private DrawResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigview);
        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent carries extras with a DrawResult under "dr".
        result = (DrawResult)extras.getSerializable("dr");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        if (toolbar.getNavigationIcon() != null) {
            // SRC_ATOP recolours the icon's opaque pixels with the theme's toolbar foreground
            // colour and keeps its shape.
            toolbar.getNavigationIcon().setColorFilter(
                    Defaults.resolveThemeColor(this, R.attr.themeToolbarColorForeground),
                    PorterDuff.Mode.SRC_ATOP);
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        imageView = findViewById(R.id.activity_bigview_iv_code);
        // The format decides the rendering: a linear barcode becomes a bitmap, and any other
        // format uses subtitle as vector data.
        if (QrDogCommons.isOneDimensional(result.getFormat())) {
            imageView.setImageBitmap(result.toBitmap(this));
        } else {
            imageView.setImageDrawable(new VectorDrawable(getResources(), result.subtitle));
        }
    }
}
