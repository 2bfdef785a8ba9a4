/*
 * Describes one edition and keeps its state on the device. Fields hold the listing data and
 * download progress. Marks for ready, bought, per-page layout and old-copy removal are stored in
 * the "Edicoes" preferences under keys that end in the id. Files sit in a folder named by the id
 * under external storage, and the title's images are fetched from the bucket into internal files
 * on first use. Being Serializable lets an edition travel in the intent that queues its download.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One edition of the title, as Titulo.json lists it. Its files live under pathDirectory on
 * external storage; its download and purchase marks live in the preferences.
 */
public class Edicao implements Serializable {

	private static final long serialVersionUID = 1964075300427722121L;
	public static final String PREFS_NAME = "Edicoes";

	public int id;
	public String titulo;
	public String descricao_titulo;
	public String descricao;
	public String nome_capa;
	public String nome_descricao_capa;
	public int ordem;
	/**
	 * Null for a free edition.
	 */
	public String valor;

	/**
	 * In-memory state for the screens; only ja_baixado is also stored, through jaBaixado and
	 * setEdicaoPronta.
	 */
	public boolean ja_baixado = false;
	public boolean baixado_no_revisteiro = false;
	public boolean baixando = false;
	public boolean aguardandoDownload = false;
	public int progressoDownload = 0;

	public boolean recurso_interatividade = false;
	public boolean recurso_redes_sociais = false;

	/**
	 * File names of the zip parts and, at the same index, their MD5 hashes, used when the edition
	 * is not downloaded by page.
	 */
	public ArrayList<String> partes = new ArrayList<String>();
	public ArrayList<String> hashes = new ArrayList<String>();

	/**
	 * Boxed so null means not yet read; kept in the object so downloadPorPagina(null) answers once
	 * it is known.
	 */
	private Boolean download_por_pagina;

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, 0);
	}

	public String pathDirectory(Context context) {
		// e.g. id 7 gives <external files dir>/7.
		return context.getExternalFilesDir(null).getAbsolutePath() + "/" + Integer.toString(id);
	}

	public String pathThumb(Context context, String prefixo_arquivo) {
		// Per-page editions nest the thumb in the page's folder: id 7, prefix p3 gives
		// .../7/p3/7_p3_thumb.jpg, otherwise .../7/7_p3_thumb.jpg.
		String prefixo = downloadPorPagina(context) ? prefixo_arquivo + "/" : "";
		return pathDirectory(context) + "/" + prefixo + Integer.toString(id) + "_" + prefixo_arquivo + "_thumb.jpg";
	}

	public boolean downloadPorPagina(Context context) {
		// The stored value is read once; a missing key means per page.
		if (download_por_pagina == null && context != null)
			download_por_pagina = prefs(context).getBoolean("por_pagina_" + id, true);
		// Before any read, as with a null context, the answer is true.
		return download_por_pagina == null || download_por_pagina;
	}

	public void setDownloadPorPagina(Context context, boolean por_pagina) {
		download_por_pagina = por_pagina;
		prefs(context).edit().putBoolean("por_pagina_" + id, por_pagina).commit();
	}

	public boolean jaBaixado(Context context) {
		// Always read from the preferences, refreshing the field.
		ja_baixado = prefs(context).getBoolean("pronta_" + id, false);
		return ja_baixado;
	}

	public void setEdicaoPronta(Context context, boolean pronta) {
		ja_baixado = pronta;
		prefs(context).edit().putBoolean("pronta_" + id, pronta).commit();
	}

	public String productID() {
		// e.g. id 7 gives edicao_7, the id that BillingService looks up when the market answers.
		return "edicao_" + Integer.toString(id);
	}

	public boolean jaComprado(Context context) {
		return prefs(context).getBoolean("comprado_" + id, false);
	}

	public void setComprado(Context context) {
		prefs(context).edit().putBoolean("comprado_" + id, true).commit();
	}

	/**
	 * The edition was published again: the old download goes, once.
	 */
	public void apagarAntigo(Context context) {
		// The flag makes the removal happen only the first time for this id.
		if (!prefs(context).getBoolean("apagou_antigo_" + id, false)) {
			arquivarEdicao(context);
			prefs(context).edit().putBoolean("apagou_antigo_" + id, true).commit();
		}
	}

	/**
	 * Removes the edition's files and its ready marks, its own and its pages'.
	 */
	public void arquivarEdicao(Context context) {
		apagar(new File(pathDirectory(context)));
		setEdicaoPronta(context, false);
		SharedPreferences paginas = context.getSharedPreferences(Pagina.PREFS_NAME, 0);
		SharedPreferences.Editor editor = paginas.edit();
		// Page marks are keyed "edicao_<id>_"; the trailing underscore keeps id 7 from matching
		// edicao_70.
		for (String key : paginas.getAll().keySet())
			if (key.startsWith("edicao_" + Integer.toString(id) + "_"))
				editor.remove(key);
		editor.commit();
		// The kept page list for this edition is reset as well.
		PaginasManager.resetInstance(this);
	}

	private static void apagar(File f) {
		File[] filhos = f.listFiles();
		// listFiles gives null for a plain file or a missing folder, which ends the recursion
		// there.
		if (filhos != null)
			for (File filho : filhos)
				apagar(filho);
		f.delete();
	}

	public Bitmap pegarCapa(Context context) {
		return imagem(context, nome_capa);
	}

	public Bitmap pegarDescricaoCapaLocal(Context context) {
		File f = new File(context.getFilesDir(), nome_descricao_capa);
		// Only the local copy; null when it has not been fetched yet.
		return f.exists() ? RobustBitmap.decodeBitmap(f.getAbsolutePath(), 1) : null;
	}

	public Bitmap pegarDescricaoCapaWeb(Context context) {
		return imagem(context, nome_descricao_capa);
	}

	/**
	 * Images of the title sit beside Titulo.json in the bucket and are kept in the app's files once
	 * fetched; null when neither has it.
	 */
	private Bitmap imagem(Context context, String nome) {
		File f = new File(context.getFilesDir(), nome);
		if (!f.exists()) {
			try {
				// The key is publisher id, title id and name, e.g. 12/34/capa.jpg; any download
				// failure gives null.
				Utils.baixarDoBucket(Integer.toString(Constants.EDITORA_ID) + "/" + Integer.toString(Constants.TITULO_ID) + "/" + nome, f);
			} catch (Exception e) {
				return null;
			}
		}
		return RobustBitmap.decodeBitmap(f.getAbsolutePath(), 1);
	}
}
