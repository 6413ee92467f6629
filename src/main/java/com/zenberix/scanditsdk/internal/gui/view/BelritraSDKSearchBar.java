package com.zenberix.scanditsdk.internal.gui.view;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text field with a "Search" button beside it; the overlay lays it out at its top.
 */
public class BelritraSDKSearchBar extends LinearLayout {

    private final EditText mField;

    /**
     * @param listener runs when the button is clicked.
     */
    public BelritraSDKSearchBar(Context context, OnClickListener listener) {
        super(context);
        setOrientation(HORIZONTAL);

        mField = new EditText(context);
        // A single line keeps the entry to one line of text.
        mField.setSingleLine(true);
        // Width 0 with weight 1, so the field takes all the width the button leaves.
        addView(mField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button button = new Button(context);
        // A fixed English caption, not a resource.
        button.setText("Search");
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the text entered.
     */
    public String getText() {
        // An empty field gives an empty string.
        return mField.getText().toString();
    }

    /**
     * Sets the text shown while the field is empty.
     */
    public void setHint(String hint) {
        mField.setHint(hint);
    }

    /**
     * Sets the field's input type, as EditText.setInputType takes it.
     */
    public void setInputType(int inputType) {
        mField.setInputType(inputType);
    }

    /**
     * Empties the field.
     */
    public void clear() {
        mField.setText("");
    }
}
