package com.qualavik.mylittlepet.facedeco;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import app.command.BackgroundCommand;
import app.util.StringUtil;
import com.qualavik.mylittlepet.core.AppEnvironment;

/**
 * 이름으로 주소록에서 전화번호를 찾는다 (음성 전화/문자).
 * 정확히 같은 이름이 우선이고, 다음은 공백을 무시하고 이름을 포함하는 연락처. 같은 조건이면 휴대폰 번호가 우선.
 * 결과 Contact 는 항상 null 이 아니며, 찾지 못하면 phoneNumber 가 null.
 */
public class ContactLookupCommand extends BackgroundCommand {
    String contactName;
    Contact contact;

    public ContactLookupCommand(String contactName) {
        super();
        this.contactName = contactName;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public void handleCommand() {
        Contact result = new Contact();
        String target = contactName == null ? null : contactName.replace(" ", "");
        if (!StringUtil.isEmpty(target)) {
            ContentResolver cr = AppEnvironment.getInstance().getContext().getContentResolver();
            final String[] cols = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
            Cursor c = null;
            int bestScore = 0;
            try {
                c = cr.query(Phone.CONTENT_URI, cols, null, null, null);
                while (c != null && c.moveToNext()) {
                    String name = c.getString(0);
                    if (name == null)
                        continue;
                    int score;
                    if (name.equals(contactName))
                        score = 4;
                    else if (name.replace(" ", "").contains(target))
                        score = 2;
                    else
                        continue;
                    if (c.getInt(2) == Phone.TYPE_MOBILE)
                        score++;
                    if (score > bestScore) {
                        bestScore = score;
                        result.displayName = name;
                        result.phoneNumber = c.getString(1);
                    }
                }
            } catch (SecurityException e) {
                resultCode = -1;
            } finally {
                if (c != null)
                    c.close();
            }
        }
        contact = result;
    }
}
