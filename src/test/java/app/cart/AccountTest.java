/*
 * Drives the account screens of the running app through their views: the register and login forms,
 * the password eye, the profile with its recipients, and logout from the profile or the drawer.
 * Each test starts the main activity, opens a drawer entry through open, fills fields with fill
 * and taps with click or performClick. It then waits with waitUntil for the toast or fragment the
 * server's answer produces, and checks the stored state through store(). The static helpers at the
 * end are shared with the other test classes of this package, which call them by class name. Tests
 * that need an existing account create it first, through logIn or directly through api(), before
 * opening any form.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.BookshopTestBase;
import app.network.ApiClient;
import app.network.model.Recipient;
import app.network.model.Session;
import app.network.model.User;

import cu.citmatel.libreravirtual.MainActivity;
import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test begins with startMain, so each one works on a freshly set up main activity and on
 * whatever the store and the server already hold.
 */
public class AccountTest extends BookshopTestBase {

    @Test
    public void registerCreatesTheAccountAndTellsATakenEmail() throws Exception {
        MainActivity main = startMain();
        // A token past its time is renewed before the first request; the second goes directly.
        store().saveToken(new Session("caducado", 0, "Bearer"));
        RegisterFragment form = (RegisterFragment) open(main, R.id.registrarse);
        fill(form.getView(), R.id.nombre, "Luis", R.id.email, "luis@example.com", R.id.password, "secreto1");
        // The first tap sends the registration; it succeeds only because no account with this
        // email exists yet at this point of the test.
        form.getView().findViewById(R.id.registrar).performClick();
        waitUntil(() -> "Usuario registrado.".equals(ShadowToast.getTextOfLatestToast()));

        // The fields are left as they were, so this second tap sends the same email again and the
        // server's refusal is shown as a toast instead of a success.
        form.getView().findViewById(R.id.registrar).performClick();
        waitUntil(() -> "El correo ya está registrado.".equals(ShadowToast.getTextOfLatestToast()));

        // The close button of the form leaves it; the wait is needed because the products screen
        // is shown only after the switch has run.
        form.getView().findViewById(R.id.cerrar).performClick();
        waitUntil(() -> shown(main) instanceof ProductsFragment);
    }

    @Test
    public void registerMarksTheFirstBadFieldAndSendsNothing() throws Exception {
        MainActivity main = startMain();
        RegisterFragment form = (RegisterFragment) open(main, R.id.registrarse);
        View view = form.getView();
        EditText name = view.findViewById(R.id.nombre);
        EditText email = view.findViewById(R.id.email);
        EditText password = view.findViewById(R.id.password);
        String required = main.getString(R.string.error_field_required);

        // Validation goes field by field from the top and stops at the first bad one, so with all
        // fields empty only the name gets the error and the focus.
        click(view, R.id.registrar);
        assertEquals(required, name.getError());
        assertTrue(name.hasFocus());

        name.setText("Luis");
        click(view, R.id.registrar);
        assertEquals(required, email.getError());
        // An email without a domain part is no longer empty, so it gets the format error rather
        // than the required one.
        email.setText("luis@");
        click(view, R.id.registrar);
        assertEquals(main.getString(R.string.error_email), email.getError());

        // The password rule: more than six characters; an empty one is refused too.
        email.setText("nadie@example.com");
        for (String bad : new String[]{"", "123456"}) {
            password.setText(bad);
            // The error left by the previous pass is cleared first; otherwise the assert below
            // could pass on that stale error even if this value were accepted.
            password.setError(null);
            click(view, R.id.registrar);
            assertEquals(main.getString(R.string.error_invalid_password), password.getError());
            assertTrue(password.hasFocus());
        }
        // No toast at all proves that none of the refused taps reached the server, since every
        // server answer in these tests ends in a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginStoresTheUserAndTheDrawerFollows() throws Exception {
        MainActivity main = startMain();
        // The account is created directly through the API client, so that the login form is the
        // only screen the test goes through.
        api().postUserApi("Marta", "marta@example.com", "secreto1").execute();
        LoginFragment form = (LoginFragment) open(main, R.id.login);
        fill(form.getView(), R.id.correo, "marta@example.com", R.id.pass, "secreto1");
        form.getView().findViewById(R.id.aceptar).performClick();
        waitUntil(() -> "Sesión iniciada.".equals(ShadowToast.getTextOfLatestToast()));
        // By the time the success toast shows, the form's loading dialog must already be
        // dismissed.
        assertFalse(form.loadingDialog.isShowing());
        assertEquals("Marta", store().getLoggedUser().getName());

        // The drawer switches to the products screen only some time after the login toast, so the
        // clock is moved on before waiting for it.
        advance(1000);
        waitUntil(() -> shown(main) instanceof ProductsFragment);
        // Once a user is logged in, the register entry is hidden, downloads and logout are shown,
        // and the login entry reads as the profile.
        assertEquals(View.GONE, main.registrarseView.getVisibility());
        assertEquals(View.VISIBLE, main.descargasView.getVisibility());
        assertEquals(View.VISIBLE, main.logoutView.getVisibility());
        assertEquals(main.getString(R.string.perfil), main.loginView.getText().toString());
    }

    @Test
    public void loginMarksBadFieldsAndRefusesAWrongPasswordAfterRenewingTheToken() throws Exception {
        MainActivity main = startMain();
        api().postUserApi("Marta", "marta2@example.com", "secreto1").execute();
        // A token past its time is renewed (RetryLoginCallback) before the login is sent.
        store().saveToken(new Session("caducado", 0, "Bearer"));
        LoginFragment form = (LoginFragment) open(main, R.id.login);
        View view = form.getView();
        EditText email = view.findViewById(R.id.correo);
        EditText password = view.findViewById(R.id.pass);

        // With both fields empty the email is checked first and gets the required error; the
        // password is looked at only once the email is valid.
        click(view, R.id.aceptar);
        assertEquals(main.getString(R.string.error_field_required), email.getError());
        email.setText("marta2");
        click(view, R.id.aceptar);
        assertEquals(main.getString(R.string.error_email), email.getError());
        email.setText("marta2@example.com");
        click(view, R.id.aceptar);
        // A valid email with an empty password stops at the password field, and no request starts,
        // which the hidden loading dialog below shows.
        assertEquals(main.getString(R.string.error_invalid_password), password.getError());
        assertTrue(password.hasFocus());
        assertFalse(form.loadingDialog.isShowing());

        // A password that passes the local check but does not match the account goes to the
        // server, which answers with a refusal.
        password.setText("otra-clave");
        click(view, R.id.aceptar);
        waitUntil(() -> "Usuario o contraseña incorrecta.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.loadingDialog.isShowing());
        // The expired token was renewed before the login was sent, and the renewal is kept even
        // though the login itself was refused.
        assertFalse(store().getToken().isExpired());
        assertNull(store().getLoggedUser());
    }

    @Test
    public void passwordEyesShowAndHideThePassword() throws Exception {
        MainActivity main = startMain();
        EditText login = open(main, R.id.login).getView().findViewById(R.id.pass);
        EditText register = open(main, R.id.registrarse).getView().findViewById(R.id.password);
        for (EditText field : new EditText[]{login, register}) {
            // The hidden state is the text class combined with the password variation; the eye
            // toggles between it and the visible password variation.
            int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            assertEquals(hidden, field.getInputType());
            // A touch near the left edge leaves the type as it was, so the eye reacts only to
            // touches at the right end of the field.
            touch(field, field.getLeft() + 1);
            assertEquals(hidden, field.getInputType());
            // The first touch at the right end shows the password and a second one hides it again,
            // so each touch flips the state.
            touch(field, field.getRight() - 1);
            assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.getInputType());
            touch(field, field.getRight() - 1);
            assertEquals(hidden, field.getInputType());
        }
    }

    @Test
    public void profileListsAddsAndDeletesRecipients() throws Exception {
        MainActivity main = startMain();
        // logIn returns the stored user; its id ties the recipient inserted below to this account,
        // so the profile lists it.
        User user = logIn("pedro@example.com");
        store().insertDestination(recipient("Rosa", user.getId()));
        // While a user is logged in, the drawer's login entry opens the profile instead of the
        // login form.
        ProfileFragment profile = (ProfileFragment) open(main, R.id.login);
        // The name shown is the one that logIn gave the account, not the recipient's name.
        assertEquals("Ana", ((TextView) profile.getView().findViewById(R.id.nombre)).getText().toString());
        assertEquals("pedro@example.com", ((TextView) profile.getView().findViewById(R.id.correo)).getText().toString());
        RecyclerView list = profile.recyclerView;
        assertEquals("Rosa", rowName(list, 0));

        click(profile.getView(), R.id.add_dest);
        Dialog add = ShadowDialog.getLatestDialog();
        fill(add.getWindow().getDecorView(), R.id.nombre, "Juan", R.id.pais, "Cuba", R.id.region, "Occidente",
                R.id.estado, "La Habana", R.id.ciudad, "Habana", R.id.direccion, "Calle 1", R.id.codigo, "10400",
                R.id.telefono, "555");
        // Accepting a complete dialog stores the recipient and closes the dialog; the new row is
        // appended after the existing one, at position 1.
        add.findViewById(R.id.aceptar).performClick();
        assertFalse(add.isShowing());
        assertEquals(2, store().getDestinations(user.getId()).size());
        assertEquals("Juan", rowName(list, 1));

        // Deleting asks for confirmation first; only after the second dialog is accepted is the
        // first recipient removed, and the remaining one moves up to position 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertEquals("Destinatario eliminado.", ShadowToast.getTextOfLatestToast());
        assertEquals("Juan", store().getDestinations(user.getId()).get(0).getName());
        assertEquals(1, store().getDestinations(user.getId()).size());
        assertEquals("Juan", rowName(list, 0));
    }

    @Test
    public void recipientDialogRefusesAnEmptyOrSpaceLedField() throws Exception {
        MainActivity main = startMain();
        User user = logIn("eva@example.com");
        ProfileFragment profile = (ProfileFragment) open(main, R.id.login);
        click(profile.getView(), R.id.add_dest);
        Dialog add = ShadowDialog.getLatestDialog();
        View view = add.getWindow().getDecorView();
        // Every field except the phone is filled, and the name starts with a space, which the
        // dialog treats the same as an empty field.
        fill(view, R.id.nombre, " Juan", R.id.pais, "Cuba", R.id.region, "Occidente", R.id.estado, "La Habana",
                R.id.ciudad, "Habana", R.id.direccion, "Calle 1", R.id.codigo, "10400");
        add.findViewById(R.id.aceptar).performClick();
        assertEquals(main.getString(R.string.error_field_required),
                ((EditText) view.findViewById(R.id.nombre)).getError());

        // Only the name is retyped; the other fields keep their text, so the next check moves on
        // to the empty phone field.
        fill(view, R.id.nombre, "Juan");
        add.findViewById(R.id.aceptar).performClick();
        // The name's error is cleared once its value is accepted, and validation stops at the next
        // bad field, so the dialog stays open and nothing is stored.
        assertNull(((EditText) view.findViewById(R.id.nombre)).getError());
        assertEquals(main.getString(R.string.error_field_required),
                ((EditText) view.findViewById(R.id.telefono)).getError());
        assertTrue(add.isShowing());
        assertTrue(store().getDestinations(user.getId()).isEmpty());
    }

    @Test
    public void logoutFromTheProfile() throws Exception {
        MainActivity main = startMain();
        logIn("rafa@example.com");
        ProfileFragment profile = (ProfileFragment) open(main, R.id.login);
        // Logging out asks for confirmation, and only accepting the latest dialog logs the user
        // out.
        click(profile.getView(), R.id.cerrar_session);
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertLoggedOut(main);
    }

    @Test
    public void logoutFromTheDrawer() throws Exception {
        MainActivity main = startMain();
        logIn("sara@example.com");
        // Going to the home screen first ensures the drawer shows its logged-in entries, including
        // logout, before the drawer's own logout is used.
        open(main, R.id.inicio);
        assertEquals(View.VISIBLE, main.logoutView.getVisibility());
        click(main.getWindow().getDecorView(), R.id.logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertLoggedOut(main);
    }

    /**
     * The stored user is logged out, the drawer shows its logged-out entries over the products,
     * and its login entry opens the login form again.
     */
    public static void assertLoggedOut(MainActivity main) {
        assertNull(store().getLoggedUser());
        // The switch to the products screen can come after the user is cleared, so it is waited
        // for before the drawer entries are read.
        waitUntil(() -> shown(main) instanceof ProductsFragment);
        assertEquals(View.VISIBLE, main.registrarseView.getVisibility());
        assertEquals(View.GONE, main.descargasView.getVisibility());
        assertEquals(View.GONE, main.logoutView.getVisibility());
        assertEquals(main.getString(R.string.login), main.loginView.getText().toString());
        assertTrue(open(main, R.id.login) instanceof LoginFragment);
    }


    /**
     * Taps the view with this id under root and then calls advance(100), so that the asserts which
     * follow see the state after the tap has settled.
     */
    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        advance(100);
    }

    /**
     * Types the texts into the fields: id, text, id, text ...
     */
    public static void fill(View root, Object... idsAndTexts) {
        // Values are read in pairs, an Integer id and then a String text; an odd count throws at i
        // + 1, and a value of any other type fails its cast.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) root.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /**
     * Touches the field at screen x, as a finger down on it does.
     */
    public static void touch(EditText field, float x) {
        long now = SystemClock.uptimeMillis();
        // Builds a single finger-down event at x with y 1; the field alone decides from x whether
        // the touch falls on the eye.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0);
        field.dispatchTouchEvent(down);
        // The obtained event comes from a shared pool and is returned to it once the field has
        // handled it.
        down.recycle();
    }

    /**
     * Returns the text of the name view of the row at this adapter position, after forcing a full
     * layout of the list.
     */
    public static String rowName(RecyclerView list, int position) {
        advance(100);
        // A width of exactly 800 and an unspecified height let the list grow to fit every row, so
        // after layout each adapter item has a child view and the count check below holds.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nombre))
                .getText().toString();
    }

    public static Recipient recipient(String name, Long userId) {
        // Every field is fixed except the name; the phone is filled, so such a recipient passes
        // the dialog's checks and can be inserted straight into the store.
        Recipient recipient = new Recipient(name, "Cuba", "Occidente", "La Habana", "Habana", "Calle 2", "10400", "777");
        recipient.setUserId(userId);
        return recipient;
    }

    /**
     * Builds the app's API interface on the client that ApiClient gives for the application
     * context, for calls made outside the screens.
     */
    public static ApiInterface api() {
        return ApiClient.getClient(RuntimeEnvironment.getApplication()).create(ApiInterface.class);
    }
}
