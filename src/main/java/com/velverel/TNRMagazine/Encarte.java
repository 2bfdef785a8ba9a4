/*
 * Builds an insert page from its JSON object; getString and getInt throw JSONException when a
 * required key is missing.
 */
package com.velverel.TNRMagazine;

import org.json.JSONException;
import org.json.JSONObject;

public class Encarte extends Pagina {

	private static final long serialVersionUID = 6724856496932154662L;
	public String nome, chave, url;
    public int pagina, agencia, campanha, peca, encarte_id;
	
	public Encarte(JSONObject json) throws JSONException {
		super();
		this.nome = json.getString("nome");
        this.chave = json.getString("chave");        
        this.pagina = json.getInt("pagina");
        this.agencia = json.getInt("agencia");
        this.campanha = json.getInt("campanha");
        this.encarte_id = json.getInt("tela");
        
        // The page id is the "tela" value, and the page is flagged as an insert shown alone and
        // locked to portrait.
        this.id = encarte_id;
        this.is_encarte = true;
        this.single = true;
        this.trava_orientacao = TRAVA_PORTRAIT;
	}
}
