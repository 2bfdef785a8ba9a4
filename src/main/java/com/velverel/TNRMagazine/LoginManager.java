/*
 * Keeps one process-wide login session against an XML-RPC service and persists the session key and
 * user name in private SharedPreferences. init must run before login, restaurar_sessao or logout
 * touch the preferences, because settings_sessao is static and set only there. login authenticates
 * and then validates the subscription, and only a valid subscription saves the key and user.
 * restaurar_sessao reruns that validation on the stored key.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.SharedPreferences;

import org.xmlrpc.android.XMLRPCClient;

public class LoginManager {

	private static SharedPreferences settings_sessao;
	private XMLRPCClient client;	
	private String chave_sessao;
	/**
	 * Set true only by a successful validation and set false by logout; logado reports it.
	 */
	private boolean assinatura_valida = false;
	private String usuario; 
	
	private static LoginManager instance = null;
	
	private LoginManager() {
		client = new XMLRPCClient("https://www.rpc-server.example/rpc");
	}
	
	public static void init(Context context) {
		settings_sessao = context.getSharedPreferences("sessoes_usuarios", Context.MODE_PRIVATE);		
	}
	
	public static LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}
	
	public boolean logado() {
		return assinatura_valida;
	}
	
	public String getUsuario() {
		return usuario;
	}
	
	public boolean login(String login, String password) {
		boolean ok = false;
		try {
			// Any failure here, including a network error or a non-string reply, is swallowed, and
			// login returns false.
			chave_sessao = (String)client.call("magweb.authenticate", login, password);
			ok = validar_subscricao();
			if (ok) {
				save_key("usuario", login);
				usuario = login;
			}
		} catch (Exception e) {
			
		}		
		return ok;
	}
	
	public boolean restaurar_sessao() {		
		chave_sessao = settings_sessao.getString("sessao", null);
		usuario = settings_sessao.getString("usuario", null);
		if (chave_sessao != null) {
			return validar_subscricao();
		} else {
			return false;
		}
	}
	
	public void logout() {
		try {
			client.call("magweb.logout", chave_sessao);
		} catch (Exception e) {
			e.printStackTrace();
		}
		remove_sessao();
		assinatura_valida = false;
	}
	
	private void remove_sessao() {
		SharedPreferences.Editor editor = settings_sessao.edit();
		editor.remove("sessao");
		editor.remove("usuario");
		editor.commit();		
	}
	
	private boolean validar_subscricao() {
		boolean ok = true;
		try {
			String result = (String)client.call("magweb.validate_subscription",
												chave_sessao,
												Constants.TITULO_ID);
			// The service answers with the text "True" on success. A "session_expired" answer also
			// clears the stored session, and any other answer just fails.
			if (result.equals("True")) {
				assinatura_valida = true;
				save_key("sessao", chave_sessao);
			} else {
				if (result.equals("session_expired")) {
					remove_sessao();
				}
				ok = false;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			ok = false;
		}
		return ok;
	}

	private void save_key(String key, String valor) {
		SharedPreferences.Editor editor = settings_sessao.edit();
		editor.putString(key, valor);
		editor.commit();		
	}
		
}
