/*
 * Polls the server over XML-RPC for this title's editions as id and timestamp pairs. It stores
 * them in the "edicoes" shared preferences and compares server timestamps against the stored ones
 * to decide whether to post a new-edition notification. init must run before any other method
 * because every method uses the static context and preferences. The alarm receiver and
 * AlarmeInstaller drive it, and checarNovasEdicoesIfPeriodo limits checks to one every six hours.
 */
package com.velverel.TNRMagazine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class PoolingUtils {
	private static Context context;
	private static SharedPreferences settings;
	
	public static String PREFS_NAME = "edicoes";
	/**
	 * Edition id mapped to the server timestamp string; entries from earlier fetches are merged in
	 * and never cleared.
	 */
	public static HashMap<String,String> edicoes = new HashMap<String,String>();
	
	public static void init(Context c) {
		context = c;
        settings = context.getSharedPreferences(PoolingUtils.PREFS_NAME, 0);
	}
	
	public static boolean updateEdicoesDoServidor() {
		XMLRPCClient client = new XMLRPCClient("https://www.revistas.example/rpc");
		boolean ret;
    	try {
    		Object[] arr = (Object[]) client.call("magweb.lista_edicoes_titulo", Constants.TITULO_ID);
    		for (int i = 0 ; i < arr.length ; i++) {
    			// Each entry has the form "id_timestamp", so "12_1700.5" becomes id "12" and
    			// timestamp "1700.5".
    			String id = ((String) arr[i]).split("_")[0];
    			String timestamp = ((String) arr[i]).split("_")[1];
    			PoolingUtils.edicoes.put(id, timestamp);
    		}
    		ret = true;
		} catch (XMLRPCException e) {
			e.printStackTrace();
			ret = false;
		}	
		return ret;
	}
	
	public static void salvarEdicoes() {
		Editor editor = PoolingUtils.settings.edit();
		// The edition ids are stored as keys in the same preferences file as ultimaChecagem,
		// ja_instalado and notificacoes_permitidas.
		editor.putLong("ultimaChecagem", System.currentTimeMillis());
		for (String id : edicoes.keySet())
			editor.putString(id, edicoes.get(id));
		editor.commit();
	}
	
	public static String getTimestampEdicao(String id) {
		return PoolingUtils.settings.getString(id, null);
	}
	
	public static void instalarAlarme() {
		new AlarmeInstaller().execute();
	}
	
	public static void checarNovasEdicoesIfPeriodo() {
		
		long ultima_checagem = PoolingUtils.settings.getLong("ultimaChecagem", 0);
	    
	    // 21600000 ms is six hours; with no stored time the default 0 makes the first call always
	    // check.
	    if ((System.currentTimeMillis() - ultima_checagem) > 21600000)	{
	    	PoolingUtils.checarNovasEdicoes();
	    	
	    	// "aproveita" e envia o buffer da coisa
	        Estatisticas.context = PoolingUtils.context;
	        // The statistics buffer is sent only on runs where a check actually happens.
	        if (Estatisticas.lerBuffer()) {
	        	Estatisticas.sendBufferToSQS();
	        }
	    }
	}
	
	public static void checarNovasEdicoes() {
		
		// atualiza as id's e timestamps das possíveis novas edicoes
		boolean baixou = PoolingUtils.updateEdicoesDoServidor();
		
		// checando se alguma é nova
		boolean tem_notificacao = false;
		
		Log.i("banca", "Verificando novas edicoes para a revista "+Integer.toString(Constants.TITULO_ID));

		// The map may still hold entries from earlier successful fetches even when this fetch
		// failed.
		for(String edicao_id : edicoes.keySet()) {
			String timestamp_local_str = PoolingUtils.getTimestampEdicao(edicao_id);
			
			// se eu nem sei da existência dessa edicao ainda, já tem notificacao!
			if (timestamp_local_str == null) {
				// An id with no stored timestamp has never been seen, so it counts as new.
				tem_notificacao = true;
				break;
			}
			
			// Timestamps are compared as doubles, so a server "1700.5" against a local "1700"
			// counts as new.
			double server_timestamp = Double.parseDouble(edicoes.get(edicao_id));
			double local_timestamp = Double.parseDouble(timestamp_local_str);
			
			if (server_timestamp > local_timestamp) {
				tem_notificacao = true;
				break;
			}
		}

		// Saving comes after the comparison because it overwrites local timestamps with server
		// ones; saved earlier, no edition would ever look new.
		if (baixou)
			PoolingUtils.salvarEdicoes();
		
		if (tem_notificacao) {
			PoolingUtils.sendNotification(PoolingUtils.context);
			PublicacaoManager.setContext(PoolingUtils.context);
			PublicacaoManager.getInstance(false);
		}	
	}
	
	private static void sendNotification(Context context) {

		Intent notificationIntent = new Intent(context, BancaActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationManager notificationMgr = 
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker(context.getString(R.string.nova_edicao))
        	.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.nova_edicao))
        	.setContentIntent(contentIntent).setAutoCancel(true).getNotification();

        // The fixed id 0 makes each new notification replace the previous one.
        notificationMgr.notify(0, notification);

    }
    
	
	/**
	 * Fetches and saves the edition list off the main thread before the alarm is set. Every listed
	 * edition then has a stored timestamp, so the first periodic check does not report editions
	 * that already existed.
	 */
	static class AlarmeInstaller extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			PoolingUtils.updateEdicoesDoServidor();
			PoolingUtils.salvarEdicoes();
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result) {
			Log.i("banca", "Instalando o alarme para a revista "+Integer.toString(Constants.TITULO_ID));
			SharedPreferences settings = PoolingUtils.context.getSharedPreferences(PoolingUtils.PREFS_NAME, 0);
			// onPostExecute runs on the main thread after the save, so the alarm starts with a
			// baseline in place.
			ServicePoolingAlarm.setup(PoolingUtils.context);
			Editor editor = settings.edit();
            editor.putBoolean("ja_instalado", true);
            editor.commit();		        	
		}
	}
}
