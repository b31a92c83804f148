/*
 * Builds a full-width dialog whose image, background, title, texts and button labels are chosen by
 * the type passed to the constructor. The two buttons report clicks to the context, which must
 * implement CustomDialogInterface. The constructor fills the resource fields through setResources,
 * and onCreate, which runs when the dialog is first shown, reads them and hides each view whose
 * field is null. A later setResources call therefore takes effect only if it comes before
 * onCreate. Clicks do not dismiss the dialog; the receiver decides what happens next.
 */
package sk.talberel.messenger.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import sk.talberel.messenger.R;

public class CustomDialog extends Dialog {
    // dialog types
    public static final int TYPE_NO_INTERNET = 0;
    /**
     * Any int other than the four types matches no case, so every resource stays null and onCreate
     * hides all views except the background.
     */
    public static final int TYPE_INVITE = 1;
    public static final int TYPE_DEFAULT_SMS = 3;
    public static final int TYPE_VERIFY = 4;

    private Integer type;
    private Integer imageSrc;
    private Integer bgSrc;
    private Integer title;
    private Integer subtitle;
    private Integer desc;
    private Integer primaryBtnText;
    private Integer notNowBtnText;
    private Context context;

    private CustomDialogInterface dialogInterface;

    public CustomDialog(@NonNull Context context, boolean isCancelable, int type) {
        super(context);

        this.context = context;
        setCancelable(isCancelable);
        // The cast throws ClassCastException at construction if the context does not implement the
        // callback interface.
        dialogInterface = (CustomDialogInterface) context;
        this.type = type;   // type of the dialog

        // check type of dialog and set the resources
        switch (type) {
            case TYPE_NO_INTERNET:
                // This type has no not-now text, so that button is left invisible and only "try
                // again" can be pressed.
                setResources(R.drawable.dialog_no_internet, R.drawable.gradient_green, R.string.no_internet, R.string.no_internet_text, null, R.string.try_again, null);
                break;
            case TYPE_VERIFY:
                setResources(R.drawable.dialog_unlock_feature, R.drawable.gradient_purple, R.string.unlock_feature, R.string.verify_dialog_subtitle, null, R.string.unlock, R.string.not_now);
                break;
            case TYPE_INVITE:
                setResources(R.drawable.dialog_invite, R.drawable.gradient_yellow, R.string.invite_friends, R.string.invite_dialog_subtitle, null, R.string.invite, R.string.not_now);
                break;
            case TYPE_DEFAULT_SMS:
                // The null background leaves whatever drawable the layout itself gives the
                // dialog_bg view.
                setResources(R.drawable.dialog_default, null, R.string.app_name, R.string.default_dialog_subtitle, R.string.default_dialog_desc, R.string.next, R.string.not_now);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; on the platform, calling it after
        // content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_layout);

        // getWindow can return null, so the layout change is guarded; without it the dialog keeps
        // its default width.
        if (getWindow() != null) // full width dialog
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        AppCompatButton primaryBtn = (AppCompatButton) this.findViewById(R.id.button_primary);
        AppCompatButton notNowBtn = (AppCompatButton) this.findViewById(R.id.button_not_now);

        AppCompatImageView image = (AppCompatImageView) findViewById(R.id.image);
        AppCompatImageView bgImage = (AppCompatImageView) findViewById(R.id.dialog_bg);

        if (imageSrc == null)
            image.setVisibility(View.GONE);
        else image.setImageResource(imageSrc);

        // getDrawable(int) resolves the drawable using the dialog's context resources and
        // theme-less lookup.
        if (bgSrc != null)
            bgImage.setImageDrawable(context.getResources().getDrawable(bgSrc));

        if (title == null)
            findViewById(R.id.title).setVisibility(View.GONE);
        else ((AppCompatTextView) findViewById(R.id.title)).setText(title);

        if (subtitle == null)
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        else ((AppCompatTextView) findViewById(R.id.subtitle)).setText(subtitle);

        AppCompatTextView descText = (AppCompatTextView) findViewById(R.id.description);
        if (desc == null)
            descText.setVisibility(View.GONE);
        else {
            descText.setText(desc);
            // The description text may contain links, and without this movement method they would
            // display but not respond to taps.
            descText.setMovementMethod(LinkMovementMethod.getInstance());  // makes hyperlink clickable
        }

        // show or hide button depends if we have button text to show
        if (primaryBtnText == null)
            primaryBtn.setVisibility(View.GONE);
        else {
            primaryBtn.setText(primaryBtnText);
            // The listener calls only the callback; the dialog stays open until the receiver
            // dismisses it.
            primaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // call activity interface callback method
                    dialogInterface.onPrimaryClicked();
                }
            });
        }

        // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the primary button
        // keeps its position.
        if (notNowBtnText == null)
            notNowBtn.setVisibility(View.INVISIBLE);
        else {
            notNowBtn.setText(notNowBtnText);
            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // call activity interface callback method
                    dialogInterface.onNotNowClicked();
                }
            });
        }
    }

    /**
     * Nothing is validated here; a bad resource id surfaces only when onCreate applies it.
     */
    public void setResources(Integer imageSrc, Integer bgSrc, Integer title, Integer subtitle, Integer desc, Integer primaryBtnText, Integer notNowBtnText) {
        this.imageSrc = imageSrc;
        this.bgSrc = bgSrc;
        this.title = title;
        this.subtitle = subtitle;
        this.desc = desc;
        this.primaryBtnText = primaryBtnText;
        this.notNowBtnText = notNowBtnText;
    }

    /**
     * The callbacks carry no arguments, so a receiver that shows several dialogs tells them apart
     * only through this value on its own dialog reference.
     */
    public Integer getType() {
        return this.type;
    }

    public interface CustomDialogInterface {
        void onPrimaryClicked();
        void onNotNowClicked();
    }
}
