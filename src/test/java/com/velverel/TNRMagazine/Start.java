/*
 * Runs the app's start under Robolectric and prints the result instead of asserting anything.
 * SplashActivity is built, the intent it starts is captured and used to build BancaActivity, and
 * each laid-out grid row's title, main button text and, when shown, archive button are written to
 * standard output.
 */
package com.velverel.TNRMagazine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric (not a test): launches SplashActivity, follows it to the
 * newsstand and prints what the screen shows. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent[] banca = new Intent[1];
		// The one-element array lets the lambda hand back the captured intent, since a local
		// variable it assigns would have to be effectively final.
		Sandbox.ate(() -> (banca[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		BancaActivity activity = Robolectric.buildActivity(BancaActivity.class, banca[0]).setup().visible().get();
		// A condition that is true at once runs a single 100 ms looper step, so the grid is laid
		// out before it is read.
		Sandbox.ate(() -> true);
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		System.out.println("Banca de " + PublicacaoManager.getInstance(true).nome + ": " + grid.getCount() + " edicoes");
		// getChildCount counts only the rows laid out, while getCount above counts all editions.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			Button arquivar = (Button) row.findViewById(R.id.arquivar);
			System.out.println("  " + ((TextView) row.findViewById(R.id.titulo)).getText() + "  [" + ((Button) row.findViewById(R.id.botao)).getText() + "]"
					+ (arquivar.getVisibility() == View.VISIBLE ? "  [" + arquivar.getText() + "]" : ""));
		}
	}
}
