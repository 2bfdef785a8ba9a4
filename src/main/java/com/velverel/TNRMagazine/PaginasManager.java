/*
 * Builds the page model of one magazine edition from its Edicao.json and keeps one manager per
 * edition id in a static cache. The constructor fetches the JSON through Utils.getJson and turns
 * each non-insert entry into a Pagina with its interactivities. It gives each page a portrait
 * index and a landscape spread slot, then sets the edition's resource flags, part hashes and
 * download mode, and finally asks Admag for inserts. Callers obtain managers through getInstance
 * after setContext has been called, set is_landscape, and read pages by portrait index or spread
 * slot.
 */
package com.velverel.TNRMagazine;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaginasManager {
	/**
	 * The "xxx" is replaced in the constructor by the edition id, so edition 42 gets the cache
	 * name "cache_json_edicao_42".
	 */
	private static String BASE_NOME_CACHE = "cache_json_edicao_xxx";
	/**
	 * Path built from the publisher and title ids, where "xxx" becomes the edition id, so edition
	 * 42 reads ".../42/Edicao.json".
	 */
	private static String BASE_NOME_JSON = Integer.toString(Constants.EDITORA_ID) + "/" + Integer.toString(Constants.TITULO_ID) + "/xxx/Edicao.json";
	/**
	 * Shared by every manager and set through setContext. The constructor, HTML interactivities,
	 * setDownloadPorPagina, getEncartes and deleteJson all read it, so it must be set before the
	 * first getInstance.
	 */
	private static Context context;
	/**
	 * Holds one manager per edition id, so a later manager for the same id replaces the earlier
	 * one.
	 */
	private static HashMap<Integer,PaginasManager> instances = new HashMap<Integer,PaginasManager>();
	
	private String nome_cache;
	private String nome_json;
	
	/**
	 * Set by callers and false by default; it switches getNumPages and getPagina from portrait
	 * indices to landscape spread slots.
	 */
	public boolean is_landscape;
	/**
	 * Static, so every manager shares it; it holds the part count of whichever manager was
	 * constructed last.
	 */
	public static int num_partes = 0;
	public List<Pagina> paginas;
	public List<Encarte> encartes;
	/**
	 * Navigation and link interactivities from all pages in parse order; each also sits in its own
	 * page's list.
	 */
	public List<Interatividade> ixs_navegacao;
	
	private Edicao edicao;
	
	private PaginasManager(Edicao ed, boolean offline) {
		this.ixs_navegacao = new ArrayList<Interatividade>();
		this.paginas = new ArrayList<Pagina>();
		this.encartes = new ArrayList<Encarte>();
		this.edicao = ed;		
		this.nome_cache = BASE_NOME_CACHE.replace("xxx", Integer.toString(this.edicao.id));
		this.nome_json = BASE_NOME_JSON.replace("xxx", Integer.toString(this.edicao.id));
		try {

            // Any JSONException from here to the end of the block skips the remaining steps and
            // leaves the lists partly filled, yet getInstance still caches the manager.
            JSONObject jedicao = new JSONObject(Utils.getJson(this.context, this.nome_cache, Constants.BUCKET_REVISTAS, this.nome_json, offline));
            // index_land is the next free spread slot, and controle_land is true after a
            // non-single page has opened a pair; indice counts kept pages, and last_num_pagina is
            // the printed number starting at 1.
            int index_land = 0;
            boolean controle_land = false;
            int last_num_pagina = 1;
            int indice = 0;
            
            for ( int i = 0 ; i < jedicao.getJSONArray("paginas").length() ; i++) {
            	JSONObject jpagina = jedicao.getJSONArray("paginas").getJSONObject(i);
            	
            	// Entries of tipo "encarte" are dropped entirely: they get no index and no page
            	// number and are not added to paginas.
            	boolean is_encarte = jpagina.getString("tipo").equals("encarte");
            	if (!is_encarte) {
            		Pagina pagina = new Pagina();
            		pagina.altura = jpagina.getInt("altura");
            		pagina.largura = jpagina.getInt("largura");
            		pagina.prefixo_arquivo = jpagina.getString("prefixo_arquivo");
            		pagina.pagina_id = jpagina.getInt("pagina_id");
            		pagina.is_encarte = is_encarte;
            		
            		if (jpagina.getString("trava_orientacao").equals("portrait"))
            			pagina.trava_orientacao = Pagina.TRAVA_PORTRAIT;
            		else if (jpagina.getString("trava_orientacao").equals("landscape"))
            			pagina.trava_orientacao = Pagina.TRAVA_LANDSCAPE;
            		else
            			pagina.trava_orientacao = Pagina.TRAVA_NADA;
            		
            		pagina.single = jpagina.getBoolean("single");
            		// The first kept page is always single, so it occupies a spread slot alone.
            		if (indice == 0 || pagina.is_encarte) pagina.single = true;
            		
            		pagina.index_portrait = indice;
            		// For kept pages 0 single, 1 and 2 double, and 3 single, the slots come out as
            		// 0, 1, 1 and 2: pages 1 and 2 share one spread.
            		pagina.index_landscape = index_land;
            				
            		// o algoritmo: se o cara for single, incrementa o index landscape E boto o controle como false
            		// se o cara não for single, e controle estiver false, sem incrementar index, eu seto o controle como true
            		// se o cara não for single, e o controle estiver true, eu incremento index e passo controle para false
					if (pagina.single) {
						index_land++;
						controle_land = false;
					} else {
						// When the flag is set, this page is the right half of a pair and has
						// already taken the shared slot, so the slot advances only for the next
						// page.
						if (controle_land) index_land++;
						if (!controle_land) 
							controle_land = true; 
						else 
							controle_land = false;
					}
            		
            		// id and index_portrait are both the page's position in paginas.
            		pagina.id = indice;
            		pagina.edicao = this.edicao;
            		
            		if (!is_encarte) {
            			pagina.num_pagina = last_num_pagina;
            			last_num_pagina++;
            			
	            		if (jpagina.has("interatividades")) {
	            			for (int j = 0; j < jpagina.getJSONArray("interatividades").length(); j++) {
	            				JSONObject jinter = jpagina.getJSONArray("interatividades").getJSONObject(j);
	            				Interatividade inter = null;
	            				
	            				String tipo = jinter.getString("tipo");
	            				JSONObject jinfo = jinter.getJSONObject("info");
	            				    
	            				if (tipo.equals("image")) {
	            					InteratividadeImagem ix_image = new InteratividadeImagem();
	            					JSONArray jarquivos = jinfo.getJSONArray("arquivos");
	            					for (int k = 0; k < jarquivos.length(); k ++) {
	            						ix_image.arquivos.add(jarquivos.getString(k));
	            					}
	            					// Only "tela_cheia" means fullscreen; any other value gives
	            					// the windowed mode.
	            					ix_image.fullscreen = jinfo.getString("vizualizacao").equals("tela_cheia");
	            					ix_image.mostrar_controles = jinfo.getBoolean("mostrar_controles");
	            					ix_image.passar_automaticamente = jinfo.getBoolean("passar_automaticamente");
	            					
	            					try {
	            						// The interval is read as a string, so a missing key or a
	            						// non-numeric value falls back to 4 seconds.
	            						ix_image.intervalo_segundos = Integer.parseInt(jinfo.getString("intervalo"));
	            					} catch (Exception e) {
	            						ix_image.intervalo_segundos = 4;
	            					}
	            					inter = ix_image;
	            				} else if (tipo.equals("box_texto")) {
	            					InteratividadeBoxTexto ix_texto = new InteratividadeBoxTexto();
	            					ix_texto.html = jinfo.getString("html");
	            					ix_texto.setColor(jinfo.getString("cor_fundo"));
	            					ix_texto.setFonte(jinfo.getString("fonte"));
	            					ix_texto.font_size = jinfo.getInt("tamanho");
	            					inter = ix_texto;
	            				} else if (tipo.equals("audio")) {
	            					InteratividadeAudio ix_audio = new InteratividadeAudio();
	            					ix_audio.path_ou_url = jinfo.getString("arquivo");
	            					
	            					try {
	            						// A missing or non-boolean autoplay key means autoplay is
	            						// off.
	            						ix_audio.autoplay = jinfo.getBoolean("autoplay");
	            					} catch (Exception e) {
	            						ix_audio.autoplay = false;
	            					}
	            					
	            					inter = ix_audio;
		            			} else if (tipo.equals("html")) {
	            					InteratividadeHTML ix_html = new InteratividadeHTML();
	            					ix_html.pagina = pagina;
	            					// The page is attached before setNome, which also receives the
	            					// shared context.
	            					ix_html.setNome(jinfo.getString("arquivo"), jinfo.getString("nome"),context);
	            					inter = ix_html;
	            				} else if (tipo.equals("video")) {
	            					InteratividadeVideo ix_video = new InteratividadeVideo();
	            					
	            					ix_video.setOrigem(jinfo.getString("origem"));
	            					// The origin parsed by setOrigem decides which key holds the
	            					// source: "arquivo" for a file origin, "url" for anything
	            					// else.
	            					if (ix_video.origem == InteratividadeVideo.ARQUIVO) {
	            						ix_video.path_ou_url = jinfo.getString("arquivo");
	            					} else {
	            						ix_video.path_ou_url = jinfo.getString("url");
	            					}
	            					
	            					ix_video.fullscreen = jinfo.getString("vizualizacao").equals("tela_cheia");
	            					ix_video.mostrar_controles = jinfo.getBoolean("mostrar_controles");
	            					ix_video.loop = jinfo.getBoolean("loop");
	            					ix_video.autoplay = jinfo.getBoolean("autoplay");
	            					
	            					ix_video.path_preview = jinfo.getString("preview");
	            					
	            					inter = ix_video;
	            				} else if (tipo.equals("navegacao") || tipo.equals("link")) {
	            					inter = new Interatividade();
	           						inter.irpara = jinfo.getString("irpara");
	           						ixs_navegacao.add(inter);
	            				} else
	            					continue; // a type this version does not know is left out
	            				
	            				// Shared fields for every known type; if any of these keys is
	            				// missing, a JSONException aborts the whole parse through the
	            				// outer catch.
	            				inter.pagina = pagina;
	            				inter.id = jinter.getInt("id");
	            				inter.tipo = tipo;
	            				inter.ancora = jinter.getString("ancora_icone");
	            				inter.frame = jinter.getString("frame");
	            				inter.esconder_icone = jinter.getBoolean("esconder_icone");
	            				pagina.interatividades.add(inter);
	            			}
	            		}
            		}
            		
            		this.paginas.add(pagina);
            		indice++;
            	}
            }
            
            // descobrindo os recursos da edicao
            try {
            	// Resources are optional: any failure is ignored, and the flags keep whatever
            	// values they had before.
            	JSONArray jrecursos = jedicao.getJSONArray("recursos");
            	for (int j = 0 ; j < jrecursos.length() ; j++) {
              		if (jrecursos.getString(j).equals("Interatividade")) {
               			edicao.recurso_interatividade = true;
               		} else if (jrecursos.getString(j).equals("Redes Sociais")) {
               			edicao.recurso_redes_sociais = true;
               		}
               	}
            } catch (Exception e) {
            	
            }
            
            // tentando descobrir se tem hashs ou não
            try {
            	// Each entry is a [parte, hash] pair; partes and hashes are appended in step, so
            	// index i in one matches index i in the other. A new parse for the same Edicao starts
            	// them afresh.
            	edicao.partes.clear();
            	edicao.hashes.clear();
            	// If "hashes" is absent, getJSONArray throws and the catch below treats the
            	// edition as downloaded page by page.
            	for (int j = 0 ; j < jedicao.getJSONArray("hashes").length() ; j ++) {  
            		JSONArray tup = jedicao.getJSONArray("hashes").getJSONArray(j);
            		edicao.partes.add(tup.getString(0));
            		edicao.hashes.add(tup.getString(1));
            	}
            	// One part per [parte, hash] pair.
            	this.num_partes = edicao.partes.size();
            	edicao.setDownloadPorPagina(context, false); // se tem hashes, baixou o arquivo por página... passar essa info para a edicao
            } catch (JSONException e) {
            	// Without hashes there is one part per kept page, so 20 pages give num_partes 20.
            	edicao.setDownloadPorPagina(context, true);
            	this.num_partes = paginas.size();
            }
            
            // se encontrar a capa baixada, nao fazer esse pass
            String nome_capa = edicao.pathDirectory(context) + "/" + Integer.toString(edicao.id) + "_1_100_1_1.jpg";
            File capa = new File(nome_capa);
            // A downloaded cover named "<id>_1_100_1_1.jpg" forces per-page download off, whatever
            // the hashes said.
            if (capa.exists()) {
            	edicao.setDownloadPorPagina(context, false);
            }
            
            // baixa os encartes agora
            Admag.getEncartes(context, this.edicao, this);
            
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
	}
		
	public static PaginasManager getInstance(Edicao e) {
		// Returns only what is cached, or null; it never builds a manager.
		return instances.get(e.id);
	}
	
	public static PaginasManager getInstance(Edicao e,boolean offline) {
		PaginasManager instance = instances.get(e.id);
		// Objects are compared by identity, so a different Edicao object with the same id forces a
		// rebuild. The same object reuses the cached manager even if offline differs.
		if (instance == null || instance.edicao != e) {
			instance = new PaginasManager(e,offline);
			instances.put(e.id, instance);
		}
		return instance;
	}

	public static void setContext(Context c) {
		PaginasManager.context = c;
	}
	
	public static void resetInstance(Edicao e) {
		PaginasManager.instances.remove(e.id);
	}
	
	// função deleteJSON
	public void deleteJson(Edicao e) {
		// deleteFile removes the cached JSON from the app's private storage. Dropping the instance
		// then makes the next getInstance(e, offline) fetch and parse again.
		this.context.deleteFile(this.nome_cache);
		PaginasManager.resetInstance(e);		
	}
	
	public int getNumPages() {
		// The landscape count is the last page's slot plus one, so slots 0, 1, 1, 2 give 3. This
		// expects at least one page.
		if (this.is_landscape) return this.paginas.get(this.paginas.size() - 1).index_landscape + 1;
		else return this.paginas.size();
	}
	public int getNumTotal() {
		return this.paginas.size();
	}

	public Pagina getPaginaByIndex(int indice) {
		// Returns null outside 0 to size-1 instead of throwing.
		if (indice >= this.paginas.size() || indice < 0) return null;
		else return this.paginas.get(indice);
	}
	
	public Pagina getPagina(int indice) {
		// Only the landscape path returns null for an unknown slot; the portrait path throws
		// IndexOutOfBoundsException when the index is out of range.
		if (this.is_landscape) return find_pagina_land(indice);
		return this.paginas.get(indice);		
	}
	
	private Pagina find_pagina_land(int indice) {
		// fazendo uma busca binária básica
		Pagina _p;
		int start = 0;
		// Binary search over index_landscape, which never decreases along paginas because it is
		// only incremented; fim is exclusive.
		int fim = this.paginas.size();
		
		while (true) {
			if (start == fim || fim <= start) break;
			
			int middle = ((fim - start)/2) + start;
			_p = this.paginas.get(middle);
			// Searching slot 1 in slots 0, 1, 1, 2: start 0 and fim 4 give middle 2, which
			// matches, and page 1 also has slot 1, so page 1 is returned. A slot holds at most two
			// pages, so one step back is enough.
			if (_p.index_landscape == indice) {
				// como é landscape, achar sempre a "da esquerda"
				if (middle > 0 && this.paginas.get(middle - 1).index_landscape == indice) 
					return this.paginas.get(middle - 1);
				else
					return _p;
			}
			else if (_p.index_landscape > indice) 
				fim = middle;
			else if (_p.index_landscape < indice) 
				start = middle + 1;
		}			
		
		// Reached when no page has the slot, for example a slot equal to or above getNumPages.
		return null;
	}

}
