/*
 * Loads the publication's JSON description through Utils.getJson and turns each entry of its
 * "edicoes" array into an Edicao, kept in one process-wide instance. The constructor reads and
 * updates a preferences list of released edition ids, marks editions already present under another
 * package's external files directory as ready, and flags the one DownloadService is fetching. It
 * then sorts editions by ordem, highest first. setContext must be called before the first
 * getInstance, because the constructor reads the static context. clearInstance empties the list
 * and drops the instance, so the next getInstance reloads.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class PublicacaoManager 
{
	/**
	 * Name of the local cache entry passed to Utils.getJson, one per title id.
	 */
	private static String NOME_CACHE = "cache_json_"+Integer.toString(Constants.TITULO_ID);
	/**
	 * Key of the publication JSON in the bucket, built as editora id / titulo id / Titulo.json; it
	 * is also logged when loading fails.
	 */
	private static String NOME_JSON=Integer.toString(Constants.EDITORA_ID)+"/"+Integer.toString(Constants.TITULO_ID)+"/Titulo.json";
	
	public int id;
	public String nome;
	public boolean contem_assinantes_externos = false;
	/**
	 * Set true only at the end of a constructor run that parsed everything; if a non-Amazon
	 * exception aborts loading it stays false and edicoes may be partly filled.
	 */
	public boolean baixado_com_sucesso = false;
	public boolean esconder_icones_ix = false;
	
	private ArrayList <Edicao> edicoes = new ArrayList<Edicao>();
	
	private static PublicacaoManager instance;
	/**
	 * offline only matters on the call that creates the instance; later calls return the existing
	 * one whatever flag is passed. An AmazonClientException leaves instance null, so the next call
	 * tries again.
	 */
	public static PublicacaoManager getInstance(boolean offline) throws AmazonClientException {
		if (PublicacaoManager.instance==null)
			PublicacaoManager.instance = new PublicacaoManager(offline);
		return PublicacaoManager.instance;
	}
	
	/**
	 * The list is cleared before the reference is dropped, so a caller still holding the list from
	 * edicoes() sees it empty.
	 */
	public static void clearInstance() {
		if (PublicacaoManager.instance != null && PublicacaoManager.instance.edicoes != null)
			PublicacaoManager.instance.edicoes.clear();
		
		PublicacaoManager.instance=null;		
	}

	public static boolean hasInstance() {
		return (PublicacaoManager.instance != null);
	}
	
	private static Context context;
	public static void setContext(Context context) {
		PublicacaoManager.context = context;
	}

	private PublicacaoManager(boolean offline) throws AmazonClientException {
    	SharedPreferences prefs = context.getSharedPreferences("mundotri", Context.MODE_PRIVATE);
    	// A non-empty value means the free editions were already chosen on an earlier run.
    	String edicoes_liberadas = prefs.getString("edicoes_liberadas", "");
    	boolean ja_ativou = false;
    	// How many priced editions may be granted free on the first run, in the branch guarded by
    	// the Utils check.
    	int contagem_toshiba = 3;
    	
    	if (edicoes_liberadas.equals("")==false)
    		ja_ativou = true;
    	
    	// Stays null when that package isn't installed, which skips the file check below.
    	Context revisteiro_app = null;
        try {
        	revisteiro_app = context.createPackageContext("com.velverel.Revisteiro", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
        }
		
		try {
			JSONObject publicacao = new JSONObject(this.getApplicationJson(offline));
			for (int i=0; i<publicacao.getJSONArray("edicoes").length(); i++) {
				JSONObject jedicao = publicacao.getJSONArray("edicoes").getJSONObject(i);
				Edicao edicao = new Edicao();
				edicao.id = jedicao.getInt("id");
				edicao.titulo = jedicao.getString("titulo");
				edicao.descricao_titulo = jedicao.getString("descricao_titulo");
				edicao.descricao = jedicao.getString("descricao");
				edicao.nome_capa = jedicao.getString("capa");
				edicao.nome_descricao_capa = jedicao.getString("descricao_capa");
				edicao.ordem = jedicao.getInt("ordem");
				String valor = jedicao.getString("valor");
				// An empty value or "0.00" means free, and edicao.valor is left as Edicao
				// initializes it.
				if (valor.equals("")==false && valor.equals("0.00")==false) {
					if (Utils.isToshibaAndMundoTri()) {
			    		// With a stored list "12,15,", id 15 matches ",15," inside ",12,15," and
			    		// stays free, while id 5 finds no ",5," and gets its price; the leading
			    		// comma keeps 5 from matching 15.
			    		if (ja_ativou) {
			    			// edicoes_liberadas is a comma-terminated list of ids
			    			if (("," + edicoes_liberadas).contains("," + Integer.toString(edicao.id) + ",")==false) {
			    				edicao.valor = valor;
			    			}
			    		} else {
			    			// On first activation the first three priced editions in JSON order
			    			// are appended and stay free: priced ids 7, 9, 11, 13 give "7,9,11,"
			    			// and 13 keeps its price.
			    			if (contagem_toshiba > 0) {
			    				edicoes_liberadas = edicoes_liberadas + Integer.toString(edicao.id)+","; 
			    				contagem_toshiba--;
			    			} else
			    				edicao.valor = valor;
			    		}
					} else
	    				edicao.valor = valor;	    				
				}
				
				if (revisteiro_app != null) {
					try {
						// Looks for an entry named by the edition id; any exception, such as
						// getExternalFilesDir returning null, is swallowed and the edition is left
						// unchanged.
						File edicao_no_revisteiro = new File(revisteiro_app.getExternalFilesDir(null).getAbsolutePath()+"/"+Integer.toString(edicao.id));
						if (edicao_no_revisteiro.exists()) {
							edicao.setEdicaoPronta(context, true);							
							edicao.baixado_no_revisteiro = true;
						}
					} catch (Exception e) {	
					}
				}
				
				try {
					// A missing "apagar_antiga" key throws and is ignored, so the old copy is
					// kept.
					if (jedicao.getBoolean("apagar_antiga")) 
						edicao.apagarAntigo(context);
				} catch (Exception e) {
				}
				
				if (DownloadService.edicaoDownloadAtual==edicao.id)
					edicao.baixando = true;
				
				if (edicao.id != 608)
					this.edicoes.add(edicao);
			}

			// Saved after the loop so the ids picked on the first run stay fixed; later runs write
			// back the same string.
			if (Utils.isToshibaAndMundoTri()) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("edicoes_liberadas", edicoes_liberadas);				
				editor.commit();
			}			

			// Descending by ordem: ordem 5 comes before ordem 3, and equal values return 0,
			// keeping JSON order because Collections.sort is stable.
			Collections.sort(this.edicoes, new Comparator<Edicao>() {
				@Override
				public int compare(Edicao e1, Edicao e2) {
					int ordem1 = e1.ordem;
					int ordem2 = e2.ordem;
					if (ordem2 < ordem1)
						return -1;
					if (ordem2 > ordem1)
						return 1;
					return 0;
				}			
			});
			this.id = publicacao.getInt("id");
			this.nome = publicacao.getString("nome");
			try {
				// Missing splash keys are logged and do not fail the load.
				Splash.setDuracaoAndVersao(publicacao.getInt("duracao_splash"), publicacao.getInt("versao_splash"));
			} catch (Exception e) {
				Log.w("velverel", "Nao tinha info de splash");
			}
			
			// These optional flags keep their false default when the key is absent.
			try {
				this.contem_assinantes_externos = publicacao.getBoolean("contem_assinantes_externos");				
			} catch(Exception e) {				
			}
			
			try {
				this.esconder_icones_ix = publicacao.getBoolean("esconder_icones_ix");				
			} catch(Exception e) {				
			}
						
			this.baixado_com_sucesso = true;
			
		} catch (AmazonClientException e) {
			// Amazon client errors reach getInstance's caller; every other failure is only logged.
			throw e;
		} catch(Exception e) {
			Log.e("MAGVIEW", "Nao consegui baixar o arquivo json");
			Log.e("MAGVIEW", NOME_JSON);
			e.printStackTrace();			
		}
	}
	
	/**
	 * Compares against Edicao.productID() and returns the first match, or null.
	 */
	public Edicao findEdicao(String itemID) {
		for (Edicao edicao : this.edicoes) {
			if (edicao.productID().equals(itemID))
				return edicao;			
		}
		return null;
	}

	public Edicao findEdicao(int id) {
		for (Edicao edicao : this.edicoes) {
			if (edicao.id == id)
				return edicao;			
		}
		return null;
	}
	
	/**
	 * Returns the live list, so changes made by callers affect the singleton.
	 */
	public ArrayList <Edicao> edicoes() {
		return this.edicoes;		
	}
	
	private String getApplicationJson(boolean offline) throws AmazonClientException {
		return Utils.getJson(context, PublicacaoManager.NOME_CACHE, Constants.BUCKET_REVISTAS, PublicacaoManager.NOME_JSON, offline);
	}
	
}
