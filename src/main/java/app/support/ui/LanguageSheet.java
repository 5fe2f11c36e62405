/*
 * Builds a cancelable bottom sheet offering English, Māori and Hindi, highlights the button
 * matching the stored locale, and on a tap saves the chosen tag, applies it app-wide through
 * AppCompat, recolors the buttons and dismisses. The locale in PrefStore is read when the sheet is
 * built and written by setLanguage, so a sheet built later reflects the last choice. Callers build
 * the dialog with createLanguageSheet and then display it with showSheet.
 */
package app.support.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fendeno.emilocker.retailer.R;

import app.prefs.PrefStore;

public abstract class LanguageSheet {

    /**
     * Builds the bottom sheet for language selection.
     */
    public static BottomSheetDialog createLanguageSheet(Activity activity) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // The layout is inflated without a parent and given a transparent background so only the
        // dialog's own background shows behind it.
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_language, null);
        view.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        dialog.setCancelable(true);
        dialog.setContentView(view);

        // The dialog can find these buttons only after setContentView above; reversing the order
        // would leave them null.
        Button btnMaori = dialog.findViewById(R.id.btn_maori);
        Button btnEnglish = dialog.findViewById(R.id.btn_english);
        Button btnHindi = dialog.findViewById(R.id.btn_hindi);
        SharedPreferences sharedPreferences = PrefStore.getPrefs(activity);
        String selectedLanguage = PrefStore.readString(sharedPreferences, PrefStore.localeKey);

        // highlight the active language at open
        if (selectedLanguage.equals("en")) {
            // The active language gets a primary background with card_bg text and the others the
            // inverse; a stored value other than en, hi or mi leaves all three with their layout
            // colors.
            btnEnglish.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
            btnEnglish.setTextColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnMaori.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnMaori.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            btnHindi.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnHindi.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        } else if (selectedLanguage.equals("hi")) {
            btnHindi.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
            btnHindi.setTextColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnEnglish.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnEnglish.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            btnMaori.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnMaori.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        } else if (selectedLanguage.equals("mi")) {
            btnMaori.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
            btnMaori.setTextColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnEnglish.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnEnglish.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            btnHindi.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
            btnHindi.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        // Each handler receives all three buttons so it can highlight its own and reset the other
        // two.
        btnMaori.setOnClickListener(v -> {
            selectMaori(activity, dialog, btnMaori, btnEnglish,btnHindi);
        });

        btnEnglish.setOnClickListener(v -> {
            selectEnglish(activity, dialog, btnMaori, btnEnglish,btnHindi);
        });
        btnHindi.setOnClickListener(v -> {
            selectHindi(activity, dialog, btnMaori, btnEnglish,btnHindi);
        });

        return dialog;
    }

    private static void selectEnglish(
            Activity activity, BottomSheetDialog dialog, Button btnMaori, Button btnEnglish,Button btnHindi) {
        // The locale is saved and applied before the buttons are recolored and the sheet
        // dismissed.
        setLanguage(activity, "en");
        btnEnglish.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
        btnEnglish.setTextColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnMaori.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnMaori.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        btnHindi.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnHindi.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        dialog.dismiss();
    }

    private static void selectMaori(
            Activity activity, BottomSheetDialog dialog, Button btnMaori, Button btnEnglish,Button btnHindi) {
        setLanguage(activity, "mi");
        btnMaori.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
        btnMaori.setTextColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnEnglish.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnEnglish.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        btnHindi.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnHindi.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        dialog.dismiss();
    }

    private static void selectHindi(
            Activity activity, BottomSheetDialog dialog, Button btnMaori, Button btnEnglish,Button btnHindi) {
        setLanguage(activity, "hi");
        btnHindi.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
        btnHindi.setTextColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnEnglish.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnEnglish.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        btnMaori.setBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
        btnMaori.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        dialog.dismiss();
    }

    /**
     * Normalizes the tag before storing it: null or blank becomes "en", and " HI " becomes "hi".
     * The same value is written to preferences and handed to AppCompat as the application locale
     * list, so it can also be called without the sheet.
     */
    public static void setLanguage(Context context, String language) {
        if (language == null || language.trim().isEmpty()) {
            language = "en";
        }
        language = language.trim().toLowerCase();
        PrefStore.writeString(PrefStore.getPrefs(context), PrefStore.localeKey, language);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language));
    }

    /**
     * Displays the language sheet.
     */
    public static void showSheet(BottomSheetDialog languageSheet) {
        // Because the dialog is cancelable, tapping outside or pressing back dismisses it without
        // changing the language.
        languageSheet.show();
    }


}
