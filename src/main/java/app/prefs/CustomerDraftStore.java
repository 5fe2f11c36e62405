package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps a single JSON customer draft in its own "customer_draft" file, apart from PrefStore's
 * file.
 */
public abstract class CustomerDraftStore {

    private static final String DRAFT_KEY = "draft_json";

    private static SharedPreferences getDraftPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("customer_draft", Context.MODE_PRIVATE);
    }

    /**
     * Load the last saved draft. Null if missing/corrupt. Never throws.
     */
    public static JSONObject loadDraft(Context ctx) {
        try {
            String raw = getDraftPrefs(ctx).getString(DRAFT_KEY, "");
            // An empty or blank stored value means no draft, not a parse error.
            if (raw == null || raw.trim().isEmpty()) return null;
            return new JSONObject(raw);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Save the draft in place of the last one. Never throws. */
    public static void saveDraft(Context ctx, JSONObject draft) {
        try {
            getDraftPrefs(ctx).edit().putString(DRAFT_KEY, draft.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Forget the saved draft. Never throws. */
    public static void clearDraft(Context ctx) {
        try {
            // apply() updates memory at once, so a loadDraft right after already sees no draft.
            getDraftPrefs(ctx).edit().remove(DRAFT_KEY).apply();
        } catch (Throwable ignored) {
        }
    }
}
