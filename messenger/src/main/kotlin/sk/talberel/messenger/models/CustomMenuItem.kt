/*
 * Builds one CustomMenuItem from a JSON object whose keys are language codes and whose values are
 * nested JSON strings. It picks the device language's entry, or else the entry named by
 * fallback_language, and decodes that entry with Gson.
 */
package sk.talberel.messenger.models

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.Locale

import org.json.JSONObject

@Keep
data class CustomMenuItem(
    @SerializedName("text") val text: String?,
    @SerializedName("text_id") val textResId: String?,
    @SerializedName("url") val url: String,
    @SerializedName("bg_color") val bgColor: String,
    @SerializedName("text_color") val textColor: String
) {
    companion object {
        fun parse(json: String): CustomMenuItem? {
            if (json.isEmpty()) {
                return null
            }

            // Malformed JSON or a missing key is caught below, so a failure gives null rather than
            // an exception.
            return try {
                val root = JSONObject(json)
                // getString throws when fallback_language is absent, so a document without it
                // always gives null, even if it has the device language.
                val fallbackLang = root.getString("fallback_language")
                val currentLang = Locale.getDefault().language

                // Prefer the device language, then the declared fallback language
                val bestJson = when {
                    root.has(currentLang) -> root.getString(currentLang)
                    root.has(fallbackLang) -> root.getString(fallbackLang)
                    else -> ""
                }

                // The chosen value is itself a JSON string and is parsed a second time; a present
                // but empty entry also gives null.
                if (bestJson.isEmpty()) null else Gson().fromJson(bestJson, CustomMenuItem::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
