/*
 * Pages through header fragments for the first editions in PublicacaoManager's list, at most ten.
 * Each HeaderImageFragment gets its Edicao through its arguments, shows the description title,
 * text and cover, and opens the viewer on a cover tap when the edition is downloaded. The static
 * mainLayout is shared by every fragment, so setMainLayout must be called before a cover is tapped
 * or a web cover is fetched.
 */
package com.velverel.TNRMagazine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EdicoesHeaderAdapter extends FragmentStatePagerAdapter {
	/**
	 * Static, so the static fragment class can reach it.
	 */
	private static RelativeLayout mainLayout;
	
	public void setMainLayout(RelativeLayout l) {
    	this.mainLayout = l;
    }
	
	public static class HeaderImageFragment extends Fragment {
	    
		Edicao e;
	    
	    /**
	     * Passing the edition as a Serializable argument lets the fragment rebuild it after it is
	     * recreated.
	     */
	    static HeaderImageFragment newInstance(Edicao e) {
	        HeaderImageFragment f = new HeaderImageFragment();
	        Bundle args = new Bundle();
	        args.putSerializable("edicao", e);
	        f.setArguments(args);
	        return f;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // e is null when there are no arguments, and onCreateView reads it without a check, so
	        // fragments must be created through newInstance.
	        e = getArguments() != null ? (Edicao) getArguments().getSerializable("edicao") : null;
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View view = inflater.inflate(R.layout.item_header, container, false);
	        ImageView capa = (ImageView ) view.findViewById(R.id.capa);
	        TextView titulo = (TextView) view.findViewById(R.id.titulo);
	        TextView chamada = (TextView) view.findViewById(R.id.chamada);
        
	        capa.setOnClickListener(new View.OnClickListener() {                
	        	public void onClick(View v) {
	        		if(e.ja_baixado) {
                        Intent i = new Intent(getActivity(), ViewerActivity.class);
                        i.putExtra("edicao", e);
                        // diff is the display height minus the main layout's height, for example
                        // 1280 - 1184 = 96, sent under the same "diff" key that EdicoesAdapter
                        // uses.
                        int diff = getActivity().getWindowManager().getDefaultDisplay().getHeight() - mainLayout.getHeight();
                        i.putExtra("diff", diff);
                        getActivity().startActivity(i);
	        		}
	        	}
	        });
            
	        capa.setImageResource(R.drawable.capa_vazia);
	        // A locally stored description cover is used at once; only when none is found is it
	        // fetched from the web in the background.
	        Bitmap bmCapa = e.pegarDescricaoCapaLocal(getActivity());
            if (bmCapa != null) capa.setImageBitmap(bmCapa);
            else {
                capa.setImageResource(R.drawable.capa_vazia);
                new CapaEdicaoDownloader().execute(new CapaEdicao(e, capa));
            }
            
            titulo.setText(e.descricao_titulo.toUpperCase());
            chamada.setText(e.descricao.toUpperCase());

            titulo.setTypeface(PreferenciasTema.HeadlineFont);
            titulo.setTextColor(PreferenciasTema.HeadlineTextColor);
            
            chamada.setTypeface(PreferenciasTema.DescriptionFont);
            chamada.setTextColor(PreferenciasTema.DescriptionTextColor);
            chamada.setMaxLines(3);
   
	        return view;
	    }
	    
	    private class CapaEdicaoDownloader extends AsyncTask<CapaEdicao, Void, Void> {	        
			Bitmap bm;
			ImageView view;

			protected Void doInBackground(CapaEdicao... params) {
				// Fetched with mainLayout's context, so this also depends on setMainLayout having
				// been called.
				bm = params[0].edicao.pegarDescricaoCapaWeb(mainLayout.getContext());
				view = params[0].view;
				return null;
			}
			
			protected void onPostExecute(Void v) {
				view.setImageBitmap(bm);
			}
	    }
	}

	public EdicoesHeaderAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// Capped at ten; for example, 25 editions give 10 pages and 3 give 3.
		return Math.min(PublicacaoManager.getInstance(true).edicoes().size(),10);
	}

	@Override
	public Fragment getItem(int position) { 
		return HeaderImageFragment.newInstance(PublicacaoManager.getInstance(true).edicoes().get(position));
	}
}
