/*
 * Holds helpers shared across the app: a lazily built S3 client, file and JSON fetches from the
 * bucket with a local cache, stream copying, the dialog for network or clock-skew failures, a
 * per-installation ID and the screen-size bucket. baixarDoBucket and getJson both go through s3().
 * The client is therefore made on first use by whichever thread asks first. Because s3() is
 * synchronized on the class, holding the Utils class lock keeps every bucket fetch waiting.
 */
package com.velverel.TNRMagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Utils {

	/**
	 * Created on the first call to s3() and reused afterwards; read it only through s3().
	 */
	private static AmazonS3Client s3;

	/**
	 * One client for the whole app; it is safe across threads.
	 */
	private static synchronized AmazonS3Client s3() {
		if (s3 == null) {
			s3 = new AmazonS3Client(new BasicAWSCredentials(Constants.AWS_ACCESS_KEY, Constants.AWS_SECRET_KEY));
			// The region is set before the client is returned to any caller.
			s3.setRegion(Region.getRegion(Regions.US_EAST_1));
		}
		return s3;
	}

	/**
	 * Fetches key from the title's bucket into destino, through a temporary file so a broken
	 * transfer never leaves a partial destino.
	 */
	public static void baixarDoBucket(String key, File destino) throws IOException {
		// Creates any missing parent folders. The result is ignored, so a failure only shows up
		// when the temporary file is opened.
		destino.getParentFile().mkdirs();
		// The temporary file sits beside destino, so the rename stays within one directory.
		File tmp = new File(destino.getPath() + ".tmp");
		InputStream in = s3().getObject(Constants.BUCKET_REVISTAS, key).getObjectContent();
		FileOutputStream out = new FileOutputStream(tmp);
		copiar(in, out);
		in.close();
		out.close();
		// renameTo reports failure by returning false; this turns it into an IOException so
		// callers handle one error type.
		if (!tmp.renameTo(destino))
			throw new IOException("Nao consegui gravar " + destino);
	}

	/**
	 * Offline reads the cache file nome_cache, null when there is none. Online fetches key from the
	 * bucket, keeps it as the cache and returns it; the AmazonClientException reaches the caller.
	 */
	public static String getJson(Context context, String nome_cache, String bucket, String key, boolean offline) throws AmazonClientException {
		// An IOException from either branch is rethrown wrapped in an AmazonClientException, so
		// callers catch a single exception type.
		try {
			if (offline) {
				// Checked first so that a missing cache gives null instead of a
				// FileNotFoundException turned into an AmazonClientException.
				if (!context.getFileStreamPath(nome_cache).exists())
					return null;
				return ler(context.openFileInput(nome_cache));
			}
			// The whole object is read into memory and decoded as UTF-8 before anything is written
			// to the cache.
			String json = ler(s3().getObject(bucket, key).getObjectContent());
			// MODE_PRIVATE replaces any earlier cache file of the same name.
			FileOutputStream out = context.openFileOutput(nome_cache, Context.MODE_PRIVATE);
			// Encoded as UTF-8 to match the offline branch, which decodes UTF-8, so both branches
			// return the same text.
			out.write(json.getBytes("UTF-8"));
			out.close();
			return json;
		} catch (IOException e) {
			throw new AmazonClientException("Nao consegui ler " + key, e);
		}
	}

	/**
	 * Reads in to its end, closes in, and decodes the collected bytes as UTF-8; the in-memory out
	 * needs no closing.
	 */
	private static String ler(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copiar(in, out);
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Copies until end of stream in 8192-byte chunks, writing only the n bytes each read filled.
	 * Neither stream is closed or flushed here. For example, a 20000-byte stream can take reads of
	 * 8192, 8192 and 3616 bytes, then -1.
	 */
	public static void copiar(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	public static boolean exceptionIsDateProblema(AmazonClientException e) {
		// Looks for the S3 error code for a request whose clock is too far from the server's,
		// anywhere in the exception's text.
		return e.toString().indexOf("RequestTimeTooSkewed") != -1;
	}

	/**
	 * The clock-skew variant sends the user to the date settings; the other only warns.
	 */
	public static Dialog internetErrorDialog(final boolean skewed_error, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (skewed_error) {
			builder.setTitle(R.string.titulo_erro_data_hora);
			builder.setMessage(R.string.explicacao_erro_data_hora);
			// The only button is the negative one; in the skew variant it also opens the system
			// date settings.
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
				}
			});
		} else {
			builder.setTitle(R.string.atencao);
			builder.setMessage(R.string.atencao_message);
			// A null listener makes the button just dismiss the dialog.
			builder.setNegativeButton(R.string.atencao_botao, null);
		}
		// Returned without being shown; the caller decides when to show it.
		return builder.create();
	}

	/**
	 * Made once per installation and kept in the preferences.
	 */
	public static synchronized String getUniqueInstallationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("instalacao", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		// The lock stops two first calls at the same moment from making and storing different IDs.
		// commit writes before returning, so later calls read the same ID.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}

	public static String getScreenCategory(Context context) {
		// Only the size bits of screenLayout are kept; an undefined or unknown size falls through
		// to normal.
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
		case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
		default: return "normal";
		}
	}

	/**
	 * Toshiba devices come with the MundoTri promotion, which unlocks three paid editions.
	 */
	public static boolean isToshibaAndMundoTri() {
		// Compares the manufacturer name ignoring case; calling equalsIgnoreCase on the literal
		// gives false rather than an exception when the name is null.
		return "TOSHIBA".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
