/*
 * Feeds a grid of editions from PublicacaoManager and binds each row to its edition's state: a
 * read, download or price button, an archive button, and download progress. Pressing the button
 * either opens the viewer through lerRevista, which loads page data first when needed, or runs
 * GetEdicaoInfoTask, which fetches page data and then calls baixarRevista. baixarRevista registers
 * a listener with DownloadService and starts the service. The listener writes progress back into
 * the Edicao objects and into whichever visible row still shows that edition. setMainLayout and
 * setGridview must be called before clicks or download callbacks, because both views are used
 * there.
 */
package com.velverel.TNRMagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.velverel.TNRMagazine.Billing.BillingService;

public class EdicoesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private RelativeLayout mainLayout;
    private LoginManager loginManager;
    private GridView gridview;
    
    /**
     * Shared billing service used to buy priced editions; it must be assigned elsewhere before a
     * priced edition's button is pressed.
     */
    public static BillingService mBillingService = null;
    public static boolean tem_market;

    public EdicoesAdapter(Activity context) {
        mInflater = context.getLayoutInflater();
        loginManager = LoginManager.getInstance();
    }
    
    public void setMainLayout(RelativeLayout l) {
    	this.mainLayout = l;
    }
    
    public void setGridview(GridView g) {
    	this.gridview = g;
    }

    /**
     * Count and items are read from PublicacaoManager's current list on every call, so after that
     * list changes, notifyDataSetChanged is what makes the grid follow it.
     */
    public int getCount() {
        return PublicacaoManager.getInstance(true).edicoes().size();
    }

    public Edicao getItem(int position) {
        return PublicacaoManager.getInstance(true).edicoes().get(position);
    }

    public long getItemId(int position) {
        // The edition id serves as the item id.
        return getItem(position).id;
    }
    
    /**
     * Cached row views plus the id of the edition the row shows now; edicao_id is how late cover
     * loads and download callbacks tell whether a recycled row still belongs to their edition.
     */
    static class ViewHolder {
        TextView titulo;
        ImageView capa;
        ImageView separador;
        Button botao;
        Button arquivar;
        ProgressBar progresso;
        TextView fazendo_download;
        int edicao_id;
    }
    
    
    /**
     * Bundles the edition with the row's progress bar, so the task can size the bar and reach a
     * Context once the background step is done.
     */
    public class GetInfoEdicaoParams{
    	public Edicao e;
    	public ProgressBar p;
    	public GetInfoEdicaoParams(Edicao e, ProgressBar p) {
    		this.e = e;
    		this.p = p;
    	}
    }
    
    /**
     * Loads the edition's page data off the UI thread, then starts the download. On
     * AmazonClientException it shows the internet error dialog instead and the row offers its button
     * again; skewed_error selects the date-problem variant.
     */
    public class GetEdicaoInfoTask extends AsyncTask<GetInfoEdicaoParams, Void, Void>{
    	Edicao e;
    	/**
    	 * skewed_error only matters when other_error is set; it picks the dialog variant.
    	 */
    	boolean skewed_error = false, other_error = false;
    	ProgressBar p;
		@Override
		protected Void doInBackground(GetInfoEdicaoParams... params) {
			e = params[0].e;
			p = params[0].p;
			
			try {
				// The returned instance is discarded; onPostExecute asks PaginasManager again only
				// when it needs the page list.
				PaginasManager.getInstance(e, false);
			}
			catch (AmazonClientException ace) {				
				skewed_error = Utils.exceptionIsDateProblema(ace);
				other_error = true;
			}
			return null;
		}
    	
		protected void onPostExecute(Void result) {
			if (other_error) {
				// Clearing both flags and refreshing makes getView show the button again instead
				// of the waiting text.
				e.baixando = e.aguardandoDownload = false;
				notifyDataSetChanged();
				Dialog d = Utils.internetErrorDialog(skewed_error, p.getContext());
				d.show();
			}
			else {				
				// Bar range is the page count when the edition downloads per page, otherwise its
				// number of parts, plus 3; for example, 40 pages give a max of 43.
				int i = e.downloadPorPagina(p.getContext())?PaginasManager.getInstance(e).paginas.size():e.partes.size();
				p.setMax(i + 3);
				baixarRevista(e, p.getContext());
			}
		}		
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        final View v;
        final ViewHolder holder;
        final Edicao e = getItem(position);
        if (convertView == null) {
            v = mInflater.inflate(R.layout.item_grid_revista, parent, false);
            holder = new ViewHolder();
            holder.titulo = (TextView)v.findViewById(R.id.titulo);
            holder.capa = (ImageView)v.findViewById(R.id.capa);
            holder.separador = (ImageView)v.findViewById(R.id.separador);
            holder.botao = ((Button)v.findViewById(R.id.botao));
            holder.arquivar = ((Button)v.findViewById(R.id.arquivar));
            holder.progresso = ((ProgressBar)v.findViewById(R.id.progresso));
            holder.fazendo_download = (TextView) v.findViewById(R.id.fazendo_download);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        // Set first, so the cover thread and the download listener can see which edition this row
        // now shows.
        holder.edicao_id=e.id;
        holder.titulo.setText(e.titulo);
        holder.progresso.setTag(e.id);
        
        
        if (e.jaBaixado(parent.getContext())) {
            holder.botao.setText(R.string.botao_ler);
            holder.arquivar.setVisibility(View.VISIBLE);
        }
        else {
        	// A price label appears only when the edition has a price, is not bought and the user
        	// is not logged in; for example, valor 4.99 shows "$4.99". The click handler uses the
        	// same test to choose between downloading and buying.
        	if (e.valor == null || e.jaComprado(v.getContext()) || loginManager.logado()) {
        		holder.botao.setText(R.string.botao_baixar);
        	}
        	else
        		holder.botao.setText("$" + e.valor);
            holder.arquivar.setVisibility(View.GONE);
        }
        
        // Download state is restored from the Edicao fields, so a row scrolled back into view
        // shows the waiting text or the progress kept in progressoDownload.
        if(e.baixando) {
        	holder.botao.setVisibility(View.GONE);
        	holder.progresso.setVisibility(View.VISIBLE);
        	holder.fazendo_download.setVisibility(View.VISIBLE);
        	if(e.aguardandoDownload) {
        		holder.progresso.setVisibility(View.GONE);
        		holder.fazendo_download.setText(R.string.msg_aguardando);
        	}
        	else {
        		holder.progresso.setVisibility(View.VISIBLE);
        		holder.fazendo_download.setText(R.string.msg_download);	
        	}
        	// On rebinding, the range comes from PaginasManager.num_partes plus the same 3 extra
        	// steps.
        	holder.progresso.setMax(PaginasManager.num_partes + 3);
        	holder.progresso.setProgress(e.progressoDownload);
        }
        else {
        	holder.botao.setVisibility(View.VISIBLE);
        	holder.progresso.setVisibility(View.GONE);
        	holder.fazendo_download.setVisibility(View.GONE);
        }
            
        holder.arquivar.setTextColor(PreferenciasTema.ArchiveTextColor);
        holder.botao.setTextColor(PreferenciasTema.BuyTextColor);
        holder.titulo.setTypeface(PreferenciasTema.SelectorFont);
        holder.titulo.setTextColor(PreferenciasTema.SelectorTextColor);
        holder.titulo.setTextSize(PreferenciasTema.SelectorFontSize);
            
        // Odd positions hide the separator; even ones show it again on a recycled row.
        if(position%2 == 1)
        	holder.separador.setVisibility(View.GONE);
        else
        	holder.separador.setVisibility(View.VISIBLE);
            
        // A cover tap only opens an edition that is already downloaded; it never starts a
        // download.
        holder.capa.setOnClickListener(new View.OnClickListener() {                
        	public void onClick(View v) {
        		if (e.ja_baixado) 
        			lerRevista(parent, e);
        	}
        });
            
        // The placeholder clears the previous edition's cover on a recycled row until the new
        // bitmap arrives.
        holder.capa.setImageResource(R.drawable.capa_vazia);
        // The cover is read on a worker thread. The bitmap is posted back so the view is only
        // touched on the UI thread, and only while the row still shows this edition.
        new Thread(new Runnable() {
            public void run() {
                Bitmap bm = e.pegarCapa(parent.getContext());
                holder.capa.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may show another edition by now.
                        if (holder.edicao_id == e.id)
                            holder.capa.setImageBitmap(bm);
                    }
                });
            }
        }).start();
        
        holder.botao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (e.ja_baixado) {
                	PaginasManager.resetInstance(e);
                    lerRevista(parent, e);
                }           			
                else {
                	// Both downloading and buying need writable external storage; without it only
                	// a toast is shown.
                	if (ExternalStorage.canWrite()) {
                		if (e.valor == null || e.jaComprado(v.getContext()) || loginManager.logado()) {	
                    
		            		// The row switches to the waiting state at once. Both flags are set so
		            		// a rebind in the meantime shows the same state; onDownloadStarted or
		            		// a failed GetEdicaoInfoTask clears aguardandoDownload later.
		            		holder.botao.setVisibility(View.GONE);
		            		holder.progresso.setVisibility(View.GONE);
		            		holder.fazendo_download.setVisibility(View.VISIBLE);
		            		holder.fazendo_download.setText(R.string.msg_aguardando);
		            		e.aguardandoDownload = true;
		            		e.baixando = true;
		            		
		            		new GetEdicaoInfoTask().execute(new GetInfoEdicaoParams(e, holder.progresso));		            		            		
                		}
                		else 
                			mBillingService.requestPurchase(e.productID(), null);
 
                	}
                	else
                		Toast.makeText(mainLayout.getContext(), R.string.erro_sd_banca, Toast.LENGTH_SHORT).show();
                }
            }
        });
       
        holder.arquivar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String titulo = holder.arquivar.getContext().getString(R.string.titulo_arquivar);
                // The "__" placeholder in the title string is replaced by the edition's title.
                titulo = titulo.replace("__", e.titulo);
                new AlertDialog.Builder(holder.arquivar.getContext())
                    .setTitle(titulo)
                    .setMessage(R.string.msg_arquivar)
                    .setCancelable(false)
                    .setPositiveButton(R.string.arquivar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	if(ExternalStorage.canWrite())
                        		e.arquivarEdicao(holder.arquivar.getContext());
                        	else
                        		Toast.makeText(mainLayout.getContext(), R.string.erro_sd_banca, Toast.LENGTH_SHORT).show();
                            // The refresh runs whether or not archiving happened, so the row reads
                            // jaBaixado again.
                            notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
            }
        });

        return v;
    }
    
   /**
    * Marks every page ready in the background while the loading dialog is shown, then opens the viewer; when
    * the page data can't be fetched it shows the internet error dialog instead. The activity must be
    * able to create it.
    */
   private  class GetEdicaoJsonTask extends AsyncTask<Edicao, Void, Void> {
	    Edicao e;
	    AmazonClientException erro;
	    protected void onPreExecute() {
	        ((Activity) mainLayout.getContext()).showDialog(BancaActivity.DIALOG_LOADING);
	    }

	    protected Void doInBackground(Edicao... ed) {
	    	e = ed[0];
	    	Context ctx = mainLayout.getContext();
	    	try {
	    		for (Pagina pagina : PaginasManager.getInstance(e, false).paginas) {
	    			pagina.setPaginaPronta(ctx, true);
	    		}
	    	} catch (AmazonClientException ace) {
	    		erro = ace;
	    	}
	        return null;
	    }

	    protected void onPostExecute(Void v) {
	        ((Activity) mainLayout.getContext()).dismissDialog(BancaActivity.DIALOG_LOADING);
	        if (erro != null)
	        	Utils.internetErrorDialog(Utils.exceptionIsDateProblema(erro), mainLayout.getContext()).show();
	        else
	        	abrirViewer(e);
	    }
	} 
    
    /**
     * Opens the viewer at once when page data can already be obtained; otherwise it loads the data
     * with GetEdicaoJsonTask behind the loading dialog.
     */
    private void lerRevista(View v, final Edicao e) {
    	if (isEdicaoJsonOk(e)) 
    		abrirViewer(e);    
    	else
    		new GetEdicaoJsonTask().execute(e);

    }
    
    private void abrirViewer(Edicao e) {
        Intent i = new Intent(mainLayout.getContext(), ViewerActivity.class);
        i.putExtra("edicao", e);
        // diff is read from mainLayout's tag, which must hold an Integer.
        i.putExtra("diff", (Integer)mainLayout.getTag());
        mainLayout.getContext().startActivity(i);
    }
    
    /**
     * Asks PaginasManager for page data with its second argument set to true; any exception counts
     * the same as a null result.
     */
    private boolean isEdicaoJsonOk(Edicao e) {
    	try {
    	  if(PaginasManager.getInstance(e, true) != null)
    		  return true;
    	  else 
    		  return false;
        }
    	catch (Exception pe) {
    		return false;
    	}
    }
    
    /**
     * The listener is registered under the edition id before DownloadService starts, so it is in
     * place before the service's first callback. baixando is set at the end so rows keep showing
     * the download state.
     */
    public void baixarRevista(Edicao e, Context ctx) {
         DownloadService.listeners.put(e.id, new DownloadListener() {
        	// Scans only the rows the grid currently has as children. It returns null when the
        	// edition is scrolled out of view or the lookup fails, and the callbacks then update
        	// only the Edicao.
        	private ViewHolder findHolder(int edicao_id) {
        		
        		try { 
	        		for(int i=0; i<gridview.getChildCount(); i++) {
	        			ViewHolder holder = (ViewHolder)gridview.getChildAt(i).getTag();
	        			if(holder.edicao_id==edicao_id)
	        				return holder;	        			
	        		}
	        		return null;
        		}
        		catch(Exception e) {
        			return null;
        		}
        	}
            public void onDownloadStarted(int edicao_id) {
            	final ViewHolder _holder  = this.findHolder(edicao_id);
            	// The edition's flag is updated even without a visible row, so the next getView
            	// shows the right state; view changes are posted to the grid to run on its UI
            	// thread.
            	PublicacaoManager.getInstance(true).findEdicao(edicao_id).aguardandoDownload = false; 
            	if (_holder!=null)
            		gridview.post(new Runnable() {
            			@Override
                        public void run() {
            				_holder.progresso.setVisibility(View.VISIBLE);
            				_holder.fazendo_download.setText(R.string.msg_download);
                        } 
                    });                  	               
 
            }
            public void onDownloadProgress(final int progress, int edicao_id) {
            	
            	final ViewHolder _holder  = this.findHolder(edicao_id);
            	Edicao e = PublicacaoManager.getInstance(true).findEdicao(edicao_id);
            	// Stored on the edition so that a rebind restores the bar through setProgress.
            	e.progressoDownload = progress;
            	if (_holder!=null)
            		gridview.post(new Runnable() {
            			@Override
                        public void run() {
            				_holder.progresso.setProgress(progress);
                        }                    	
                    });                  	               
            }
            public void onFinishedDownload(int edicao_id, final boolean result) {
            	final ViewHolder _holder = this.findHolder(edicao_id);
            	Edicao e = PublicacaoManager.getInstance(true).findEdicao(edicao_id);
            	e.baixando = false;
            	// ja_baixado takes the download result, so after a failure the edition stays
            	// unread and the next bind shows the download button again.
            	e.ja_baixado = result;
            	if (_holder!=null)
            		gridview.post(new Runnable() {
            			@Override
                        public void run() {
            				_holder.botao.setVisibility(View.VISIBLE);
                    		_holder.progresso.setVisibility(View.GONE);
                    		_holder.fazendo_download.setVisibility(View.GONE);            				
                    		if (result) {
                    			_holder.botao.setText(R.string.botao_ler);
                    			_holder.arquivar.setVisibility(View.VISIBLE);
                    		}
                    		else 
                    			Toast.makeText(_holder.botao.getContext(), R.string.falha_download, Toast.LENGTH_LONG).show();
                        }                    	
                    });                  	               
            }
            public void onDownloadedFirstPage(int edicao_id) {
            	Edicao e = PublicacaoManager.getInstance(true).findEdicao(edicao_id);
            	// Opens the edition as soon as its first page has arrived, with mainLayout passed
            	// as the view argument.
            	lerRevista(mainLayout, e);
            }
         });    	
    	Intent i = new Intent(ctx, DownloadService.class);
    	i.putExtra("edicao", e);
    	ctx.startService(i);
    	e.baixando = true;
    }
    
}
