/*
 * Edits two preferences in one dialog: the quota under this preference's own key and the used
 * amount under KEY_TRAFFICS_USED_QUOTA. Both fields are filled from storage when the view is
 * built. A positive close parses each field on its own and commits the results together.
 */
package com.valvania.mobile.guarder.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.valvania.mobile.guarder.R;

/**
 * The monthly quota and the amount already used this period, both in GB.
 */
public class TrafficsQuotaPreferenceDialog extends android.preference.DialogPreference {

    /** GB. */
    public static float defaultQuota = 1.0f;

    private EditText quotaField;
    private EditText usedField;

    public TrafficsQuotaPreferenceDialog(Context context, AttributeSet attrs) { super(context, attrs); }

    private String usedKey() { return getContext().getResources().getString(R.string.KEY_TRAFFICS_USED_QUOTA); }

    @Override
    protected View onCreateDialogView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.quota_dialog, null);
        quotaField = (EditText) view.findViewById(R.id.quota_field);
        usedField = (EditText) view.findViewById(R.id.used_quota_field);
        quotaField.setText(String.valueOf(getPersistedFloat(defaultQuota)));
        // The used amount lives under a different key, so it is read straight from the shared
        // preferences rather than through the persisted-value helpers.
        usedField.setText(String.valueOf(getSharedPreferences().getFloat(usedKey(), 0)));
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (!positiveResult) {
            return;
        }
        // An empty or unreadable field leaves its stored value.
        SharedPreferences.Editor editor = getEditor();
        // Each field is parsed in its own try, so text such as 1,5 or an empty field skips only
        // that value while the other one is still written.
        try {
            editor.putFloat(getKey(), Float.parseFloat(quotaField.getText().toString()));
        } catch (NumberFormatException e) {
        }
        try {
            editor.putFloat(usedKey(), Float.parseFloat(usedField.getText().toString()));
        } catch (NumberFormatException e) {
        }
        editor.commit();
    }
}
