/*
 * A dialog-style activity whose title, message, image, button labels, colors and cancel visibility
 * all come from Intent extras read in onCreate. Missing extras fall back to defaults: no title
 * row, "..." as the message, the layout's own button labels, and black text on white. Pressing OK
 * returns RESULT_OK with a true "Action" extra. Cancel only finishes, which leaves the caller with
 * Android's default RESULT_CANCELED and no data.
 */
package com.android.mcm.interrupterconfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageActivity extends Activity
{
    /**
     * These are the values for the "Image" extra; any other value shows the fail drawable.
     */
    public static int NO_IMAGE = 0;
    public static int PASS_IMAGE = 1;

    private LinearLayout buttonRow = null;
    private LinearLayout textRow = null;
    private LinearLayout titleRow = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private TextView messageView = null;
    private TextView titleView = null;
    private ImageView imageView = null;
    private View separatorView = null;

    private String titleText = null;
    private String messageText = null;
    private String positiveText = null;
    private String negativeText = null;

    /**
     * These defaults are overwritten in onCreate by the extras, whose own defaults are the same.
     */
    private int messageColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    private int imageType = NO_IMAGE;
    private boolean showCancel = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);

        // getStringExtra returns null when an extra is absent, and each null below selects a
        // fallback instead of being displayed.
        positiveText = getIntent().getStringExtra("PosText");
        negativeText = getIntent().getStringExtra("NegText");
        titleText = getIntent().getStringExtra("Title");
        messageText = getIntent().getStringExtra("Message");
        imageType = getIntent().getIntExtra("Image", NO_IMAGE);
        messageColor = getIntent().getIntExtra("MessageColor", Color.BLACK);
        backgroundColor = getIntent().getIntExtra("BackgroundColor", Color.WHITE);
        showCancel = getIntent().getBooleanExtra("ShowCancel", true);

        separatorView = findViewById(R.id.viewSeparator);
        titleRow = (LinearLayout) findViewById(R.id.titleRow);
        textRow = (LinearLayout) findViewById(R.id.textRow);
        buttonRow = (LinearLayout) findViewById(R.id.btnRow);
        imageView = (ImageView) findViewById(R.id.imageTitle);
        titleView = (TextView) findViewById(R.id.textTitle);
        messageView = (TextView) findViewById(R.id.textMessage);
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        okButton.setOnClickListener(okClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // Without a title, the image setup is skipped entirely, whatever the Image extra holds.
        if (titleText == null)
        {
            titleRow.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
        else
        {
            titleView.setText(titleText);
            if (imageType == NO_IMAGE)
            {
                imageView.setVisibility(View.GONE);
            }
            else
            {
                // For example, an Image extra of 2 is neither NO_IMAGE nor PASS_IMAGE, so it
                // selects R.drawable.fail.
                int imageId = imageType == PASS_IMAGE ? R.drawable.pass : R.drawable.fail;
                Drawable image = getResources().getDrawable(imageId);
                imageView.setImageDrawable(image);
            }
        }
        messageView.setText(messageText == null ? "..." : messageText);

        if (positiveText != null)
            okButton.setText(positiveText);

        if (negativeText != null)
            cancelButton.setText(negativeText);

        // ShowCancel defaults to true, so the cancel button is shown unless the caller passes
        // false.
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        // set colors
        titleView.setTextColor(messageColor);
        // The same background color goes on the title view, the message view and all three rows,
        // and the title uses the message text color.
        titleView.setBackgroundColor(backgroundColor);
        messageView.setTextColor(messageColor);
        messageView.setBackgroundColor(backgroundColor);
        titleRow.setBackgroundColor(backgroundColor);
        textRow.setBackgroundColor(backgroundColor);
        buttonRow.setBackgroundColor(backgroundColor);
    }

    /**
     * The listeners are assigned in onCreate, after field initialisation, so these fields are
     * already set when setOnClickListener runs.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            intent.putExtra("Action", true);
            // A caller that used startActivityForResult reads the boolean "Action" extra from this
            // result.
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

}
