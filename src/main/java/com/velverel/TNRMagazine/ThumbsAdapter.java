/*
 * Feeds an adapter view with one thumbnail row per page of an edition, taking the count and the
 * pages from that edition's PaginasManager. Rows are recycled through a ViewHolder stored as each
 * view's tag. Each bind sets the image, a width scaled from the fixed layout height and the page's
 * aspect ratio, the page number, and a left gap.
 */
package com.velverel.TNRMagazine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ThumbsAdapter extends BaseAdapter {
	
	static class ViewHolder {        
        TextView pagina;
		ImageView thumb;        
        LinearLayout layout;        
    }

    private LayoutInflater mLayoutInflater;
    private PaginasManager paginasManager;
    private Edicao edicao;
    public int posicaoAtual=0;

    public ThumbsAdapter(Edicao edicao, Activity context) {        
    	this.edicao = edicao;
    	mLayoutInflater = context.getLayoutInflater();
    	paginasManager = PaginasManager.getInstance(edicao);
    }

    public int getCount() { return paginasManager.getNumTotal(); }
    public Pagina getItem(int position) 
    {
    	return paginasManager.getPaginaByIndex(position);
    }
    
    /**
     * The row id is the page's own id, not its position.
     */
    public long getItemId(int position) { return getItem(position).id; } 

    public View getView(int position, View convertView, ViewGroup parent) {
    	
        ViewHolder holder;
        
        Pagina pagina;
        pagina = getItem(position);
        
        // A row is inflated only when no recycled view is given. The holder caches the three child
        // lookups for later binds.
        if (convertView == null) {
        	convertView = mLayoutInflater.inflate(R.layout.item_thumb, parent, false);
            
            holder = new ViewHolder();
          
            holder.pagina = (TextView) convertView.findViewById(R.id.pagina);
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
          
            convertView.setTag(holder);          
        } else {
            holder = (ViewHolder) convertView.getTag();
        }	        
        
        
        // Inserts get a placeholder image. Other pages are decoded from the edition's thumb file
        // on every bind, recycled rows included.
        if(pagina.is_encarte) holder.thumb.setImageResource(R.drawable.capa_vazia);
        else
        {
        	Bitmap bm = RobustBitmap.decodeBitmap(edicao.pathThumb(parent.getContext(), pagina.prefixo_arquivo), 1);
        	holder.thumb.setImageBitmap(bm);
        }

        holder.thumb.setScaleType(ScaleType.FIT_XY);
        ViewGroup.LayoutParams lp = holder.thumb.getLayoutParams();        
        // The 768:1024 ratio is fixed for inserts, so a 200-pixel height gives a width of 150.
        if(pagina.is_encarte) lp.width = (int)( lp.height/1024f*768f );
        else lp.width = (int)( (float)lp.height/pagina.altura*pagina.largura );
        holder.thumb.setLayoutParams(lp);

        holder.pagina.setText(Integer.toString(pagina.num_pagina));

        // A 20-pixel left gap marks a page whose landscape index differs from the previous page's.
        // The first page has no previous page and gets none. Padding is reset in the other case
        // because recycled rows keep their old padding.
        if( pagina.prevPage() != null && pagina.index_landscape != pagina.prevPage().index_landscape )
        	holder.layout.setPadding(20, 0, 0, 0);        	        
        else
        	holder.layout.setPadding(0, 0, 0, 0);        

        return convertView;
    }
}
