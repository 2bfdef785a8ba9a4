/*
 * Shows a splash image while the publication catalog loads, then opens BancaActivity or explains
 * why the load failed. The image comes from a splash.png in the app's private files, then from the
 * bundled asset, and otherwise from the logo resource. onCreate must run Splash.init and
 * PublicacaoManager.setContext before onResume reads Splash.duracao or the catalog. When no
 * catalog instance exists yet, onResume runs Downloader, which restores the login session and
 * fetches the catalog. It then waits out the rest of the splash time or shows an error dialog,
 * which onPause dismisses.
 */
package com.velverel.TNRMagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.FileInputStream;
import java.io.InputStream;

import com.amazonaws.AmazonClientException;

public class SplashActivity extends Activity {

	AlertDialog dialog;
	ImageView img;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Splash.init(this);
        img = new ImageView(this);  		

        PreferenciasTema.init(this);      
    	
		Bitmap bm = null;
		boolean carregouSplash = true;
		try
		{
			// openFileInput throws when no private splash.png exists, which jumps to the asset
			// fallback in the catch block. A file that exists but decodes to null falls through to
			// the asset on the next line instead.
			try (FileInputStream splash = openFileInput("splash.png")) { bm = RobustBitmap.decodeStream(splash, 1); }
			if(bm == null) try (InputStream asset = getAssets().open("splash.png")) { bm = BitmapFactory.decodeStream(asset); }
		} catch(Exception e)
		{			
			// Carregou stays true if the asset opens, even when its decode returns null. It turns
			// false only when both sources throw.
			try (InputStream asset = getAssets().open("splash.png")) { bm = BitmapFactory.decodeStream(asset); }
			catch(Exception e2) { carregouSplash = false; }
		}
        
		try
		{
			// sem splash.png, cai no logo padrao
			if(!carregouSplash) throw new Exception("nao tem splash.png");
			img.setBackgroundResource(R.drawable.default_portrait);
			img.setImageDrawable(new BitmapDrawable(bm));
	        img.setScaleType(ScaleType.FIT_CENTER);
		}
		catch(Exception e)
		{						
			img.setBackgroundResource(R.drawable.default_portrait);
			img.setImageResource(R.drawable.logo);			
            img.setPadding(100, 100, 100, 100);			
	        img.setScaleType(ScaleType.FIT_CENTER);
		}
		
        setContentView(img);

        PublicacaoManager.setContext(this);
        LoginManager.init(this);
    }
    
    @Override
    protected void onPause() {
    	// Downloader may have shown this dialog. Dismissing it here keeps it from staying attached
    	// to a window that is going away.
    	if(dialog != null) dialog.dismiss();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        
        // A catalog that already exists, for example when the activity resumes again, skips the
        // download and only waits the full splash duration. Any other resume starts a fresh
        // Downloader.
        if(PublicacaoManager.hasInstance())
        {
        	img.postDelayed(new Runnable() {		
    			public void run() {				
    				startActivity(new Intent(SplashActivity.this, BancaActivity.class));
    			}
    		}, Splash.duracao);
        }
        else
        	new Downloader().execute();
    }
    
    class Downloader extends AsyncTask<Void, Void, Void> {
    	
    	long timeStarted;    	
    	boolean skewed_error=false;
    	
        @Override
        protected Void doInBackground(Void... arg0) {
            // The start time lets onPostExecute subtract the download time from the splash
            // duration.
            timeStarted = System.currentTimeMillis();

            LoginManager.getInstance().restaurar_sessao();
            try
            {
                // The old instance is cleared so getInstance builds and fetches a new catalog.
                PublicacaoManager.clearInstance();
                PublicacaoManager.getInstance(false);
            }
            catch(AmazonClientException e) {
            	// Only a date or time mismatch is flagged here. Other Amazon client errors are
            	// swallowed and show up later through baixado_com_sucesso.
            	if(Utils.exceptionIsDateProblema(e)) skewed_error=true;
            }
            return null;
        }     
        
        protected void onPostExecute(Void result) {      
            // For example, a 1280-pixel display with a 1230-pixel image view stores diff = 50
            // under "diff" in the "misc" preferences.
            int diff = getWindowManager().getDefaultDisplay().getHeight() - img.getHeight();
            SharedPreferences prefs = getSharedPreferences("misc", MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.putInt("diff", diff);
            editor.commit();
            
            // A clock error wins over a failed download, both for the dialog text and for where OK
            // leads.
            if(skewed_error || !PublicacaoManager.getInstance(true).baixado_com_sucesso)
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);            	
            	if(skewed_error) 
            	{
            		builder.setTitle(R.string.titulo_erro_data_hora);
            		builder.setMessage(R.string.explicacao_erro_data_hora);
            	}
            	else 
            	{
            		builder.setTitle(R.string.nao_baixou_json_title);
            		builder.setMessage(R.string.nao_baixou_json_descricao);
            	}
            	builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {				
    				public void onClick(DialogInterface dialog, int which) {
    					// OK opens the system date settings for a clock error. For a failed
    					// download it still continues to BancaActivity.
    					if(skewed_error) startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
    					else startActivity(new Intent(SplashActivity.this, BancaActivity.class));
    				}
    			});            	
            	dialog = builder.create();
            	dialog.show();
            }
            else
            {            	
                // With duracao 3000 and a 1200 ms download, the start waits 1800 ms. A 4000 ms
                // download gives max(0, -1000) = 0, so it starts at once.
                long timeElapsed = System.currentTimeMillis() - timeStarted;
                img.postDelayed(new Runnable() {                	
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, BancaActivity.class));                		
                    }
                }, Math.max(0, Splash.duracao - timeElapsed));	            	
            }
        }
        
        
    }
    
    
}
