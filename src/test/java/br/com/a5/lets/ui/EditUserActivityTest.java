/*
 * Tests profile editing, reached through settings after signing in as MARIA. One test changes
 * fields and then reads the session's user to confirm the save. The other runs each field's
 * validation in turn and then a refusal that comes back asynchronously. open() is the shared
 * route: home, then settings, then the "profile" entry, then EditUserActivity.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.RadioGroup;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.UserModel;

import launcher.Device;

import org.junit.Test;

public class EditUserActivityTest extends AppTestCase {

    @Test
    public void editsTheProfileFromSettings() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        EditUserActivity edit = open(home);
        // The stored CPF is shown as digits only, with no formatting.
        assertEquals("52998224725", field(edit, R.id.edit_user_cpf).getText().toString());
        assertEquals(R.id.edit_user_gender_female, ((RadioGroup) edit.findViewById(R.id.edit_user_gender)).getCheckedRadioButtonId());
        field(edit, R.id.edit_user_last_name).setText("Souza Silva");
        field(edit, R.id.edit_user_phone).setText("(11) 91234-5678");
        edit.findViewById(R.id.buttonSubmitUser).performClick();
        Device.waitUntil("the profile to be saved", edit::isFinishing);

        openSettings(home);
        // The saved profile is checked on the session's user, not on the form.
        UserModel user = SessionManager.getInstance().getUser();
        assertEquals("Souza Silva", user.lastName);
        assertEquals("(11) 91234-5678", user.phone);
    }

    @Test
    public void checksEachFieldThenShowsTheServersRefusal() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        EditUserActivity edit = open(home);
        // Each step holds a field id, an invalid value, the expected message resource and a valid
        // value to restore. Restoring it means the next step fails only on its own field. For
        // example, "31/02/1990" names a day that does not exist.
        Object[][] steps = {{R.id.edit_user_first_name, "", R.string.invalid_first_name_message, "Maria"},
                {R.id.edit_user_last_name, "Silva 2", R.string.invalid_last_name_message, "Silva"},
                {R.id.edit_user_cpf, "52998224724", R.string.invalid_cpf_message, "529.982.247-25"},
                {R.id.edit_user_birth_date, "31/02/1990", R.string.invalid_birth_date_message, "15/04/1990"},
                {R.id.edit_user_phone, "987654321", R.string.invalid_phone_message, "11987654321"},
                {R.id.edit_user_email, "maria@lets", R.string.invalid_email_message, MARIA}};
        for (Object[] step : steps) {
            field(edit, (Integer) step[0]).setText((String) step[1]);
            edit.findViewById(R.id.buttonSubmitUser).performClick();
            // The validation alert is checked right after the click, with no waiting, so these
            // checks happen before anything is sent.
            assertEquals(edit.getString((Integer) step[2]), latestAlert());
            field(edit, (Integer) step[0]).setText((String) step[3]);
        }
        // This CPF gets past every local check, but the refusal arrives later, so the test waits
        // for it and then confirms the screen stayed open.
        field(edit, R.id.edit_user_cpf).setText("11144477735");
        edit.findViewById(R.id.buttonSubmitUser).performClick();
        Device.waitUntil("the refusal", () -> "Este CPF já está cadastrado.".equals(latestAlert()));
        assertFalse(edit.isFinishing());
    }

    private EditUserActivity open(FeaturedCategoriesActivity home) {
        SettingsMenuActivity settings = openSettings(home);
        // tapSetting selects the settings entry keyed "profile".
        tapSetting(settings, "profile");
        return Device.follow(settings, EditUserActivity.class);
    }

    private static EditText field(EditUserActivity edit, int id) {
        return (EditText) edit.findViewById(id);
    }
}
