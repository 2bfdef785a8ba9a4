/*
 * Loads the app's visual theme from the asset TemplateDefinitions.json into static fonts, sizes,
 * colours and splash time. init must run before these fields are read; until then they hold null
 * or 0. On a JSONException it logs the error and keeps whatever fields were already assigned, in
 * the order Headline, Description, Selector, NavBar, SplashTime.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenciasTema {
	public static Typeface HeadlineFont;
	public static int HeadlineFontSize;
	public static int HeadlineTextColor;
	
	public static Typeface DescriptionFont;
	public static int DescriptionFontSize;
	public static int DescriptionTextColor;
	
	public static Typeface SelectorFont;
	public static int SelectorFontSize;
	public static int SelectorTextColor;
	public static int BuyTextColor;
	public static int ArchiveTextColor;
	
	public static int NavTextColor;
	public static Typeface NavFont;
	
	public static int SplashTime;

	public static void init(Context context) {
		
		try {
			JSONObject definicoes = new JSONObject (PreferenciasTema.getJson(context));
			
			JSONObject headline = definicoes.getJSONObject("Headline");
			PreferenciasTema.HeadlineTextColor = PreferenciasTema.stringToColor(headline.getString("HeadlineTextColor"));
			PreferenciasTema.HeadlineFont = Typeface.createFromAsset(context.getAssets(), headline.getString("HeadlineFontFile")); 
			PreferenciasTema.HeadlineFontSize = headline.getInt("HeadlineFontSize");
			
			JSONObject description = definicoes.getJSONObject("Description");
			PreferenciasTema.DescriptionTextColor = PreferenciasTema.stringToColor(description.getString("DescriptionTextColor"));
			PreferenciasTema.DescriptionFont = Typeface.createFromAsset(context.getAssets(), description.getString("DescriptionFontFile"));
			PreferenciasTema.DescriptionFontSize = description.getInt("DescriptionFontSize");
			
			JSONObject selector = definicoes.getJSONObject("Selector");
			PreferenciasTema.SelectorTextColor = PreferenciasTema.stringToColor(selector.getString("SelectorTextColor"));
			PreferenciasTema.SelectorFont = Typeface.createFromAsset(context.getAssets(), selector.getString("SelectorFontFile"));
			PreferenciasTema.SelectorFontSize = selector.getInt("SelectorFontSize");
			PreferenciasTema.BuyTextColor = PreferenciasTema.stringToColor(selector.getString("BuyTextColor"));
			PreferenciasTema.ArchiveTextColor = PreferenciasTema.stringToColor(selector.getString("ArchiveTextColor"));
			
			JSONObject nav = definicoes.getJSONObject("NavBar");
			PreferenciasTema.NavTextColor = PreferenciasTema.stringToColor(nav.getString("NavBarTextColor"));
			PreferenciasTema.NavFont = Typeface.createFromAsset(context.getAssets(), nav.getString("NavBarFontFile"));
			
			PreferenciasTema.SplashTime = definicoes.getInt("SplashTime");
			
		} catch (JSONException e) {
			Log.e("MAGVIEW", e.getMessage());
			Log.e("MAGVIEW", "nao deu para ler o JSON de tema");
		}
		
	}
	
	private static String getJson(Context context) {
		StringBuilder sb = new StringBuilder();
		// Lines are joined without separators, which JSON parsing does not need.
		try (InputStream fjson = context.getAssets().open("TemplateDefinitions.json");
	        BufferedReader reader = new BufferedReader(
	                new InputStreamReader(fjson))) {
	        String line;
	 
	 
	        while (( line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	 
	    } catch (IOException ioException) {
	    	Log.e("MAGVIEW", "nao pude abrir as preferencias do tema");
	    	// The empty result fails to parse, so init's catch logs it and the fields stay unset.
	    	return "";
		}
		return sb.toString();
	}
	
	/**
	 * Accepts "black", "white" or "r,g,b", so "255,128,0" gives Color.rgb(255, 128, 0). Parts
	 * containing spaces or non-digits throw NumberFormatException, which init's JSONException
	 * catch does not handle.
	 */
	private static int stringToColor(String cor) {
		if (cor.equals("black")) return Color.BLACK;
		if (cor.equals("white")) return Color.WHITE;
		return Color.rgb(Integer.parseInt(cor.split(",")[0]), Integer.parseInt(cor.split(",")[1]), Integer.parseInt(cor.split(",")[2]));
	}
	
}
