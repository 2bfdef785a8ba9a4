/*
 * Collects reading statistics as JSON messages and appends each one to a JSON array kept in a
 * private file; that array is later sent to Amazon SQS, split into chunks when it is large.
 * context must be set before any method runs. An edition reading is a session: inicioLeituraEdicao
 * starts it, marcaPaginaLida and marcaInteratividadeClicada add to it, and finalizaLeituraEdicao
 * stores it. Insert reading is timed by inicioLeituraEncarte and fimLeituraEncarte.
 */
package com.velverel.TNRMagazine;

import amazon.SQS;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Estatisticas {
	public static final String NOME_BUFFER = "buffer_json_estatisticas";
	public static final int TEMPO_MINIMO_LEITURA_PAGINA = 1000;
	public static Context context;
	private static JSONArray messageBuffer = null;
	private static JSONObject infoEdicao;
	private static long timestampInicioLeitura;
	private static long timeLeituraEncarte;
	
	/**
	 * A missing or unparsable file starts an empty buffer instead of failing.
	 */
	private static void readBuffer() {
		try {
			messageBuffer =  new JSONArray(Utils.getJson(context, NOME_BUFFER, null,null,true));
		}
		catch (Exception e) {
			messageBuffer = new JSONArray();
		}
	}
	
	/**
	 * Overwrites the whole file with the in-memory array, so callers read the file first to keep
	 * earlier messages.
	 */
	private static void writeBuffer() throws IOException {
		try (FileOutputStream out = context.openFileOutput(NOME_BUFFER, Context.MODE_PRIVATE)) {
			out.write(messageBuffer.toString().getBytes());
		}
	}
	
	
	/**
	 * Returns true only when the message was built, appended and written; any exception is printed
	 * and yields false.
	 */
	public static boolean saveMessage(ArrayList<JsonData> data) {
		JSONObject message = new JSONObject();
		boolean success = false;
		try {
			for(JsonData d:data) {
				message.put(d.key, d.value);
			}
			message.put("revisteiro", false);
			message.put("id_aparelho", Utils.getUniqueInstallationID(context));
			message.put("tipo_aparelho", "Android " + Utils.getScreenCategory(context));
			readBuffer();
			messageBuffer.put(message);
			writeBuffer();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return success;
		
	}
	
	public static ArrayList<JsonData> prepareJsonData(String relatar, int edicao_id) {
		ArrayList<JsonData> data = new ArrayList<JsonData>();
		data.add(new JsonData("relatar", relatar));
		data.add(new JsonData("edicao_id", Integer.toString(edicao_id)));
		return data;
	}

	/**
	 * Unlike readBuffer, a failure here leaves messageBuffer as it was and returns false.
	 * sendBufferToSQS sends whatever messageBuffer holds, so this is how the file gets loaded
	 * before sending.
	 */
	public static boolean lerBuffer() {
		boolean success = true;

		try {
			messageBuffer = new JSONArray(Utils.getJson(context, NOME_BUFFER, null, null, true));
		}
		catch (Exception e) {
			success = false;
		}

		return success;
	}
	
	/**
	 * Byte length after Base64 encoding, used for the queue limits; for example, 3 bytes encode to
	 * 4 characters plus the newline that Base64.DEFAULT appends.
	 */
	private static int base64size(String body) {
		return Base64.encodeToString(body.getBytes(), Base64.DEFAULT).getBytes().length;
	}
	
	public static void sendBufferToSQS() {
		
		try {

			Log.w("normal size", Integer.toString(messageBuffer.toString().getBytes().length));
			Log.w("base64 size", Integer.toString(base64size(messageBuffer.toString())));
			
			// SQS maximo = 64k
			if (base64size(messageBuffer.toString()) >= 64000
					) {
				
				// se necessário quebrar o jsonbuffer em mais MessageBodies
				JSONArray smallerBuffer = new JSONArray();

				// Greedy chunking: with messages of 25000 encoded bytes each, the first two fill a
				// chunk to about 50000, and the third would pass 60000. That chunk is sent and a
				// new one starts with the third message.
				for (int i=0; i<messageBuffer.length();i++) {
					
					JSONObject message = messageBuffer.getJSONObject(i);
					
					// Tamanho máximo seguro = 60k
					if(base64size(smallerBuffer.toString()) + base64size(message.toString()) >= 60000){
						SQS.sendMessage(smallerBuffer.toString());
						smallerBuffer = new JSONArray();
					}
					smallerBuffer.put(message);
				}
				SQS.sendMessage(smallerBuffer.toString());
			}
			else 
				SQS.sendMessage(messageBuffer.toString());
			
			// The file is deleted only after every send has returned; an exception leaves it in
			// place for a later attempt.
			context.deleteFile(NOME_BUFFER);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void inicioLeituraEdicao(int edicao_id) {
		infoEdicao = new JSONObject();
		timestampInicioLeitura = System.currentTimeMillis();
		try {
			infoEdicao.put("relatar", "leitura_edicao");
			infoEdicao.put("edicao_id", Integer.toString(edicao_id));
			infoEdicao.put("revisteiro", false);
			infoEdicao.put("id_aparelho", Utils.getUniqueInstallationID(context));
			infoEdicao.put("tipo_aparelho", "Android " + Utils.getScreenCategory(context));
			infoEdicao.put("paginas_lidas", new JSONArray());
			infoEdicao.put("interatividades_clicadas", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void marcaPaginaLida(int pagina_id, long tempo_leitura) {
			
		try {
			JSONArray paginas_lidas = infoEdicao.getJSONArray("paginas_lidas");
			JSONObject infoPagina = new JSONObject();
			infoPagina.put("pagina_id", Integer.toString(pagina_id));
			// Time is stored as seconds in a string; for example, 2500 ms becomes "2.5".
			infoPagina.put("tempo_leitura", Float.toString(tempo_leitura / 1000.0F));
			paginas_lidas.put(infoPagina);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void marcaInteratividadeClicada(int interatividade_id){		
		try {
			JSONArray interatividades_clicadas =  infoEdicao.getJSONArray("interatividades_clicadas");
			interatividades_clicadas.put(interatividade_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}	
	
	public static void finalizaLeituraEdicao() {
		long tempo_leitura = System.currentTimeMillis() - timestampInicioLeitura;
		try {
			// Total time runs from inicioLeituraEdicao to now; the session is then appended to the
			// stored buffer.
			infoEdicao.put("tempo_leitura", Float.toString(tempo_leitura / 1000.0F));
			readBuffer();
			messageBuffer.put(infoEdicao);
			writeBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void inicioLeituraEncarte() {
		timeLeituraEncarte = System.currentTimeMillis();
	}
	
	public static void fimLeituraEncarte(Edicao e, Encarte encarte) {
		// Readings of 1000 ms or less are not saved; for example, 1500 ms is saved with
		// tempo_leitura 1.5.
		if (System.currentTimeMillis()-timeLeituraEncarte > TEMPO_MINIMO_LEITURA_PAGINA) {			
			ArrayList<JsonData>data = prepareJsonData("anuncio_lido", e.id);
			data.add(new JsonData("anuncio_id", encarte.encarte_id));
			data.add(new JsonData("tempo_leitura", (System.currentTimeMillis()-timeLeituraEncarte ) / 1000.0F));
			Estatisticas.saveMessage(data);
		}
	}
}
