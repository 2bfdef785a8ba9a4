/*
 * Drives the assinantes button on the newsstand. logar fills the login dialog, presses its
 * positive button and waits for the outcome: a toast on success, or a new dialog that is not a
 * ProgressDialog on refusal. The subscriber list is a file under Sandbox.STATE; maria logs in once
 * her name is written there, and tearDown deletes the file so later tests start with no
 * subscribers.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Subscriber login and logout from the newsstand's assinantes button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	static final File ASSINANTES = new File(Sandbox.STATE, "assinantes");
	BancaActivity a;

	@Before
	public void setUp() throws Exception {
		// Notification permission is stored as refused first, so the permission question never
		// becomes the latest dialog that logar picks up.
		Sandbox.app().getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().putBoolean("notificacoes_permitidas", false).commit();
		PublicacaoManager.getInstance(false);
		a = BancaTest.banca();
	}

	@After
	public void tearDown() {
		ASSINANTES.delete();
	}

	AlertDialog logar(String usuario, String senha) throws Exception {
		a.findViewById(R.id.assinantes).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.input_login)).setText(usuario);
		((EditText) d.findViewById(R.id.input_senha)).setText(senha);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait ends on a toast, or on a dialog other than d that is not a ProgressDialog.
		Sandbox.ate(() -> ShadowToast.getLatestToast() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != d && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loginRecusadoMostraOErroEMantemOsPrecos() throws Exception {
		AlertDialog erro = logar("joao", "senha");
		assertEquals(a.getString(R.string.erro_login), shadowOf(erro).getMessage());
		assertFalse(LoginManager.getInstance().logado());
		// Position 0 is edition 103, so a refused login leaves its 4.99 price on the button.
		assertEquals("$4.99", BancaTest.botao(a, 0, R.id.botao).getText().toString());
		// an empty password is refused as well, and "try again" opens the login again
		erro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sandbox.idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_login));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(a.getString(R.string.erro_login), shadowOf(logar("maria", "")).getMessage());
	}

	@Test
	public void assinanteLogaVeBaixarESaiVendoPrecos() throws Exception {
		Files.write(ASSINANTES.toPath(), "maria\n".getBytes());
		logar("maria", "segredo");
		assertEquals(a.getString(R.string.login_sucesso), ShadowToast.getTextOfLatestToast());
		assertTrue(LoginManager.getInstance().logado());
		Sandbox.idle();
		// Once logged in, the same button offers Baixar in place of the price.
		assertEquals("Baixar", BancaTest.botao(a, 0, R.id.botao).getText().toString());

		a.findViewById(R.id.assinantes).performClick();
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		// While logged in, the assinantes button opens a logout confirmation whose message ends
		// with the user's name.
		assertTrue(shadowOf(logout).getMessage().toString().endsWith("maria"));
		logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logout ends on other threads, so the wait covers both the flag and the price coming back
		// to the button.
		Sandbox.ate(() -> !LoginManager.getInstance().logado() && BancaTest.botao(a, 0, R.id.botao).getText().toString().equals("$4.99"));
		// the session is gone from the server and from the phone
		assertFalse(LoginManager.getInstance().restaurar_sessao());
	}
}
