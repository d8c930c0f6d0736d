/*
 * Shows the empty state for the drawer's likes entry. The toolbar title comes from
 * drawer_items_real[2], and a single TextView shows a message chosen by the current app language.
 */
package com.fenmelio.chatmeydanim.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.enums.Language;
import com.fenmelio.chatmeydanim.util.LocaleHelper;

public class LikesMeActivity extends DrawerActivity {

    TextView noLikesTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_me);

        super.onCreateBaseActivity();
        super.onCreateDrawer();

        setToolBar(getResources().getStringArray(R.array.drawer_items_real)[2]);

        noLikesTextView = (TextView) findViewById(R.id.no_likes_textview);
        setNoLikesText();

    }

    private void setNoLikesText() {
        // These code points lie above U+FFFF, so Character.toChars returns a surrogate pair and
        // each of these Strings holds two chars.
        String sadEmoji = new String(Character.toChars(0x1F614));
        String winkEmoji = new String(Character.toChars(0x1F609));

        // Language names are compared ignoring case. The Spanish and Portuguese texts have no
        // emoji, and any unrecognized language gets the same Turkish text as TR.
        if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.EN.name())) {
            noLikesTextView.setText("Sorry, you dont have any fans " + sadEmoji + " Just a remind adding more photos and more activity in chat rooms increases your popularity after a while " + winkEmoji);
        }else if(LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.TR.name())){
            noLikesTextView.setText("Üzgünüz sizi henüz beğenen olmamış " + sadEmoji + " Ama üzülmeyin, daha çok fotoğraf ekleyin profiliniz beğeni alsın " + winkEmoji);
        }else if(LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.ES.name())){
            noLikesTextView.setText("Lo sentimos, usted no tiene fans.");
        }else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.RU.name())) {
            noLikesTextView.setText("Увы, пока посетителей нет " + sadEmoji + " Может добавить больше фото? Раскройте свой неповторимый образ " + winkEmoji);
        }else if (LocaleHelper.getLanguage(this).equalsIgnoreCase(Language.PT.name())) {
            noLikesTextView.setText("Desculpe, você não tem fãs.");
        } else {
            noLikesTextView.setText("Üzgünüz sizi henüz beğenen olmamış " + sadEmoji + " Ama üzülmeyin, daha çok fotoğraf ekleyin profiliniz beğeni alsın " + winkEmoji);
        }
    }
}
