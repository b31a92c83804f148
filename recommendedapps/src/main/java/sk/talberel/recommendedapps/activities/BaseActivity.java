/*
 * Builds a list of package names for messaging and social apps from a fixed set plus extra names
 * stored in app preferences under "yourApp" as a JSON array. Subclasses call prefillStrings before
 * reading yourAppsStrings, and each call rebuilds the list from scratch.
 */
package sk.talberel.recommendedapps.activities;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.recommendedapps.helpers.AppPreferences;

public class BaseActivity extends AppCompatActivity {

    public static final Class PushActivity = MessengerActivity.class;

    protected List<String> ignoreYourAppsStrings;

    /**
     * Stays null until prefillStrings runs, so subclasses must call it before using this list.
     */
    protected List<String> yourAppsStrings;

    protected void prefillStrings() {
        // A fresh list on each call keeps repeated calls from stacking copies of the same names.
        yourAppsStrings = new ArrayList<>();

        // The built-in names always come first in this order, and stored names are appended after
        // them.
        yourAppsStrings.add("com.facebook.orca");
        yourAppsStrings.add("sk.shortcut.messenger");
        yourAppsStrings.add("com.google.android.talk");
        yourAppsStrings.add("com.sec.chaton");
        yourAppsStrings.add("com.twitter.android"); // twitter
        yourAppsStrings.add("com.anoac.litemess");
        yourAppsStrings.add("com.skype.android.qik");
        yourAppsStrings.add("org.telegram.messenger");
        yourAppsStrings.add("com.facechat.android");
        yourAppsStrings.add("com.facebook.lite");
        yourAppsStrings.add("com.google.android.apps.messaging");
        yourAppsStrings.add("com.textmeinc.textme");
        yourAppsStrings.add("com.palringo.android");
        yourAppsStrings.add("com.facebook.katana");
        yourAppsStrings.add("com.appredeem.smugchat");
        yourAppsStrings.add("hoahong.facebook.messenger");
        yourAppsStrings.add("com.futurebits.instamessage.free");
        yourAppsStrings.add("com.auratechie.freemessengerfacebookguide");
        yourAppsStrings.add("com.whatsapp");
        yourAppsStrings.add("org.solovyev.android.messenger");
        yourAppsStrings.add("net.daum.android.air");
        yourAppsStrings.add("cordproject.cord");
        yourAppsStrings.add("com.minus.android");
        yourAppsStrings.add("kik.android");
        yourAppsStrings.add("com.sgiggle.production");
        yourAppsStrings.add("com.tencent.mm");
        yourAppsStrings.add("de.shapeservices.impluslite");
        yourAppsStrings.add("com.inbox.boro.lite");
        yourAppsStrings.add("com.icq.mobile.client");
        yourAppsStrings.add("com.rounds.android");
        yourAppsStrings.add("com.snapchat.android");
        yourAppsStrings.add("com.imo.android.imoim");
        yourAppsStrings.add("com.chopchat.mobile");
        yourAppsStrings.add("com.outfit7.tomsmessengerfree");
        yourAppsStrings.add("com.nimbuzz");
        yourAppsStrings.add("com.samplecoder.messenger");
        yourAppsStrings.add("com.skype.raider");
        yourAppsStrings.add("com.yahoo.mobile.client.android.im");
        yourAppsStrings.add("com.bbm");
        yourAppsStrings.add("com.bsb.hike");
        yourAppsStrings.add("jp.naver.line.android");
        yourAppsStrings.add("com.viber.voip");
        yourAppsStrings.add("com.kakao.talk");
        yourAppsStrings.add("com.tenthbit.juliet");
        yourAppsStrings.add("ch.threema.app");

        try {
            // The stored text must parse as a JSON array of strings; for example ["a.b","c.d"]
            // appends two entries after the 45 built-in ones, and a name already in the built-in
            // set is added again rather than skipped.
            JSONArray yourJsonArray = new JSONArray(AppPreferences.getInstance().getString("yourApp"));
            for(int i = 0; i < yourJsonArray.length(); i++) {
                yourAppsStrings.add(yourJsonArray.getString(i));
            }
        } catch (JSONException ignore) {
            // A parse failure is only printed, so the list keeps the built-in names and any stored
            // entries appended before the error.
            ignore.printStackTrace();
        }
    }
}
