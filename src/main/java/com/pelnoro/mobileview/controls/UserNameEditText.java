/*
 * A compound field for a user name that can be an email address or a phone number. Each change to
 * its inner EditText re-tests whether the text looks like a phone number and shows or hides the
 * country-code label and its divider together. On inflation, a Job looks up the dialling code for
 * the device's country and writes it into the label through a ready listener, falling back to a
 * string resource. validate checks for a country code on phone input and for empty text, naming
 * the allowed kinds in its message.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.CountryCodes;
import com.pelnoro.shared.controls.LinearLayoutEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SystemEx;
import com.pelnoro.shared.objects.ToastEx;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class UserNameEditText extends LinearLayoutEx implements TextWatcher {

    public static enum UserNameKindMaskConstants {
        EMAIL,
        PHONE
    }

    private CountryResolver countryResolver;
    /**
     * Both kinds are allowed by default; a phone interpretation is possible only while PHONE is in
     * this set.
     */
    private EnumSet<UserNameKindMaskConstants> kinds = EnumSet.allOf(UserNameKindMaskConstants.class);

    public EditText txtName;
    public CountryTextView lblCountryCode;
    public View lblCountryCodeDivider;

    public UserNameEditText(Context context) {
        super(context);
        onInflate(context);
    }
    public UserNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInflate(context);
        // Takes android:imeOptions from the XML attributes, defaulting to IME_ACTION_NEXT. It must
        // come after onInflate, which creates txtName.
        txtName.setImeOptions(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "imeOptions", EditorInfo.IME_ACTION_NEXT));
    }
    public UserNameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInflate(context);
        txtName.setImeOptions(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "imeOptions", EditorInfo.IME_ACTION_NEXT));
    }

    public void setText(String t) {
        txtName.setText(t);
    }

    public void afterTextChanged(Editable s) {
        lblCountryCode.setVisibility(isPhoneNumber() ? VISIBLE : GONE);
        // The divider always mirrors the label's visibility.
        lblCountryCodeDivider.setVisibility(lblCountryCode.getVisibility());
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        txtName.addTextChangedListener(textWatcher);
    }

    public UserNameKindMaskConstants getKind() {
        // Anything that is not phone-like counts as EMAIL, including empty text or a set without
        // EMAIL.
        return isPhoneNumber() ? UserNameKindMaskConstants.PHONE : UserNameKindMaskConstants.EMAIL;
    }

    public void setAllowedKinds(EnumSet<UserNameKindMaskConstants> kinds) {
        this.kinds = kinds;
        // afterTextChanged ignores its argument, so null simply re-evaluates the label for the new
        // kinds.
        afterTextChanged(null);
    }
    public void setHint(int resid) {
        txtName.setHint(resid);
    }
    public void setHint(String t) {
        txtName.setHint(t);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    public String getText() { return String.valueOf(txtName.getText()); }

    /**
     * Trims the label and removes dashes, so "1-684" becomes 1684.
     */
    public int getCountryCode() { return IntegerEx.valueOf(org.apache.commons.lang3.StringUtils.replace(StringUtils.trimToEmpty(String.valueOf(lblCountryCode.getText())), "-", "")); }

    @Override
    public boolean isOpaque() { return true; }

    protected void onInflate(Context context) {
        setContentView(R.layout.edit_username);

        txtName = (EditText) findViewById(R.id.txtName);
        lblCountryCode = (CountryTextView) findViewById(R.id.lblCountryCode);
        lblCountryCodeDivider = findViewById(R.id.lblCountryCodeDivider);

        txtName.addTextChangedListener(this);

        countryResolver = new CountryResolver();
        countryResolver.OnBusyListenersOnUI.add(new OnReadyListener<CountryResolver>() {
            public void onReady(CountryResolver sender) {
                lblCountryCode.setText(countryResolver.number);
            }
        });
        countryResolver.go();
    }

    private boolean isPhoneNumber() {

        if (!kinds.contains(UserNameKindMaskConstants.PHONE))
            return false;

        // Leading and trailing spaces are ignored, and empty text is never a phone number.
        String text = StringUtils.trimToEmpty(String.valueOf(txtName.getText()));
        if (StringUtils.isEmpty(text))
            return false;

        // Only digits, space, plus and minus are allowed: "+1 555-0100" passes and "5a" fails.
        for (int i = 0; i < text.length(); i++)
            if (!"0123456789 +-".contains(text.substring(i, i+1)))
                return false;

        return true;
    }

    public boolean validate() {

        // A phone entry needs a resolved country code; an empty label or "?" blocks it with a long
        // toast.
        if (isPhoneNumber() && (StringUtils.isEmpty(lblCountryCode.getText()) || "?".equals(lblCountryCode.getText()))) {
            ToastEx.showText(R.string.EntryMissingCountryCode, Toast.LENGTH_LONG);
            return false;
        }

        if (StringUtils.isEmpty(getText())) {
            // The message reflects the allowed kinds. With an empty kinds set, no toast is shown
            // but validation still fails.
            if (kinds.equals(EnumSet.allOf(UserNameKindMaskConstants.class)))
                ToastEx.showText(R.string.EntryMissingEmailOrPhone);
            else if (kinds.contains(UserNameKindMaskConstants.EMAIL))
                ToastEx.showText(R.string.EntryMissingEmail);
            else if (kinds.contains(UserNameKindMaskConstants.PHONE))
                ToastEx.showText(R.string.EntryMissingPhone);
            return false;
        }

        return true;

    }

    private class CountryResolver extends Job<CountryResolver> {

        /**
         * Read by the ready listener in onInflate to fill the label.
         */
        String number;
        private CountryCodes.CountryCodeItem country;

        @Override
        protected void go1() {

            country = CountryCodes.getInstance().getItem(SystemEx.getCountry());

            onReadyPending();
        }

        @Override
        @UiThread
        public void onReady() {
            // Falls back to the default_languagecode string when the country has no table entry.
            number = country != null ? country.number : getString(R.string.default_languagecode);
            super.onReady();
        }
    }

}
